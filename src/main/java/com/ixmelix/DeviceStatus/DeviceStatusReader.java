/*
 * Reads device flag records from a hub by fetching its paged b.xml status files over HTTP. Each
 * page is parsed with XmlHandler into (address key, hex flags) pairs, and the flags are mapped
 * onto DeviceStatusItem objects. readStatus registers the addresses each device type needs,
 * readFlags scans pages until those addresses are found, and updateDeviceStatusItem turns each
 * address's flags into status, alert and position. pageCache holds an address's page and slot; it
 * is filled during scans and emptied by reset. readXml builds every request from baseUri and
 * autho, so set them first; its fallback path can replace baseUri.
 */
package com.ixmelix.DeviceStatus;

import android.util.Log;
import android.util.Pair;

import com.ixmelix.CommException;
import com.ixmelix.DeviceStatus.DeviceStatusItem.DeviceStatus;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.SmartLincManager;
import com.ixmelix.hub2.status.IDeviceStatusReader;
import com.ixmelix.hub2.status.IFHHubTwoDeviceStatusReader;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceStatusReader implements IDeviceStatusReader {
	/**
	 * Maps an address key such as "1A.2B.3C.01" to its page and 1-based slot; readPage fills it
	 * and updateDeviceStatusItem reads it.
	 */
	private final TreeMap<String, Pair<Integer, Integer>> pageCache = new TreeMap<String, Pair<Integer, Integer>>();
	private String autho;
	private String baseUri;
	
	/**
	 * Collects the D attribute of every S element, in document order; readXml pairs keyList[i]
	 * with valueList[i], so keys and flag values must appear in matching order.
	 */
	private class XmlHandler extends DefaultHandler {
		public final ArrayList<String> keyList = new ArrayList<String>();
		public final ArrayList<String> valueList = new ArrayList<String>();
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
   	 		throws SAXException
    	{
			if (qName.equals("S")) {
				String value = attributes.getValue("D");
				// Values longer than two characters are treated as address keys, and shorter ones
				// as hex flag bytes.
				if (value.length() > 2) {
					keyList.add(value);
				} else {
					valueList.add(value);
				}
			}
    	}
	}
	
	@Override
	public Pair<Integer, Integer> findNextAvailableEntry() throws ParserConfigurationException, SAXException, IOException, CommException {
		// Pages are numbered from 1, so the pre-increment checks pages 1 through MAX_PAGES; each
		// page is fetched again over HTTP.
		for (int page = 0; ++page <= MAX_PAGES;) {
			int item = findNextAvailableItem(page);
			if (item != -1) {
				// findNextAvailableItem gives a 0-based position, so slot 0 on page 2 is returned
				// as (2, 1); null means no free slot on any page.
				return new Pair<Integer, Integer>(page, item + 1);
			}
		}
		return null;
	}
	
	
	@Override
	public boolean readStatus(ArrayList<DeviceStatusItem> list) throws ParserConfigurationException, SAXException, IOException, CommException {
		// Hubs with hubType above 1 are read by a separate reader, and the rest of this method is
		// skipped.
		if (Account.getInstance().getHouse(null).hubType > 1) {
			IFHHubTwoDeviceStatusReader f = new IFHHubTwoDeviceStatusReader();
			return f.readStatus(list);
		}
		
		// A value of 0 marks an address that has not been read yet; readFlags keeps scanning while
		// any 0 remains.
		TreeMap<String, Integer> flagsMap = new TreeMap<String, Integer>();
		
		for (DeviceStatusItem item : list) {
			item.status = DeviceStatus.PENDING;
			
			// Each type registers every group address that the second loop may test, because
			// readPage stores only keys already present in the map.
			switch (item.deviceType) {
			case  OPEN_CLOSE:
				flagsMap.put(formatAddress(item.device, 1), 0);
				flagsMap.put(formatAddress(item.device, 2), 0);
				continue;
			case  DOOR:
				flagsMap.put(formatAddress(item.device, 0x01), 0);
				flagsMap.put(formatAddress(item.device, 0x02), 0);
				flagsMap.put(formatAddress(item.device, 0x04), 0);
				continue;
			case  LEAK:
				flagsMap.put(formatAddress(item.device, 1), 0);
				flagsMap.put(formatAddress(item.device, 2), 0);
				flagsMap.put(formatAddress(item.device, 4), 0);
				continue;
			case  SMOKE:
				flagsMap.put(formatAddress(item.device, 1), 0);
				flagsMap.put(formatAddress(item.device, 2), 0);
				flagsMap.put(formatAddress(item.device, 3), 0);
				flagsMap.put(formatAddress(item.device, 4), 0);
				flagsMap.put(formatAddress(item.device, 5), 0);
				continue;
			case  MOTION:
				flagsMap.put(formatAddress(item.device, 1), 0);
				continue;
			default:
				flagsMap.put(formatAddress(item.device, item.group), 0);
				continue;
			}
		}
		
		// After this call, every registered address holds either its flags from the hub or the 0
		// placeholder.
		readFlags(flagsMap);
		
		for (DeviceStatusItem item : list) {
			switch (item.deviceType) {
			case  OPEN_CLOSE:
				// Every registered address is still in the map, so each call overwrites status,
				// flags and group; the last call made in a chain decides the final values.
				if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 2), true)) {
					item.status = DeviceStatus.OFF;
				} else if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 1), false)) {
					
				}  
				
				continue;
				
			case  DOOR:
				if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 2), true)) {
					item.status = DeviceStatus.OFF;
				} else if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 1), true)) {
					
				} else if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 4), false)) {
					
				}  
				
				continue;
				
			case  LEAK:
				// Group 1 active gives OFF and group 2 active gives ON; otherwise the status taken
				// from group 4 is inverted.
				if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 1), true)) {
					item.status = DeviceStatus.OFF;
				} else if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 2), true)) {
					item.status = DeviceStatus.ON;
				} else if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 4), false)) {
					if (item.status == DeviceStatus.ON) {
						item.status = DeviceStatus.OFF;
					} else if (item.status == DeviceStatus.OFF) {
						item.status = DeviceStatus.ON;
					}
				}  
				
				continue;
				
			case  SMOKE:
				if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 1), true)) {
					
				} else if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 2), true)) {
					
				} else if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 3), true)) {
					if (item.status == DeviceStatus.ON) {
						item.status = DeviceStatus.OFF;
					} else if (item.status == DeviceStatus.OFF) {
						item.status = DeviceStatus.ON;
					}
				} else if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 4), true)) {
					
				} else if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 5), false)) {
					if (item.status == DeviceStatus.ON) {
						item.status = DeviceStatus.OFF;
					} else if (item.status == DeviceStatus.OFF) {
						item.status = DeviceStatus.ON;
					}
				} else if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 2), true)) {
					/* no smoke group matched: the door checks apply */
					item.status = DeviceStatus.OFF;
				} else if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 1), true)) {
					
				} else if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 4), false)) {
					
				}  
				
				continue;
				
			case  MOTION:
				if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 1), true)) {
					
				} else if (updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, 2), false)) {
					if (item.status == DeviceStatus.ON) {
						item.status = DeviceStatus.OFF;
					} else if (item.status == DeviceStatus.OFF) {
						item.status = DeviceStatus.ON;
					}
				}  
				
				continue;
				
			default:
				// Other types use their single group without the ACTIVE_FLAG requirement, so only
				// the status from the flags is kept.
				updateDeviceStatusItem(item, flagsMap, formatAddress(item.device, item.group), false);
				continue;
			}
		}
		
		return true;
	}
	
	
	@Override
	public DeviceStatusItem readAt(int page, int item) throws ParserConfigurationException, SAXException, IOException, CommException {
		// Page and item are both 1-based, matching the positions stored in pageCache and returned
		// by findNextAvailableEntry.
		if (page < 1 || page > MAX_PAGES || item < 1 || item > MAX_ITEMS_PER_PAGE) {
			throw new IllegalArgumentException();
		}
		
		ArrayList<Pair<String, Integer>> array = readXml(page);
		
		// A page can hold fewer than MAX_ITEMS_PER_PAGE entries, so a slot beyond the parsed list
		// is rejected here.
		if (item > array.size()) {
			throw new ArrayIndexOutOfBoundsException();
		}
		
		Pair<String, Integer> itemEntry = array.get(item - 1);
		String key = itemEntry.first;
		int flags = itemEntry.second;
		
		Pair<Integer, Integer> keyEntry = parseKey(key);
		int device = keyEntry.first;
		int group = keyEntry.second;
		
		DeviceStatusItem itemObject = new DeviceStatusItem(device, group);
		
		// ON is chosen only when ON_FLAG is set without OFF_FLAG, and OFF the other way round;
		// both set or neither set gives PENDING.
		if ((flags & ON_FLAG) != 0 && (flags & OFF_FLAG) == 0) {
			itemObject.status = DeviceStatus.ON;
		} else if ((flags & OFF_FLAG) != 0 && (flags & ON_FLAG) == 0) {
			itemObject.status = DeviceStatus.OFF;
		} else {
			itemObject.status = DeviceStatus.PENDING;
		}
		
		itemObject.flags = flags;
		itemObject.isAlert = (flags & ALERT_FLAG) != 0;
		// Unlike updateDeviceStatusItem, which always sets isUsed to true, isUsed here comes from
		// USED_FLAG.
		itemObject.isUsed = (flags & USED_FLAG) != 0;
		itemObject.page = page;
		itemObject.index = item;
		
		return itemObject;
	}
	
	@Override
	public void reset() {
		// Only slot positions are cached, so after a reset items get page and index again only
		// once readFlags rescans their pages.
		pageCache.clear();
	}
	
	@Override
	public void setBaseUri(String value) {
		baseUri = !value.endsWith("/") ? value + "/" : value;
	}
	
	@Override
	public void setAutho(String value) {
		autho = value;
	}
	
	
	private int findNextAvailableItem(int page) throws ParserConfigurationException, SAXException, IOException, CommException {
		ArrayList<Pair<String, Integer>> array = readXml(page);
		for (int i = 0; i < array.size(); ++i) {
			String key = array.get(i).first;
			Integer value = array.get(i).second;
			// An all-zero key or an entry without USED_FLAG counts as free; the first one found on
			// the page wins.
			if (key.equals("00.00.00.00")) {
				return i;
			}
			if ((value & USED_FLAG) == 0) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Only the low three bytes of device are used; device 0x1A2B3C with group 1 gives
	 * "1A.2B.3C.01".
	 */
	private static String formatAddress(int device, int group) {
		int b1 = (device & 0x00ff0000) >> 16;
		int b2 = (device & 0x0000ff00) >> 8;
		int b3 = (device & 0x000000ff);
		return String.format("%02X.%02X.%02X.%02X", b1, b2, b3, group);
	}
	
	/**
	 * The Integer values are unboxed for the comparison with 0.
	 */
	private static boolean mapContainsZeroValue(TreeMap<String, Integer> map) {
		for (Integer i : map.values()) {
			if (i == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reverses formatAddress: "1A.2B.3C.01" gives device 0x1A2B3C and group 1; a wrong length, a
	 * missing dot or non-hex digits throw NumberFormatException.
	 */
	Pair<Integer, Integer> parseKey(String key) {
		if (key.length() != 11) {
			throw new NumberFormatException();
		}
		if (key.charAt(2) != '.') {
			throw new NumberFormatException();
		}
		if (key.charAt(5) != '.') {
			throw new NumberFormatException();
		}
		if (key.charAt(8) != '.') {
			throw new NumberFormatException();
		}
		int b1 = Integer.parseInt(key.substring(0, 2), 16);
		int b2 = Integer.parseInt(key.substring(3, 5), 16);
		int b3 = Integer.parseInt(key.substring(6, 8), 16);
		int b4 = Integer.parseInt(key.substring(9, 11), 16);
		Integer device = (b1 << 16) | (b2 << 8) | (b3);
		Integer group = (b4);
		return new Pair<Integer, Integer>(device, group);
	}
	
	private void readFlags(TreeMap<String, Integer> flagsMap) throws ParserConfigurationException, SAXException, IOException, CommException {
		boolean ok = false;
		boolean more = true;
		/* stop once every requested key is found or a page is not full */
		for (int page = 0; !ok && more && ++page <= MAX_PAGES;) {
			// A page that returns fewer than MAX_ITEMS_PER_PAGE entries is taken as the last one.
			int count = readPage(page, flagsMap, true);
			more = count >= MAX_ITEMS_PER_PAGE;
			ok = !mapContainsZeroValue(flagsMap);
		}
	}
	
	/**
	 * With malus true, only keys the caller registered get their flags; with false, every key on
	 * the page is added.
	 */
	private int readPage(int page, TreeMap<String, Integer> flagsMap, boolean malus) throws ParserConfigurationException, SAXException, IOException, CommException {
		ArrayList<Pair<String, Integer>> array = readXml(page);
		
		for (int i = 0; i < array.size(); ++i) {
			String key = array.get(i).first;
			Integer value = array.get(i).second;
			
			// An all-zero key ends the page, so its index is returned as the count and readFlags
			// stops after this page.
			if (key.equals("00.00.00.00")) {
				return i;
			}
			
			if (!malus || flagsMap.containsKey(key)) {
				flagsMap.put(key, value);
			}
			
			// The position is recorded for every key before the terminator, even keys not in
			// flagsMap, as a 1-based slot.
			pageCache.put(key, new Pair<Integer, Integer>(page, i + 1));
		}
		return array.size();
	}
	
	private ArrayList<Pair<String, Integer>> readXml(int page) throws ParserConfigurationException, SAXException, IOException, CommException {
		// Page 3 is requested as "b.xml?01=03=F" relative to baseUri.
		URL url = new URL(String.format("%sb.xml?01=%02d=F", baseUri, page));
		Log.d("DeviceStatusReader", "begin " + url);
		
		String content;
		try{
			content = SmartLincManager.httpGetRequest(url, autho);
		} catch (CommException e) {
			/* retry through the house's remote address */
			House house = Account.getInstance().getHouse(null);
			if (house == null) {				
				return new ArrayList<Pair<String, Integer>>();
			}				
			// If the first request throws CommException, it is retried once against the house's
			// Remote_IP and port; a second failure propagates.
			String local_baseUri = String.format("http://%s:%d/", house.Remote_IP, house.port);
			url = new URL(String.format("%sb.xml?01=%02d=F", local_baseUri, page));
			content = SmartLincManager.httpGetRequest(url, autho);
			// The remote address is kept for later requests only when "<?xml" appears after the
			// first character of the response.
			if(content.indexOf("<?xml") > 0) {
				baseUri = local_baseUri;
				house.IP = house.Remote_IP;
			}			
		}	
		Log.d("DeviceStatusReader", "end " + url);
		
		// Any text before the XML declaration is dropped so that the SAX parser starts at the
		// declaration.
		int iIndex = content.indexOf("<?xml");
		if(iIndex > 0) {
			content = content.substring(iIndex);
		}		
		
		InputSource is = new InputSource(new StringReader(content));
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		/* never load external entities */
		xr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		
		XmlHandler handler = new XmlHandler();
		xr.setContentHandler(handler);
		xr.parse(is);
		
		ArrayList<Pair<String, Integer>> array = new ArrayList<Pair<String, Integer>>();
		
		for (int i = 0; i < handler.keyList.size(); ++i) {
			String key = handler.keyList.get(i);
			// Flag values are hex, so "1F" becomes 31; a valueList shorter than keyList makes get
			// throw.
			Integer value = Integer.parseInt(handler.valueList.get(i), 16);
			array.add(new Pair<String, Integer>(key, value));
		}
		
		return array;
	}
	
	/**
	 * Copies the flags stored at address into item and reports whether that group counts as a
	 * match.
	 */
	private boolean updateDeviceStatusItem(DeviceStatusItem item, TreeMap<String, Integer> flagsMap, String address, boolean malus) {
		
		if (flagsMap.containsKey(address)) {
			int flags = flagsMap.get(address);
			Log.w("Hub1 Status", address + " , " + flags);
			if ((flags & ON_FLAG) != 0 && (flags & OFF_FLAG) == 0) {
				item.status = DeviceStatus.ON;
			} else if ((flags & OFF_FLAG) != 0 && (flags & ON_FLAG) == 0) {
				item.status = DeviceStatus.OFF;
				
			} else {
				item.status = DeviceStatus.PENDING;
			}
			
			item.flags = flags;
			item.isAlert = (flags & ALERT_FLAG) != 0;
			item.isUsed = true;
			// The page and index stay unchanged when the address was never seen on a scanned page.
			if (pageCache.containsKey(address)) {
				Pair<Integer, Integer> entry = pageCache.get(address);
				item.page = entry.first;
				item.index = entry.second;
			}
			// The group is taken from the tested address, so a DOOR item last checked at group 4
			// reports group 4.
			item.group = parseKey(address).second;
			// True only if USED_FLAG is set and, when malus is true, ACTIVE_FLAG is set as well;
			// the 0 placeholder always gives false.
			return (flags & USED_FLAG) != 0 && (!malus || (flags & ACTIVE_FLAG) != 0);
		}
		return false;
	}

}
