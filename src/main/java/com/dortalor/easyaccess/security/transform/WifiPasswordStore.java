package com.dortalor.easyaccess.security.transform;

public interface WifiPasswordStore
{
	/**
	 * Returns the password saved for the SSID, or null when there is none.
	 */
	String getPassword(String ssid);
}
