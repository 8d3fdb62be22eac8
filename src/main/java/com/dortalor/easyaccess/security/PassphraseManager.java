package com.dortalor.easyaccess.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class PassphraseManager
{
	private Context context;
	private final StringEncryptor cipher;

	public PassphraseManager(Context c, StringEncryptor cipher)
	{
		this.context = c;
		this.cipher = cipher;
	}

	private String generatePassphrase()
	{
		SecureRandom random = new SecureRandom();
		// 32 random bytes Base64-encode to a 44-character string.
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);

		// encode so that no random byte is lost to charset decoding
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
	private String loadPassphrase()
	{
		// Same preferences file that PreferenceStore uses; the key here is "EncPass".
		SharedPreferences prefs = context.getSharedPreferences("VoipDataPrefs", Context.MODE_PRIVATE);
		String result = null;
		if (prefs.contains("EncPass"))
			result = prefs.getString("EncPass", null);

		return result;
	}

	private void savePassphrase(String pwd)
	{
		SharedPreferences preferences = context.getSharedPreferences("VoipDataPrefs", Context.MODE_PRIVATE);
		preferences.edit().putString("EncPass", pwd).apply();
	}
	/**
	 * Returns the database passphrase. On the first call it creates one and stores only its
	 * encrypted form; later calls decrypt the stored value. Throws when the new passphrase cannot
	 * be encrypted, since it could not be read back on a later run.
	 */
	public String getPassphrase()
	{
		String pass;
		String savedPass = loadPassphrase();
		if (savedPass == null)
		{
			pass = generatePassphrase();
			String encryptedPassword = cipher.encrypt(pass);
			if (encryptedPassword.isEmpty())
				throw new IllegalStateException("The passphrase could not be encrypted");

			savePassphrase(encryptedPassword);
		}
		else
		{
			pass = cipher.decrypt(savedPass);
		}

		return pass;
	}
}
