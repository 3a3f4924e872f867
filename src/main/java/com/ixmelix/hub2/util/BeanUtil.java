package com.ixmelix.hub2.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 
 * the helper of bean
 * 
 */
public class BeanUtil {

	private BeanUtil() {
	}

	/***
	 * parse josn to bean
	 * 
	 * @param jsonObj
	 *            the json object
	 * @param clazz
	 *            the bean of class
	 * @return the instance of bean
	 */
	public static <T> T parseBean(JSONObject jsonObj, Class<T> clazz) {
		// A null object gives null without parsing; otherwise the text form goes through the
		// string overload.
		return jsonObj == null ? null : parseBean(jsonObj.toString(), clazz);
	}

	/***
	 * 
	 * parse josn to bean
	 * 
	 * @param json
	 *            the json string
	 * @param clazz
	 *            the bean of class
	 * @return the instance of bean
	 */
	
	@SuppressWarnings("unchecked")
	public static <T> T parseBean(String json, Class<T> clazz) {
		// Returns null for empty input (including the literal "null") and for any parse failure,
		// so callers can't tell the two apart.
		T bean = null;
		if (!StringUtil.isEmpty(json)) {
			try {
				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder.create();
				bean = gson.fromJson(json, clazz);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bean;
	}

	/***
	 * parse json array to bean list
	 * 
	 * @param jsonArray
	 *            the json array of json
	 * @param clazz
	 *            the class of bean
	 */
	public static <T> List<T> parseBeanList(JSONArray jsonArray, Class<T> clazz) {
		// Null input gives null. If one element fails, the exception is swallowed and the partly
		// filled list is returned, not null.
		List<T> beans = null;
		if (jsonArray != null) {
			try {

				beans = new ArrayList<T>();

				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder.create();

				for (int i = 0; i < jsonArray.length(); i++) {
					// Every element must be an object; an element of another type ends the loop.
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					beans.add(gson.fromJson(jsonObj.toString(), clazz));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return beans;
	}

}
