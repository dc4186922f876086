/*
 * Encrypts and decrypts short strings with an RSA key pair kept in the Android Keystore under one
 * alias, passing ciphertext around as Base64 text. The class is a lazily created singleton; call
 * init with a Context first so the Android ID and context exist, then createKeysIfNeeded to
 * generate the pair and cache its entry, and only then encrypt or decrypt. API 18 to 22 uses a
 * KeyPairGeneratorSpec key with PKCS1 padding, while API 23 and later uses a KeyGenParameterSpec
 * key with OAEP. Most failures are printed and turned into null or false rather than thrown, and a
 * cached entry that is not a private-key entry causes the alias to be deleted. Instance methods
 * synchronize on the singleton.
 */
package com.belmedex.client.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.MGF1ParameterSpec;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.security.auth.x500.X500Principal;

// Secure Preferences
public class SPUtils
{
	private static final String TYPE_RSA = "RSA";
    private static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";

    /**
     * Created on the first getInstance call.
     */
    private static SPUtils mInstance;
	/**
	 * Cached key entry, filled by init, loadKeyEntry or createKeysIfNeeded. encrypt and decrypt
	 * read only this cache.
	 */
	private KeyStore.Entry mKeyStoreEntry;
	private KeyStore mKeyStore;
	/**
	 * Weak, so the singleton does not keep the Context alive. Once it is collected,
	 * createKeysIfNeeded passes null and no key is generated.
	 */
	private WeakReference<Context> mContext;
	/**
	 * Used only to seed the certificate serial number on API 18 to 22.
	 */
	private String mAndroidId;
    private static String LOG_TAG  = "SPUtils";

    private static final String KEYSTORE_ALIAS = "spdata";
    private static final boolean D = false;

	private SPUtils()
	{
		if(isAvailable())
		{
			try
            {
			    // API min 18

				mKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
				// The AndroidKeyStore is initialised with a null stream instead of a file.
				mKeyStore.load(null);
			}
            catch(KeyStoreException ex)
            {
                // Each failure leaves mKeyStore null. Later methods then either return early or
                // catch the resulting exception.
                mKeyStore = null;
                ex.printStackTrace();
            }
            catch(CertificateException ex)
            {
                mKeyStore = null;
                ex.printStackTrace();
            }
            catch(NoSuchAlgorithmException ex)
            {
                mKeyStore = null;
                ex.printStackTrace();
            }
            catch(IOException ex)
            {
                mKeyStore = null;
                ex.printStackTrace();
            }
        }
	}

	/**
	 * The synchronized static method stops two threads from each creating an instance.
	 */
	public synchronized static SPUtils getInstance()
	{
		if(mInstance == null)
			mInstance = new SPUtils();

		return mInstance;
	}

	public synchronized void init(Context context)
	{
		if(isAvailable())
		{
			mContext = new WeakReference<>(context);
			// This is the Settings.Secure ANDROID_ID key.
			mAndroidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
 			loadKeyEntry();
		}
	}

