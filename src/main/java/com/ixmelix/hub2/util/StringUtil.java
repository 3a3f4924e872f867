package com.ixmelix.hub2.util;

import android.util.Log;

import org.json.JSONObject;

/**
 * 
 * the string utilities
 * 
 */
public class StringUtil {

	/**
	 * the unique tag for logging
	 */
	private static final String TAG = "StringUtil";

	private StringUtil() {
		// the default constructor
	}

	/**
	 * If the value of the string is integer type,return true
	 * 
	 * @param obj
	 *            the value of the string,ie.123456,abcdef
	 * @return boolean If it is the value of integer type, return true
	 */
	public static boolean isInteger(String obj) {
		boolean result = false;
		try {
			Integer.parseInt(obj);
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/***
	 * If the string is empty, return true
	 * 
	 * @param str
	 *            the object of string
	 * @return boolean If the string is empty, return true
	 */
	public static boolean isEmpty(String str) {
		// The literal string "null" counts as empty, like null and whitespace-only text.
		return str == null || str.trim().length() <= 0 || "null".equals(str);
	}

	/***
	 * Whether the string is valid email format
	 * 
	 * @param email
	 *            the object of email
	 * @return boolean
	 */
	public static boolean isEmail(String email) {
		boolean result = false;
		if (isEmpty(email)) {
			result = false;
		} else {
			// Accepts word characters, dots and dashes before the @, and requires at least one dot
			// in the domain.
			String regex = "^[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+$";
			result = email.matches(regex);
		}
		return result;
	}

	/**
	 * If the string is valid JSON string, return true
	 * 
	 * @param result
	 *            the object of json
	 * @return boolean If the string is valid JSON,return true
	 */
	public static boolean isJson(String result) {
		boolean flag = false;
		if (!isEmpty(result)) {
			try {
				// Only a JSON object passes; a valid JSON array string gives false.
				new JSONObject(result);
				flag = true;
			} catch (Exception ex) {
				flag = false;
			}
		}
		return flag;
	}

	/***
	 * Convert the first char of string to upper
	 * 
	 * @param str
	 *            the object of string
	 * @return String return the uppercase string
	 */
	public static String firstToUpper(String str) {
		if (!isEmpty(str)) {
			// The rest is lowercased too, so "hELLO" becomes "Hello".
			str = str.trim().toLowerCase();
			str = str.substring(0, 1).toUpperCase() + str.substring(1);
		}
		return str;
	}

	/**
	 * 
	 * Log the any string
	 * 
	 * @param s
	 *            any string
	 * 
	 */
	public static void log(String s) {

		if (!isEmpty(s)) {
			int number = s.length();
			// Splits the text into 120-character lines so that no single log entry is too long.
			// Example: 250 characters log as 120, 120 and 10.
			int pageSize = 120;
			int page = 0;
			String text;
			while (page < number) {
				if (page + pageSize <= number) {
					text = s.substring(page, page + pageSize);
				} else {
					text = s.substring(page, number);
				}
				Log.v(TAG, text);

				page += pageSize;
			}
		}
	}

}
