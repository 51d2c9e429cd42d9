@echo off
rem Stops and removes the Windows service "acme TeamCall CA NFON" that registerService.bat registered.
"%~dp0prunsrv.exe" //SS//CANFON
"%~dp0prunsrv.exe" //DS//CANFON
exit /b %ERRORLEVEL%
