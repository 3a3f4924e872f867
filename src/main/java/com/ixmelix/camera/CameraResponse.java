/*
 * Holds what is known about one discovered camera, either set field by field or decoded from a raw
 * discovery reply. The byte constructor reads fixed offsets: ID, name and UID as printable-ASCII
 * strings, IP, mask, gateway and versions as four-byte dotted values, and ports as 16-bit values;
 * device type, media port and UID are read only when bytes 73 to 76 mark the reply as high
 * definition.
 */
package com.ixmelix.camera;

import java.nio.ByteBuffer;

public class CameraResponse {
	public String cameraID = "";
	public String cameraName = "";
	public String ip = null;
	public String mask = null;
	public String gateway = null;
	public int deviceType = 0;
	public int retention = 0;
	public int mediaPort = 0;
	public int cameraPort = 0;
	public int reserve1;
	public int reserve2;
	public int reserve3;
	public int reserve4;
	public String systemVersion = "";
	public String applicationVersion = "";
	public String UID = "";
	public boolean dhcpEnabled;
	public boolean highDef = false;
	public String mac = "";
	public String uid = "";
	public String devName = "";
	public int webPort;

	public CameraResponse() {
		
	}

	public CameraResponse(byte[] data) {
		// highDef is parsed first because it decides whether the extra fields are read.
		highDef = parseHighDefinition(data);
		cameraID = parseCameraID(data);
		cameraName = parseCameraName(data);
		ip = parseCameraIp(data);
		mask = parseMask(data);
		gateway = parseGateway(data);
		systemVersion = parseSystemVersion(data);
		applicationVersion = parseAppVersion(data);
		cameraPort = parseCameraPort(data);
		dhcpEnabled = parseDhcpEnabled(data);
		if(highDef)
		{
			deviceType = parseDeviceType(data);
			mediaPort = parseMediaPort(data);
			UID = parseUID(data);
		}
	}
	
	private String parseCameraID(byte[] data) {
		return parseString(data, 23, 13);
	}
	
	private String parseCameraName(byte[] data) {
		return parseString(data, 36, 21);
	}
	
	private boolean parseHighDefinition(byte[] data) {
		boolean isHD = false;
		// Replies shorter than 77 bytes are never high definition, which keeps parseDeviceType's
		// direct read of byte 73 in range. Bytes are summed signed, so 01 00 00 00 gives 1 and HD,
		// while FF 01 00 00 gives 0.
		if (data.length >= 77) {
			int localI = 0;
			for (int i = 73; i < 77; i++)
				localI += Byte.valueOf(data[i]).intValue();
			if (localI > 0) {
				isHD = true;
			}
		}
		return isHD;
	}
	
	private String parseCameraIp(byte[] data) {
		return parseDecimalSeperated(data, 57);
	}
	
	private String parseMask(byte[] data) {
		return parseDecimalSeperated(data, 61);
	}
	
	private String parseGateway(byte[] data) {
		return parseDecimalSeperated(data, 65);
	}
	
	private short parseMediaPort(byte[] data) {
		// Read big-endian then byte-swapped, i.e. little-endian: bytes 50 00 read as 0x5000 and
		// swap to 0x0050, port 80; the camera port at 85 stays big-endian.
		return Short.reverseBytes(parseShort(data, 75));
	}
	
	private short parseCameraPort(byte[] data) {
		return parseShort(data, 85);
	}
	
	private String parseSystemVersion(byte[] data) {
		return parseDecimalSeperated(data, 77);
	}
	
	private String parseAppVersion(byte[] data) {
		return parseDecimalSeperated(data, 81);
	}
	
	private boolean parseDhcpEnabled(byte[] data) {
		// A missing byte counts as disabled; the byte is signed, so values 128 to 255 also give
		// false.
		int dhcpenabled = data.length > 87 ? data[87] : 0;
		return dhcpenabled > 0;
	}

	private int parseDeviceType(byte[] data) {
		return Byte.valueOf(data[73]).intValue();
	}

	private String parseUID(byte[] data) {
		return parseString(data, 88, 33);
	}

	private String parseDecimalSeperated(byte[] data, int offset) {
		String ip = null;
		// Returns null when the four bytes do not fit; each byte is masked to 0-255, so C0 A8 01
		// 0A gives 192.168.1.10.
		if (data.length < 4 + offset)
			ip = null;
		else {
			int a = Byte.valueOf(data[offset++]).intValue() & 0xFF;
			int b = Byte.valueOf(data[offset++]).intValue() & 0xFF;
			int c = Byte.valueOf(data[offset++]).intValue() & 0xFF;
			int d = Byte.valueOf(data[offset]).intValue() & 0xFF;
			ip = String.format("%d.%d.%d.%d", a, b, c, d);
		}
		
		return ip;
	}

	private String parseString(byte[] data, int offset, int length) {
		String str = "";
		// Clamps the end to the array; copying stops at the first byte outside 32-126, such as a
		// zero terminator, and an offset past the end yields an empty string.
		int limit = (offset + length < data.length) ? offset + length : data.length; 
		for (int j = offset; (j < limit) && (data[j] >= 32) && (data[j] < 127); ++j) {
			char c = (char)data[j];
			if( (c >= 32) && (c < 127) ) {
				str += c; 
			} else {
				break;
			}
		}
		return str;
	}
	
	private short parseShort(byte[] data, int offset) {
		short val = 0;
		try {
			// ByteBuffer reads big-endian; an offset with fewer than two bytes left throws inside
			// the try, so the method returns 0.
			ByteBuffer buffer = ByteBuffer.wrap(data, offset, data.length - offset);
			val = buffer.getShort();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return val;
	}
	
	private int parseInt(byte[] data, int offset) {
		int val = 0;
		try {
			ByteBuffer buffer = ByteBuffer.wrap(data, offset, data.length - offset);
			val = buffer.getInt();
		} catch (Exception e) {
		}
		return val;
	}
	
	public String getUrl() {
		return ip.startsWith("http://") ?
				ip : "http://" + ip;
	}
	
	@Override
	public String toString() {
		String format = "High Def %s\n" +
				"CameraID: %s\n" +
				"Camera Name %s\n" +
				"IP: %s\n" +
				"Mask: %s\n" +
				"Gateway %s\n" +
				"System Version %s\n" +
				"App Version %s\n" +
				"Camera Port: %d\n" +
				"Dhcp Enabled %s";
		
		String output = String.format(format,
				Boolean.toString(highDef),
				cameraID,
				cameraName,
				ip,
				mask,
				gateway,
				systemVersion,
				applicationVersion,
				cameraPort,
				Boolean.toString(dhcpEnabled));
		
		if (highDef) {
			format = "%s\nDevice Type %d\nMedia Port %d\nUID %s";
			output = String.format(format, output, deviceType, mediaPort, UID);
		}
					
		return output;
	}
}
