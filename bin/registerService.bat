@echo off
rem Registers the CA as the Windows service "acme TeamCall CA NFON" through Apache Commons Daemon's
rem prunsrv.exe, which must lie in this folder. The install folder above it holds ca-nfon.jar, lib\,
rem config\ and log\. The service starts CAStarterLicenced.main and stops CAStarterLicenced.shutdownCA.
setlocal
set HOME=%~dp0..
"%~dp0prunsrv.exe" //IS//CANFON --DisplayName="acme TeamCall CA NFON" --Startup=auto --Jvm=auto ^
  --Classpath="%HOME%\ca-nfon.jar" ^
  --JvmOptions="-Dnfon_ca_config=%HOME%\config\ca_config.properties;-Dlog4j.configurationFile=%HOME%\config\ca_nfon_log4j-config.xml" ^
  --StartMode=jvm --StartClass=de.dalnenor.cti.nfon.ca.standalone.CAStarterLicenced --StartMethod=main ^
  --StopMode=jvm --StopClass=de.dalnenor.cti.nfon.ca.standalone.CAStarterLicenced --StopMethod=shutdownCA ^
  --StartPath="%HOME%" --LogPath="%HOME%\log" --StdOutput=auto --StdError=auto
exit /b %ERRORLEVEL%
