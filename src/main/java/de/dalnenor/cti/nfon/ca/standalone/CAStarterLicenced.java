/*
 * Command-line entry point that gathers the API credentials, service port and ACSE switch, then
 * starts a ConnectivityAdaptor held in a static field. Settings come from the properties file
 * named by the nfon_ca_config system property when it is set. Otherwise they come from exactly
 * four program arguments. shutdownCA later stops that same adaptor.
 */
package de.dalnenor.cti.nfon.ca.standalone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.dalnenor.cti.nfon.ca.ConnectivityAdaptor;

public class CAStarterLicenced {

	private final static Logger LOG = LogManager.getLogger(CAStarterLicenced.class);

	private static String version;
	protected static ConnectivityAdaptor adaptor;

	private static final String CONFIG_PROPERTY = "nfon_ca_config";

	static {
		Package p;

		// The version comes from the JAR manifest's package attributes. It stays null, and so does
		// getVersion, when the package or its specification title is absent.
		p = CAStarterLicenced.class.getPackage();

		if (p != null) {
			if (p.getSpecificationTitle() != null) {
				version = p.getImplementationVersion();
				LOG.info("Loading '" + p.getSpecificationTitle() + "' -- Version: '" + version + "' -- Vendor: '"
						+ p.getImplementationVendor() + "'");
			}
		}
	}

	public static void main(String[] args) {
		LOG.trace("CAStarterLicenced starts");

		String username = null;
		String password = null;
		int port = -1;
		boolean activateAcse = false;
		// The system property wins even when four arguments are also given.
		if (System.getProperty(CONFIG_PROPERTY) != null) {
			String configPath = System.getProperty(CONFIG_PROPERTY);
			AdaptorConfig config = new AdaptorConfig(configPath);
			try {
				config.load();
				username = config.getUsername();
				password = config.getPassword();
				port = config.getServerPort();
				activateAcse = config.isActivateAcse();
			} catch (Exception e) {
				LOG.error(e.getMessage());
				System.exit(-1);
			}
		} else if (args.length == 4) {
			username = args[0];
			password = args[1];
			// A non-numeric port throws NumberFormatException, which is not caught here.
			port = Integer.parseInt(args[2]);
			activateAcse = Boolean.parseBoolean(args[3]);
		} else {
			System.err.println(
					"USAGE: ConnectivityAdaptor <nfonApiUsername> <nfonAPiPwd> <service port> <use ACSE: true/false>");
			System.exit(-1);
		}

		start(username, password, port, activateAcse);

		LOG.trace("CAStarterLicenced terminates");
	}

	public static void start(String username, String password, int port, boolean activateAcse) {
		LOG.trace("Creating ConnectivityAdaptor");
		// The last argument is passed as the constant true. Each call replaces any adaptor stored
		// by an earlier call.
		adaptor = new ConnectivityAdaptor(username, password, port, activateAcse, true);
		LOG.trace("Starting ConnectivityAdaptor");
		adaptor.start();
	}

	public static void shutdownCA(String[] args) {
		LOG.info("Shutting down CA NFON ...");
		// This must follow start, since adaptor is assigned only there.
		adaptor.shutdown();
		LOG.trace("... CA NFON has shut down");
	}

	/**
	 * Returns the version of the CA.
	 *
	 * @return The version as string.
	 */
	public static String getVersion() {
		return version;
	}
}
