/*
 * Turns a string into an encrypted string and back again.
 */
package com.dortalor.easyaccess.security;

public interface StringEncryptor
{
	String encrypt(String value);

	String decrypt(String value);
}
