package com.ixmelix.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ixmelix.IxmelixService.LinkDeviceTask;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Small static helpers shared by screens and services. Phone numbers without a country code are
 * read in the region of the device's locale.
 */
public class CommonUtils {

	/**
	 * Keeps the activity in its current orientation, so a rotation does not recreate it during a
	 * long task. Callers unlock with SCREEN_ORIENTATION_UNSPECIFIED.
	 */
	public static void lockOrientation(Activity activity) {
		// Any orientation other than landscape, square included, is locked as portrait.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Converts density-independent pixels to pixels.
	 */
	public static int getPixels(int dip, DisplayMetrics metrics) {
		// Example: 16 dip at density 1.5 gives 24 px. The cast drops any fraction, so 11 dip at
		// 1.5 gives 16, not 16.5.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
	}

	/**
	 * Drops white space from what is typed or pasted.
	 */
	public static InputFilter[] getSpaceFilter() {
		return new InputFilter[] { new CharFilter(false) };
	}

	/**
	 * Lets only letters and digits through, the characters the hub accepts in its logins.
	 */
	public static InputFilter[] getLoginFilter() {
		return new InputFilter[] { new CharFilter(true) };
	}

	private static class CharFilter implements InputFilter {
		private final boolean lettersAndDigitsOnly;

		CharFilter(boolean lettersAndDigitsOnly) {
			this.lettersAndDigitsOnly = lettersAndDigitsOnly;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// A changed result is rebuilt from plain chars, so any spans on the pasted text are
			// lost.
			StringBuilder kept = new StringBuilder();
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				// Character.isLetterOrDigit also passes non-ASCII letters and digits, such as "é".
				if (lettersAndDigitsOnly ? Character.isLetterOrDigit(c) : !Character.isWhitespace(c))
					kept.append(c);
			}
			// null keeps the input unchanged
			return kept.length() == end - start ? null : kept.toString();
		}
	}

	public static boolean isEmailFormatValid(String email) {
		// Null is false. Surrounding spaces are ignored for the check, but the caller's text keeps
		// them.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	public static boolean isValidPhoneNumber(String number) {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try {
			// Without a leading "+" country code, the number is read in the region of the default
			// locale, e.g. "US" for en_US. Unparsable text is false.
			return util.isValidNumber(util.parse(number, Locale.getDefault().getCountry()));
		} catch (NumberParseException e) {
			return false;
		}
	}

	public static boolean isPossiblePhoneNumber(String number) {
		// Unlike isValidPhoneNumber, this checks only that the length is plausible.
		return PhoneNumberUtil.getInstance().isPossibleNumber(number, Locale.getDefault().getCountry());
	}

	public static String extractIID(String content) {
		return LinkDeviceTask.extractIID(content);
	}

	public static byte byteOfInt(int value, int which) {
        // which 0 is the lowest byte. Example: value 0x0A0B0C0D with which 1 gives 0x0C.
        int shift = which * 8;
        return (byte) (value >> shift);
	}

	public static InetAddress intToInet(int value) {
		// The lowest byte goes first, e.g. 0x0101A8C0 becomes 192.168.1.1.
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			bytes[i] = byteOfInt(value, i);
		}
		InetAddress res=null;
		try { 
			// getByAddress throws only for an illegal address length. Four bytes is a legal
			// length, so null is not returned here.
			res = InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
		}
		
		return res;
	}

}
