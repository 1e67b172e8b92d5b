/*
 * Holds the server base URL, set by Setting.SetConfigData and read by ServerUtilities.register.
 */
package hk.gov.jalvizo.service;

public final class CommonUtilities {
	public static String SERVER_URL;
}
