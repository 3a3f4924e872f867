package com.ixmelix;

import com.ixmelix.ixmelix3.R;

public class Const {
	/**
	 * Base of the web service URLs; code sets it from getWebServiceURL() before building a URL.
	 */
	public static String BASE_URL;

	/**
	 * The web service address, a setting (system property ixmelix.webServiceURL) that defaults to
	 * the production service.
	 */
	public static String getWebServiceURL() {
		// The value ends in "/", so paths are appended to it directly.
		return System.getProperty("ixmelix.webServiceURL", "https://api.vendor.example/");
	}

	/**
	 * Query URL for a hub2's firmware update list; callers append "HubID=<id>".
	 */
	public static String getHubUpgradeURL() {
		// Ends in "?" so the query can follow at once.
		return getWebServiceURL() + "api-usr/HubService/GetHubUpdateInfo?";
	}

	/**
	 * Key sent in the Authentication header of the v2 web service calls.
	 */
	public static String getV2ApiKey() {
		return "ixmelix-android-v2";
	}

	/**
	 * Device, scene and camera icons; a stored icon is an index into this table.
	 */
	public static final int ICONS[] = {
		R.drawable.icon_0, R.drawable.icon_1, R.drawable.icon_2, R.drawable.icon_3, R.drawable.icon_4,
		R.drawable.icon_5, R.drawable.icon_6, R.drawable.icon_7, R.drawable.icon_8, R.drawable.icon_9,
		R.drawable.icon_10, R.drawable.icon_11, R.drawable.icon_12, R.drawable.icon_13,
		R.drawable.icon_14, R.drawable.icon_15, R.drawable.icon_16, R.drawable.icon_17,
		R.drawable.icon_18, R.drawable.icon_19, R.drawable.icon_20, R.drawable.icon_21,
		R.drawable.icon_22, R.drawable.icon_23, R.drawable.icon_24, R.drawable.icon_25,
		R.drawable.icon_26, R.drawable.icon_27, R.drawable.icon_28, R.drawable.icon_29,
		R.drawable.icon_30, R.drawable.icon_31, R.drawable.icon_32, R.drawable.icon_33,
		R.drawable.icon_34, R.drawable.icon_35, R.drawable.icon_36, R.drawable.icon_37,
		R.drawable.icon_38, R.drawable.icon_39, R.drawable.icon_40, R.drawable.icon_41,
		R.drawable.icon_42, R.drawable.icon_43, R.drawable.icon_44, R.drawable.icon_45,
		R.drawable.icon_46, R.drawable.icon_47, R.drawable.icon_48, R.drawable.icon_49,
		R.drawable.icon_50, R.drawable.icon_51, R.drawable.icon_52, R.drawable.icon_53,
		R.drawable.icon_54, R.drawable.icon_55, R.drawable.icon_56, R.drawable.icon_57,
		R.drawable.icon_58, R.drawable.icon_59, R.drawable.icon_60, R.drawable.icon_61,
		R.drawable.icon_62, R.drawable.icon_63, R.drawable.icon_64, R.drawable.icon_65,
		R.drawable.icon_66, R.drawable.icon_67, R.drawable.icon_68, R.drawable.icon_69,
		R.drawable.icon_70, R.drawable.icon_71, R.drawable.icon_72, R.drawable.icon_73,
		R.drawable.icon_74, R.drawable.icon_75, R.drawable.icon_76, R.drawable.icon_77,
		R.drawable.icon_78, R.drawable.icon_79, R.drawable.icon_80, R.drawable.icon_81,
		R.drawable.icon_82, R.drawable.icon_83, R.drawable.icon_84, R.drawable.icon_85,
		R.drawable.icon_86, R.drawable.icon_87, R.drawable.icon_88, R.drawable.icon_89,
		R.drawable.icon_90, R.drawable.icon_91, R.drawable.icon_92, R.drawable.icon_93,
		R.drawable.icon_94, R.drawable.icon_95, R.drawable.icon_96,
	};

	public static int getIcon(int index) {
		return ICONS[index];
	}

	public static int getIconLastIndex() {
		// 96 with the table as it stands.
		return ICONS.length - 1;
	}

	/**
	 * Pause points (ms) of the open/close sensor finish video; none.
	 */
	public static final int VID_OPEN_CLOSE_FINAL_PAUSES[] = {};

	public static int getFlag(int bit) {
		// Bit 3 gives 8. Java masks the shift count to 5 bits, so bit 32 gives 1 again.
		return 1 << bit;
	}

	public static boolean isBitSet(int value, int bit) {
		return (value & getFlag(bit)) != 0;
	}

	// X10 house and unit codes with their code nibbles. The code tables are already sorted, because
	// callers sort only the codes and then read the value at the same index.
	public static String house_codes[] = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P" };
	/**
	 * Parallel to house_codes: entry i belongs to house code i, so reorder both or neither.
	 */
	public static String house_code_values[] = { "6", "E", "2", "A", "1", "9", "5", "D", "7", "F", "3", "B", "0", "8", "4", "C" };
	public static String unit_codes[] = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16" };
	/**
	 * Parallel to unit_codes in the same way; both tables have 16 entries.
	 */
	public static String unit_code_values[] = { "600", "E00", "200", "A00", "100", "900", "500", "D00", "700", "F00", "300", "B00", "000", "800", "400", "C00" };
}
