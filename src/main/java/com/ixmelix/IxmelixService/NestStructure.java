/*
 * Plain data holder for one Nest structure's selection state, identifiers and name.
 */
package com.ixmelix.IxmelixService;

public class NestStructure {
	public boolean selected = false;
	public String away = "";
	public String structureId = "";
	public String structureName = "";
	public String rhrStartTime = "";
	public int icon;
}
