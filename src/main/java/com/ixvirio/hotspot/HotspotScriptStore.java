/*
 * Keeps login scripts and the credentials they use. Scripts live in the script-store preferences,
 * one script and one credential id per name. Usernames and passwords live in a password-protected
 * KeyStore file under the app's files directory, as entries named by credential id. Each secret is
 * wrapped in CredKey, which encrypts it when the keystore asks for its encoded form, and
 * extractSecret decrypts what a stored key returns. When setup fails, the methods return false,
 * null or -1 instead of throwing.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class HotspotScriptStore {
	private static final String SCRIPT_STORE = "script-store";
	private static final String CREDS_PASSWORD_RANDOM_STRING = "eureka";
	private static final String KEYSTORE_FILE = "creds.keystore";

	private static final char[] KEY_PASSWORD = HotspotUtil.md5("akerue").toCharArray();

	
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mPrefsEditor;
	private Context mContext;
	private KeyStore keyStore;
	private File keyStoreFile;
	private char[] keyStorePassword;
	
	public HotspotScriptStore(Object context) {
		try {
			// An object that is not a Context leaves every field null, so later calls report
			// failure.
			mContext = (Context) context;
		} catch (ClassCastException ce) {
			return;
		}

		scriptStoreInit();
		
		credStoreInit();
	}
	
	private void scriptStoreInit() {
		mPrefs = mContext.getSharedPreferences(SCRIPT_STORE, Context.MODE_PRIVATE);
		if (mPrefs != null) {
			// One editor is kept for the store's lifetime and reused by every write.
			mPrefsEditor = mPrefs.edit();
		}
	}
	
	public boolean scriptStoreSet(String name, String script, int id) {
		if (mPrefs == null) {
			return false;
		}
		// Each name maps to one script and one credential id; that id then selects the username
		// and password entries in the keystore.
		mPrefsEditor.putString(name + "-script", script);
		mPrefsEditor.putInt(name + "-credential-id", id);
		mPrefsEditor.commit();
		
		return true;
	}
	
	public String scriptStoreGetScript(String name) {
		return (mPrefs != null) ? mPrefs.getString(name + "-script",  null) : null;
	}
	
	public int scriptStoreGetCredentialId(String name) {
		// -1 means no credential id is stored for the name.
		return (mPrefs != null) ? mPrefs.getInt(name + "-credential-id",  -1) : -1;
	}
	
	public boolean scriptStoreClearScripts() {
		if (mPrefs == null) {
			return false;
		}
		// Clears the whole script-store file, credential ids included; keystore entries are left
		// as they are.
		mPrefsEditor.clear();
		mPrefsEditor.commit();
		return true;
	}

	
    private void credStoreInit() {

        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e2) {
            return;
        }
        // The password is derived from the device id, so the file opens only with the same device
        // id that wrote it.
        keyStorePassword = HotspotUtil.md5(Hotspot.deviceId + CREDS_PASSWORD_RANDOM_STRING).toCharArray();
        keyStoreFile = new File(mContext.getFileStreamPath("ixvirio").getAbsolutePath() + "/" + KEYSTORE_FILE);
        FileInputStream fIn = null;
        
        try {
        	if (keyStoreFile.exists()) {
        		fIn = new FileInputStream(keyStoreFile);
        	}      
			// With no file, fIn stays null and load creates an empty keystore. Failures are
			// ignored; the keystore then stays unloaded, and later keystore calls throw
			// KeyStoreException, which the public methods turn into false or null.
			keyStore.load(fIn, keyStorePassword);

		} catch (NoSuchAlgorithmException e1) {
		} catch (CertificateException e1) {
		} catch (EOFException e2) {
		} catch (IOException e2) {
		} finally {
			if (fIn != null) {
				try {
					fIn.close();
				} catch (IOException e) {
				}
			}
		}

	}

	private boolean credStoreSave() {
		
		if (keyStoreFile == null) {
			return false;
		}
		
		if (!keyStoreFile.exists()) {
			try {
				keyStoreFile.createNewFile();
			} catch (IOException e) {
				return false;
			}
		}
		FileOutputStream fOut;
		
		try {
			fOut = new FileOutputStream(keyStoreFile);
		} catch (FileNotFoundException e) {
			return false;
		}
		
		try {
			// Rewrites the whole keystore, with every entry, on each save; any failure returns
			// false and leaves the in-memory entries as they were set.
			keyStore.store(fOut, keyStorePassword);
		} catch (KeyStoreException e) {
			return false;
		} catch (NoSuchAlgorithmException e) {
			return false;
		} catch (CertificateException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				fOut.close();
			} catch (IOException e) {
			}
		}
		
		return true;   
	}

	public boolean credStoreCredSet(String username, String password, int id) {	
		if (keyStore == null) {
			return false;
		}
		
		try {
            // Both entries share KEY_PASSWORD and replace any earlier entries for the same id. If
            // the second call fails, the first has already changed the in-memory store, and that
            // change is not saved.
            keyStore.setKeyEntry(id + "-username", new CredKey(username), KEY_PASSWORD, (Certificate[]) null);
			keyStore.setKeyEntry(id + "-password", new CredKey(password), KEY_PASSWORD, (Certificate[]) null);
		} catch (KeyStoreException e) {
			return false;
		}
		
		return credStoreSave();
	}

	public boolean credStoreCredDelete(int id) {	
		if (keyStore == null) {
			return false;
		}
		
		try {
			keyStore.deleteEntry(id + "-username");
			keyStore.deleteEntry(id + "-password");
		} catch (KeyStoreException e) {
			return false;
		}
		
		return credStoreSave();
	}	
	
	public String credStoreGetUsername(int id) {
		if (keyStore == null) {
			return null;
		}
		Key key=null;
		try {
			// getKey returns null when no entry has this name, and extractSecret then returns
			// null.
			key = keyStore.getKey(id + "-username", KEY_PASSWORD);
		} catch (UnrecoverableKeyException e) {
			return null;
		} catch (KeyStoreException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		
		return extractSecret(key);
	}
	
	public String credStoreGetPassword(int id) {
		if (keyStore == null) {
			return null;
		}
		Key key=null;
		try {
			key = keyStore.getKey(id + "-password", KEY_PASSWORD);
		} catch (UnrecoverableKeyException e) {
			return null;
		} catch (KeyStoreException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		return extractSecret(key);
	}
	
	
	private static final class CredKey implements Key {
		private static final long serialVersionUID = 1L;
		private static Key cipherKey;
		/**
		 * Shared by getEncoded and extractSecret, which is why each use calls init first to set
		 * the mode.
		 */
		private static Cipher cipher;
		private String payload;
		
		static {
			// DES key taken from the first 8 characters of "eu" + device id
			String cipherKeyString = ("eu" + Hotspot.deviceId).substring(0, 8);
			cipherKey = new SecretKeySpec(cipherKeyString.getBytes(), "DES");
			 
			try {
				// If the transform is unavailable, cipher stays null and secrets are stored and
				// read as plain default-charset bytes.
				cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			} catch (NoSuchAlgorithmException e) {
			} catch (NoSuchPaddingException e) {
			}
		}
		
		CredKey(String payload) {
			this.payload = payload;	
		}
		
		public String getAlgorithm() {
			return "DES";
		}
		
		/**
		 * Encrypts afresh on every call and returns null if encryption fails.
		 */
		public byte[] getEncoded() {
			try {
				if (cipher != null) {
					cipher.init(Cipher.ENCRYPT_MODE, cipherKey);  
					return cipher.doFinal(payload.getBytes());
				}
				else {
					return payload.getBytes();
				}
			} catch (InvalidKeyException e) {
				return null;
			} catch (IllegalBlockSizeException e) {
				return null;
			} catch (BadPaddingException e) {
				return null;
			}
		}

		public String getFormat() {
			return "RAW";
		}
		
	}
	private static String extractSecret(Key key) {
	String secret = null;
        
        try {
        	
        	if (key != null) {     
                if (CredKey.cipher != null) {
                    CredKey.cipher.init(Cipher.DECRYPT_MODE, CredKey.cipherKey);
                    // Decrypts the bytes the stored key encodes, reversing CredKey.getEncoded.
                    byte [] decryptedText = CredKey.cipher.doFinal(key.getEncoded());
                    secret = new String(decryptedText);
                }
                else {
                    secret = new String(key.getEncoded());
                }
        	}
        } catch (InvalidKeyException e) {
        } catch (IllegalBlockSizeException e) {
        } catch (BadPaddingException e) {
        }
		// Null for a missing key or when decryption fails.
		return secret;
	}
	
}
