/*
 * Encrypts and decrypts strings with an RSA key pair kept in the Android keystore under one alias,
 * made on first use. encrypt Base64-encodes the UTF-8 text, cuts that into pieces of at most 117
 * characters, encrypts each with the public key and joins the Base64 ciphertexts with underscores.
 * decrypt splits on underscores, decrypts each piece with the private key, joins the plain pieces
 * and Base64-decodes the whole. Both return an empty string on any exception, which the passphrase
 * code treats as failure when encrypting.
 */
package com.dortalor.easyaccess.security;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class CredentialCipher implements StringEncryptor {
    private Context context;

    public CredentialCipher(Context c) {
        this.context = c;
    }

    private void createKeyPair() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchProviderException {
        KeyPairGenerator generator;
        AlgorithmParameterSpec spec;
        generator = KeyPairGenerator.getInstance("RSA",
                "AndroidKeyStore");
        // API 23 and later use KeyGenParameterSpec; older releases need the deprecated spec with a
        // self-signed certificate subject, serial and a validity window of 25 years from now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            spec = new KeyGenParameterSpec.Builder("VoipDbKey",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setKeySize(1024).build();
        } else {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 25);

            @SuppressWarnings("deprecation")
            KeyPairGeneratorSpec s = new KeyPairGeneratorSpec.Builder(context).setAlias("VoipDbKey").setKeySize(1024)
                    .setSerialNumber(BigInteger.ONE).setSubject(new X500Principal("CN=myKey")).setStartDate(start.getTime())
                    .setEndDate(end.getTime()).build();
            spec = s;
        }

        generator.initialize(spec);
        generator.generateKeyPair();
    }

    private KeyStore.PrivateKeyEntry getKeyEntry()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore is loaded with no stream and no password.
        keyStore.load(null);
        // The pair is made only once, so text encrypted earlier stays decryptable while the alias
        // exists.
        if (!keyStore.containsAlias("VoipDbKey")) {
            createKeyPair();
        }

        return (KeyStore.PrivateKeyEntry) keyStore.getEntry("VoipDbKey", null);
    }

    @Override
    public String encrypt(String value) {
        String result = "";
        try {
            StringBuilder sb = new StringBuilder();
            // Base64 output is ASCII, so each character is one byte and 117 characters fit one
            // block. DEFAULT adds line breaks, which travel inside the chunks. Example: a
            // 44-character passphrase becomes 44 bytes, then 60 Base64 characters plus a newline,
            // 61 in all, so one chunk.
            String toEncrypt = Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            while (toEncrypt.length() > 0) {
                // Example: a 300-character encoded string gives chunks of 117, 117 and 66.
                int nextChunk = Math.min(117, toEncrypt.length());
                String chunk = toEncrypt.substring(0, nextChunk);
                toEncrypt = toEncrypt.substring(nextChunk);


                // A fresh cipher and key lookup are made for every chunk.
                Cipher inCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                inCipher.init(
                        Cipher.ENCRYPT_MODE,
                        getKeyEntry().getCertificate());

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(
                        outputStream, inCipher);
                cipherOutputStream.write(chunk.getBytes(StandardCharsets.UTF_8));
                // Closing the stream finishes the cipher; without it the block would not be
                // written to outputStream.
                cipherOutputStream.close();

                byte[] encryptedBytes = outputStream.toByteArray();
                sb.append(Base64.encodeToString(encryptedBytes, Base64.DEFAULT));

                // Underscores go only between chunks, and standard Base64 never contains one, so
                // decrypt can split on it.
                if (toEncrypt.length() > 0) {
                    sb.append("_");
                }
            }

            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String decrypt(String value) {
        String result = "";
        try {
            StringBuilder sb = new StringBuilder();
            String[] split = value.split("_");

            for (String s : split) {
                byte[] encryptedBytes = Base64.decode(s, Base64.DEFAULT);
                Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                output.init(Cipher.DECRYPT_MODE,
                        getKeyEntry().getPrivateKey());
                CipherInputStream cipherInputStream = new CipherInputStream(
                        new ByteArrayInputStream(encryptedBytes), output);
                ArrayList<Byte> values = new ArrayList<>();
                int nextByte;
                // Bytes are read one at a time until the stream ends, which also finishes the
                // decryption of the block.
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }

                byte[] bytes = new byte[values.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = values.get(i);
                }

                // Each piece is Base64 text; pieces are joined before decoding because a
                // 117-character cut can fall inside a 4-character group.
                String finalText = new String(bytes, 0, bytes.length, StandardCharsets.UTF_8);
                sb.append(finalText);
            }

            // The final bytes are read with the platform default charset, which is UTF-8 on
            // Android.
            result = new String(Base64.decode(sb.toString(), Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
