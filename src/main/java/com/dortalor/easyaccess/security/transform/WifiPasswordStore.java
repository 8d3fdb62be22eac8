package com.dortalor.easyaccess.security.transform;

public interface WifiPasswordStore
{
	/**
	 * Takes a network id string and returns a string.
	 */
	String process(String netId);
}
