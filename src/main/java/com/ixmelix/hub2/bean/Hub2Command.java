/*
 * Describes one request to a Hub2. A Cmd constant supplies the wire command name and the response
 * class for its reply. Each Hub2Command adds a serial number, an optional device ID, two command
 * ints and a string parameter map. Every constructor chains to the five-argument one, which strips
 * dots from the ID, takes the next serial from a counter shared by all instances, and replaces a
 * null map with an empty one. isExtendedMessage and isExtendedResponseRequired decide from the Cmd
 * alone.
 */
package com.ixmelix.hub2.bean;

import com.ixmelix.hub2.bean.response.Hub2AlertCommandResponse;
import com.ixmelix.hub2.bean.response.Hub2BuffStatusResponse;
import com.ixmelix.hub2.bean.response.Hub2GeneralInfoResponse;
import com.ixmelix.hub2.bean.response.Hub2GetBXMLResponse;
import com.ixmelix.hub2.bean.response.Hub2LinkstatusEntity;
import com.ixmelix.hub2.bean.response.Hub2ListBXMLResponse;
import com.ixmelix.hub2.bean.response.Hub2NetworkInfoResponse;
import com.ixmelix.hub2.bean.response.Hub2RawMessageResponse;
import com.ixmelix.hub2.bean.response.Hub2SonosDiscoverAlert;
import com.ixmelix.hub2.bean.response.Hub2SonosPlayerSettingsResponse;
import com.ixmelix.hub2.bean.response.Hub2SonosPresetResponse;
import com.ixmelix.hub2.bean.response.Hub2StandCommandResponse;
import com.ixmelix.hub2.bean.response.Hub2SunsetSunriseResponse;
import com.ixmelix.hub2.bean.response.Hub2TimeInfoResponse;
import com.ixmelix.hub2.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class Hub2Command {

	/**
	 * Several constants share one wire name, "s_sonos" among them, so a wire name alone does not
	 * always identify a single constant.
	 */
	public enum Cmd {
		GetGenerelSetting("g_gen", Hub2GeneralInfoResponse.class),
		GetNetworkSetting("g_net", Hub2NetworkInfoResponse.class),
		GetHubTime("g_time", Hub2TimeInfoResponse.class),
		SetNameCity("s_name", Hub2Response.class),
		SetSun("s_sun", Hub2Response.class),
		StandCmd("sn_sx", Hub2StandCommandResponse.class),
		ListBXML("l_b", Hub2ListBXMLResponse.class),
		ResetBuff("c_buff", Hub2Response.class),
		RawMsg("sn_raw", Hub2RawMessageResponse.class),
		Ex("sn_ex", Hub2StandCommandResponse.class),
		Exw("sn_exw", Hub2StandCommandResponse.class),
		GetBuff("g_buff", Hub2BuffStatusResponse.class),
		UpdateHouseIP("s_net", Hub2Response.class),
		
		EnterLinkingMode("e_l", Hub2Response.class),
		ExitLinkingMode("x_l", Hub2Response.class),
		IFHGetLinkStatusCommand("g_ls", Hub2LinkstatusEntity.class),
		IFHEnterUnlinkingCommand("e_u", Hub2ListBXMLResponse.class),
		SetHubTime("s_time", Hub2Response.class),	
		SetHubUtcOffset("s_utc", Hub2Response.class),
		GetBXML("g_b", Hub2GetBXMLResponse.class),
		SetBXML("s_b", Hub2Response.class),
		SendGroupCmd("sn_grp", Hub2Response.class),
		GetSun("g_sun", Hub2SunsetSunriseResponse.class),
		SetSchd("s_schd", Hub2Response.class),
		SetHubAuth("s_auth", Hub2Response.class),
		UpdateHub2Firm("up_firm", Hub2Response.class),
		UpdateHub2Bin("up_bin", Hub2Response.class),
		UpdateHub2PLM("up_plm", Hub2Response.class),
	
		AlertCommand("alert", Hub2AlertCommandResponse.class),
		
		// sonos command
		SonosCommand("s_sonos", Hub2Response.class),
		SonosDiscoverPlayersCommand("s_sonos", Hub2Response.class),
		SonosDiscoverAlert("sonos_url", Hub2SonosDiscoverAlert.class),
		SonosSetPlayerCommand("s_sonos", Hub2Response.class),
		SonosGetPlayerListCommand("g_sonos_players", Hub2SonosPlayerSettingsResponse.class),
		SonosGetGroupsCommand("g_sonos_groups", Hub2Response.class),
		SonosSetGroupCommand("s_sonos", Hub2Response.class),
		SonosGetPresetCommand("g_sonos_preset", Hub2SonosPresetResponse.class),
		SonosSetPresetCommand("s_sonos", Hub2SonosPresetResponse.class),
		SonosGetBxmlEntryCommand("g_sonos_bindex", Hub2Response.class),
		SonosSetBxmlEntryCommand("s_sonos", Hub2Response.class),
		SonosGetMetaDataCommand("g_sonos_metadata", Hub2Response.class);
		
		
		
		private String cmd;
		private Class<? extends Hub2Response> responseClass;
		Cmd(String cmd, Class<? extends Hub2Response> responseClass) {
			this.cmd = cmd;
			this.responseClass =  responseClass;
		}

		public String getCmd() {
			return cmd;
		}

		public Class<? extends Hub2Response> getResponseClass() {
			return responseClass;
		}
		
		/**
		 * Compares case-insensitively and returns the first match in declaration order, so
		 * "S_SONOS" yields SonosCommand, never the later Sonos setters. An unknown or null name
		 * gives null.
		 */
		public static Cmd getCmd(String cmd) {
			for(Cmd command : values()) {
				if(command.cmd.equalsIgnoreCase(cmd)) {
					return command;
				}
			}
			return null;
		}
	}
	
	
	/**
	 * Each construction increments it by one and takes the new value, so the third command built
	 * gets serial "3"; it is never reset.
	 */
	private static int serCount = 0;
	private Cmd cmd;
	private String ser;
	private int cmd1;
	private int cmd2;
	private String ixmelixID;
	/**
	 * No constructor sets this; it stays 0 until setCommandBit is called.
	 */
	private int commandBit;
	private Map<String, String> params;
	
	
	/**
	 * Leaves the ID null, both command ints 0 and the parameter map empty.
	 */
	public Hub2Command(Cmd cmd) {
		this(null, cmd);
	}
	
	public Hub2Command(Cmd cmd, Map<String, String> params) {
		this(null, cmd, 0, 0, params);
	}
	
	public Hub2Command(String ixmelixID, Cmd cmd) {
		this(ixmelixID, cmd, 0, 0);
	}
	
	public Hub2Command(String ixmelixID, Cmd cmd, int cmd1, int cmd2) {
		this(ixmelixID, cmd, cmd1, cmd2, null);
	}
	
	public Hub2Command(String ixmelixID, Cmd cmd, int cmd1, int cmd2, Map<String, String> params) {
		// Dots are stripped, so "1A.2B.3C" becomes "1A2B3C"; a null or empty ID leaves ixmelixID
		// null.
		if(!StringUtil.isEmpty(ixmelixID)) {
			this.ixmelixID = ixmelixID.replace(".", "");
		}
		this.cmd = cmd;
		this.cmd1 = cmd1;
		this.cmd2 = cmd2;
		this.params = params;
		// Assigned once per instance; there is no setter, so two commands never share a serial
		// while the counter stays below int overflow.
		this.ser = generateSer();
		// Guarantees a non-null map after construction, so callers can put parameters straight in;
		// only a later setParams(null) brings null back.
		if(this.params == null) {
			this.params = new HashMap<String, String>();
		}
	}
	
	/**
	 * The counter is guarded by the class lock, since serCount is static and shared by all
	 * instances.
	 */
	private synchronized String generateSer() {
		synchronized (Hub2Command.class) {
			return String.valueOf(++serCount);
		}
	}
	
	public Cmd getCmd() {
		return cmd;
	}
	
	public String getSer() {
		return ser;
	}

	public int getCmd1() {
		return cmd1;
	}

	public void setCmd1(int cmd1) {
		this.cmd1 = cmd1;
	}

	public int getCmd2() {
		return cmd2;
	}

	public void setCmd2(int cmd2) {
		this.cmd2 = cmd2;
	}

	public String getIxmelixID() {
		return ixmelixID;
	}

	/**
	 * Stores the value as given, without the dot stripping the constructor applies.
	 */
	public void setIxmelixID(String ixmelixID) {
		this.ixmelixID = ixmelixID;
	}

	public Map<String, String> getParams() {
		return params;
	}
	
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public int getCommandBit() {
		return commandBit;
	}

	public void setCommandBit(int commandBit) {
		this.commandBit = commandBit;
	}

	/**
	 * Delegates to the Cmd constant, so ListBXML and IFHEnterUnlinkingCommand both resolve to
	 * Hub2ListBXMLResponse.
	 */
	public Class<? extends Hub2Response> getResponseClass() {
		return cmd.getResponseClass();
	}
	
	/**
	 * True for Ex and Exw only; switching on the enum throws NullPointerException if cmd is null.
	 */
	public boolean isExtendedMessage() {
		switch(cmd) {
			case Exw:
			case Ex:
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * Returns false for every command.
	 */
	public boolean isPLMCommand() {
		return false;
	}
	
	
	
	/**
	 * Only Exw expects an extended reply; Ex sends an extended message but returns false here.
	 */
	public boolean isExtendedResponseRequired() {
		switch(cmd) {
			case Exw:
				return true;
				
			default:
				return false;
		}
	}
	
	
}
