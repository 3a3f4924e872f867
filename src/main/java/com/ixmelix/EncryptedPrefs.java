/*
 * A process-wide singleton: callers get it from getInstance, and init(ctx) must run before any get
 * or edit, since both prefs and key stay null until then. Editor.putString encrypts each string on
 * the way in, and getString decrypts it on the way out. The stored form is Base64 of a 16-byte
 * random IV followed by the AES-CBC ciphertext. Every other value type, including string sets,
 * passes straight through to the underlying preferences.
 */
package com.ixmelix;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

/**
 * Private preferences whose string values are stored AES encrypted, with a key derived from the
 * device id and the package name. Other value types are stored as they are.
 */
public class EncryptedPrefs implements SharedPreferences {
	private static final String PREFS_NAME = "encrypted_prefs";
	private static EncryptedPrefs instance;

	private SharedPreferences prefs;
	private SecretKeySpec key;

	public static synchronized EncryptedPrefs getInstance() {
		if (instance == null)
			instance = new EncryptedPrefs();
		return instance;
	}

	public void init(Context ctx) {
		prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String seed = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID) + ctx.getPackageName();
		try {
			// The key is the first 16 bytes of the SHA-256 of the seed, so it is AES-128. The same
			// device and package always derive the same key.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
			key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		} catch (Exception e) {
			// A failure to get SHA-256 or UTF-8 becomes an unchecked exception, so init declares
			// no checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	private String encrypt(String value) {
		if (value == null)
			return null;
		try {
			// A fresh random IV on every write means the same value encrypts differently each
			// time. The IV is stored as a prefix so that decrypt can recover it.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] data = cipher.doFinal(value.getBytes("UTF-8"));
			// Output layout: IV first, then ciphertext. For example, a 5-byte UTF-8 value pads to
			// 16 bytes of ciphertext, giving 32 bytes in total and 44 Base64 characters.
			byte[] out = new byte[iv.length + data.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(data, 0, out, iv.length, data.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String decrypt(String value, String defValue) {
		try {
			// The first 16 bytes are the IV and the rest is the ciphertext. A bad Base64 string,
			// an input that is too short, a wrong key or bad padding all end in the catch and
			// return defValue.
			byte[] in = Base64.decode(value, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (Exception e) {
			// not written by this class, or written with another device's key
			return defValue;
		}
	}

	@Override
	public Map<String, ?> getAll() {
		// These are the stored values, so string entries are still in their encrypted Base64 form.
		return prefs.getAll();
	}

	@Override
	public String getString(String name, String defValue) {
		// Reading with a null default lets a missing key return defValue without any attempt to
		// decrypt.
		String value = prefs.getString(name, null);
		return (value == null) ? defValue : decrypt(value, defValue);
	}

	@Override
	public Set<String> getStringSet(String name, Set<String> defValues) {
		return prefs.getStringSet(name, defValues);
	}

	@Override
	public int getInt(String name, int defValue) {
		return prefs.getInt(name, defValue);
	}

	@Override
	public long getLong(String name, long defValue) {
		return prefs.getLong(name, defValue);
	}

	@Override
	public float getFloat(String name, float defValue) {
		return prefs.getFloat(name, defValue);
	}

	@Override
	public boolean getBoolean(String name, boolean defValue) {
		return prefs.getBoolean(name, defValue);
	}

	@Override
	public boolean contains(String name) {
		return prefs.contains(name);
	}

	@Override
	public SharedPreferences.Editor edit() {
		// Wraps the real editor so that putString encrypts its value. All other puts, remove,
		// clear, commit and apply are passed on unchanged.
		return new Editor(prefs.edit());
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

	private class Editor implements SharedPreferences.Editor {
		private final SharedPreferences.Editor editor;

		Editor(SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		@Override
		public SharedPreferences.Editor putString(String name, String value) {
			// A null value stays null and is handed on unencrypted.
			editor.putString(name, encrypt(value));
			return this;
		}

		@Override
		public SharedPreferences.Editor putStringSet(String name, Set<String> values) {
			editor.putStringSet(name, values);
			return this;
		}

		@Override
		public SharedPreferences.Editor putInt(String name, int value) {
			editor.putInt(name, value);
			return this;
		}

		@Override
		public SharedPreferences.Editor putLong(String name, long value) {
			editor.putLong(name, value);
			return this;
		}

		@Override
		public SharedPreferences.Editor putFloat(String name, float value) {
			editor.putFloat(name, value);
			return this;
		}

		@Override
		public SharedPreferences.Editor putBoolean(String name, boolean value) {
			editor.putBoolean(name, value);
			return this;
		}

		@Override
		public SharedPreferences.Editor remove(String name) {
			editor.remove(name);
			return this;
		}

		@Override
		public SharedPreferences.Editor clear() {
			editor.clear();
			return this;
		}

		@Override
		public boolean commit() {
			return editor.commit();
		}

		@Override
		public void apply() {
			editor.apply();
		}
	}
}
