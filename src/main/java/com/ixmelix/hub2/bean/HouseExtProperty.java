/*
 * Plain bean for one extended house property. Each private field has a matching getter and setter
 * with no checks or conversion, so every field holds exactly what was last set, including null,
 * and ints start at 0.
 */
package com.ixmelix.hub2.bean;

public class HouseExtProperty {

	private String DataType;
	private String Description;
	private int ExtPropID;
	private int ItemID;
	private String Language;
	private String LocalLanguage;
	private int LocationKey;
	private String PropKey;
	private String PropName;
	/**
	 * Kept as text whatever DataType says; nothing in this class converts or validates it against
	 * that type.
	 */
	private String PropValue;
	private String pType;
	
	public String getDataType() {
		return DataType;
	}
	public void setDataType(String dataType) {
		DataType = dataType;
	}
	public int getExtPropID() {
		return ExtPropID;
	}
	public void setExtPropID(int extPropID) {
		ExtPropID = extPropID;
	}
	public String getPropKey() {
		return PropKey;
	}
	public void setPropKey(String propKey) {
		PropKey = propKey;
	}
	public String getDescription() {
		return Description;
	}
	public void setDescription(String description) {
		Description = description;
	}
	public String getLanguage() {
		return Language;
	}
	public void setLanguage(String language) {
		Language = language;
	}
	public String getLocalLanguage() {
		return LocalLanguage;
	}
	public void setLocalLanguage(String localLanguage) {
		LocalLanguage = localLanguage;
	}
	public int getLocationKey() {
		return LocationKey;
	}
	public void setLocationKey(int locationKey) {
		LocationKey = locationKey;
	}
	public String getPropName() {
		return PropName;
	}
	public void setPropName(String propName) {
		PropName = propName;
	}
	public int getItemID() {
		return ItemID;
	}
	public void setItemID(int itemID) {
		ItemID = itemID;
	}
	public String getPropValue() {
		return PropValue;
	}
	public void setPropValue(String propValue) {
		PropValue = propValue;
	}
	/**
	 * The accessor names follow the field pType as it stands, unlike the capitalised fields whose
	 * accessors recase the first letter.
	 */
	public String getpType() {
		return pType;
	}
	public void setpType(String pType) {
		this.pType = pType;
	}
	
	
	
	
}