    public synchronized void loadKeyEntry()
    {
        if(isAvailable())
        {
            try
            {
                // getEntry returns null when the alias is absent. encrypt and decrypt treat null
                // like a wrong entry type.
                mKeyStoreEntry = mKeyStore.getEntry(KEYSTORE_ALIAS, null);
            }
            catch(NoSuchAlgorithmException ex)
            {
                ex.printStackTrace();
            }
            catch(UnrecoverableEntryException ex)
            {
                ex.printStackTrace();
            }
            catch(KeyStoreException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }


	public synchronized boolean isKeysCreated()
	{
		if(isAvailable())
		{
			try
            {
                // The aliases are scanned one by one. Any keystore error ends in false.
                Enumeration enumeration = mKeyStore.aliases();
                while(enumeration.hasMoreElements())
                {
                    if(KEYSTORE_ALIAS.equals((String)enumeration.nextElement()))
                        return true;
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return false;
	}

	public synchronized String encrypt(String input)
	{
        if(!Utils.checkString(input))
            return null;

		String result = null;

        if(!isAvailable())
            return null;

        // Encryption requires the alias to exist. decrypt skips this check and relies on the entry
        // type check instead.
        if(!isKeysCreated())
            return null;

        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                if (!(mKeyStoreEntry instanceof KeyStore.PrivateKeyEntry))
                {
                    Log.w(LOG_TAG, "enc - Not an instance of a PrivateKeyEntry ");
                    removeKeys();
                    return null;
                }

                PublicKey publicKey = ((KeyStore.PrivateKeyEntry) mKeyStoreEntry).getCertificate().getPublicKey();
                // On API 18 to 22 the cipher is RSA with PKCS1 padding from the AndroidOpenSSL
                // provider.
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                // getBytes uses the platform default charset, the same one new String uses in
                // decrypt. Input too long for one RSA block makes doFinal throw, which ends in a
                // null result.
                result = Base64.encodeToString(cipher.doFinal(input.getBytes()), Base64.DEFAULT);
            }
            else
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (!(mKeyStoreEntry instanceof KeyStore.PrivateKeyEntry))
                {
                    Log.w(LOG_TAG, "enc - Not an instance of a PrivateKeyEntry ");
                    removeKeys();
                    return null;
                }

                PublicKey publicKey = ((KeyStore.PrivateKeyEntry) mKeyStoreEntry).getCertificate().getPublicKey();
                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                // OAEP uses SHA-256 as the main digest and MGF1 with SHA-1, passed explicitly
                // rather than left to defaults.
                cipher.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
                result = Base64.encodeToString(cipher.doFinal(input.getBytes()), android.util.Base64.DEFAULT);
            }
        }
        catch(Exception ex)
        {
             ex.printStackTrace();
        }

		return result;
	}

	public synchronized String decrypt(String input)
	{
        if(!Utils.checkString(input))
            return null;

		String result = null;

        if(!isAvailable())
            return null;

		try
		{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                if(!(mKeyStoreEntry instanceof KeyStore.PrivateKeyEntry))
                {
                    Log.w(LOG_TAG, "dec - Not an instance of a PrivateKeyEntry");
                    removeKeys();
                    return null;
                }

                PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) mKeyStoreEntry).getPrivateKey();
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                // Any failure, such as a wrong key or corrupt Base64, is caught and returns null.
                result = new String(cipher.doFinal(Base64.decode(input.getBytes(), Base64.DEFAULT)));
            }
            else
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (!(mKeyStoreEntry instanceof KeyStore.PrivateKeyEntry))
                {
                    Log.w(LOG_TAG, "dec - Not an instance of a PrivateKeyEntry");
                    removeKeys();
                    return null;
                }

                PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) mKeyStoreEntry).getPrivateKey();
                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                result = new String(cipher.doFinal(Base64.decode(input.getBytes(), android.util.Base64.DEFAULT)));
            }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	public static boolean isAvailable()
	{
		// API 18 is the level where the AndroidKeyStore provider first appears, so every keystore
		// method checks this first.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
	}

	public synchronized void removeKeys()
	{
		if(isAvailable())
		{
			try
            {
			    // Once the alias is deleted, the next createKeysIfNeeded generates a new pair.
			    // Strings encrypted with the old pair can no longer be decrypted.
			    mKeyStore.deleteEntry(KEYSTORE_ALIAS);
			} catch(Exception ex)
            {
			    ex.printStackTrace();
			}
		}
	}

	public synchronized void createKeysIfNeeded()
	{
        // A new pair is generated only when the alias is absent. The entry is then reloaded so
        // encrypt and decrypt see the current key.
        if(!isKeysCreated())
            createKeys(mContext == null || mContext.get() == null ? null : mContext.get());

        if(mKeyStore == null)
            return;

        try
        {
            mKeyStoreEntry = mKeyStore.getEntry(KEYSTORE_ALIAS, null);
        }
        catch(NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
        }
        catch(UnrecoverableEntryException ex)
        {
            ex.printStackTrace();
        }
        catch(KeyStoreException ex)
        {
            ex.printStackTrace();
        }
	}

	private synchronized boolean createKeys(final Context context)
	{
                boolean result = false;

                if(!isAvailable())
                    return false;

                if(context == null)
                    return false;

		try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                // The self-signed certificate is valid from now for one year.
                Calendar notBefore = new GregorianCalendar(), notAfter = new GregorianCalendar();
                notAfter.add(Calendar.YEAR, 1);
                // The serial is taken from the Android ID hash, negated when negative, and set to
                // a fixed nonzero value when zero.
                int serial = mAndroidId.hashCode();
                if(serial < 0)
                    serial *= -1;
                if(serial == 0)
                    serial = 1337;
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context).setAlias(KEYSTORE_ALIAS)
                        .setSubject(new X500Principal("CN=" + KEYSTORE_ALIAS)).setSerialNumber(BigInteger.valueOf(serial))
                        .setStartDate(notBefore.getTime()).setEndDate(notAfter.getTime()).build();
                KeyPairGenerator generator = KeyPairGenerator.getInstance(TYPE_RSA, KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                generator.initialize(spec);
                generator.generateKeyPair();

                result = true;
            }
            else
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(TYPE_RSA, KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                // The key is allowed for both encryption and decryption, with SHA-256 or SHA-512
                // digests and OAEP padding only.
                generator.initialize(new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT |
                        KeyProperties.PURPOSE_DECRYPT).setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP).build());
                generator.generateKeyPair();

                result = true;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
	}
}
