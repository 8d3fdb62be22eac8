/*
 * Reads, writes and removes a PIN, an access token and a refresh token in the same private
 * preferences file the passphrase code uses. The refresh token lives under the EncProfile key.
 * Values are stored exactly as given; writes use apply, so they are saved in the background but
 * seen at once by reads in this process. Getters return null when a key is absent.
 */
package com.dortalor.easyaccess.security;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore
{
	private SharedPreferences prefs;

	public PreferenceStore(Context context)
	{
		prefs = context.getSharedPreferences("VoipDataPrefs", Context.MODE_PRIVATE);
	}

	public void clearPin()
	{
		prefs.edit().remove("EncPin").apply();
	}

	public void clearAccessToken()
	{
		prefs.edit().remove("EncToken").apply();
	}

	public void clearRefreshToken()
	{
		prefs.edit().remove("EncProfile").apply();
	}

	public String getPin()
	{
		return prefs.getString("EncPin", null);
	}

	public String getRefreshToken()
	{
		return prefs.getString("EncProfile", null);
	}

	public String getAccessToken()
	{
		return prefs.getString("EncToken", null);
	}

	public void storePin(String pin)
	{
		prefs.edit().putString("EncPin", pin).apply();
	}

	public void storeAccessToken(String token)
	{
		prefs.edit().putString("EncToken", token).apply();
	}

	public void storeRefreshToken(String token)
	{
		prefs.edit().putString("EncProfile", token).apply();
	}

}
