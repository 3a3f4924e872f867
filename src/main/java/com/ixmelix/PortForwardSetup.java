/*
 * Opens a TCP port forward on the local router through UPnP. An SSDP search finds the router's
 * device description, the description yields the control URL of its WAN IP or WAN PPP connection
 * service, and a SOAP AddPortMapping request is posted to that URL. findRouter has to succeed
 * before addPortMapping, because it fills in the description URL, control path and service type
 * that the request is built from. Static helpers check that a mapped address answers HTTP with
 * Basic authentication, and convert prefix lengths and byte arrays to ints.
 */
package com.ixmelix;

import android.util.Log;

import com.ixmelix.IxmelixService.House;
import com.ixmelix.comm.HttpUtil;
import com.ixmelix.util.WebHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.TreeMap;

import org.json.JSONException;

/**
 * Class for creating port forward on router
 * using the universal Plug and Play (uPnP) protocol
 */

public class PortForwardSetup {

    // ****** SSDP protocol constants ********************
    private final String DISCOVER_BROADCAST = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nST:upnp:rootdevice\r\nMAN:\"ssdp:discover\"\r\nMX:3\r\n\r\n";
    /**
     * Destination of the discovery datagram; defaults to the limited broadcast address and can be
     * overridden with the ixmelix.ssdpHost system property, while the HOST header in the message
     * names the SSDP multicast group.
     */
    private final String BROADCAST_HOST = System.getProperty("ixmelix.ssdpHost", "255.255.255.255");
    private final String ANY_HOST = "0.0.0.0";

    // ****** Used to add port forward on router *********
    private final String MAPPING_MESSAGE = ""
            + "<?xml version=\"1.0\"?>\n"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
            + "<s:Body>"
            + "<m:AddPortMapping xmlns:m=\"%s\">"
            + "<NewRemoteHost xmlns:dt=\"urn:schemas-microsoft-com:datatypes\" dt:dt=\"string\"></NewRemoteHost>"
            + "<NewExternalPort xmlns:dt=\"urn:schemas-microsoft-com:datatypes\" dt:dt=\"string\">%d</NewExternalPort>"  //port number
            + "<NewProtocol xmlns:dt=\"urn:schemas-microsoft-com:datatypes\" dt:dt=\"string\">TCP</NewProtocol>"
            + "<NewInternalPort xmlns:dt=\"urn:schemas-microsoft-com:datatypes\" dt:dt=\"string\">%d</NewInternalPort>"    //port number
            + "<NewInternalClient xmlns:dt=\"urn:schemas-microsoft-com:datatypes\" dt:dt=\"string\">%s</NewInternalClient>" //ipaddress
            + "<NewEnabled xmlns:dt=\"urn:schemas-microsoft-com:datatypes\" dt:dt=\"ui2\">1</NewEnabled>"
            + "<NewPortMappingDescription xmlns:dt=\"urn:schemas-microsoft-com:datatypes\" dt:dt=\"string\">IXMELIX Android Port Mapping</NewPortMappingDescription>"
            + "<NewLeaseDuration xmlns:dt=\"urn:schemas-microsoft-com:datatypes\" dt:dt=\"ui2\">0</NewLeaseDuration>"
            + "</m:AddPortMapping>"
            + "</s:Body>"
            + "</s:Envelope>";

    /**
     * Local port the discovery socket binds on all interfaces; if another socket already holds it,
     * the bind throws a SocketException, reported as PortForwardFailed.
     */
    private final int UDP_SOCKET_PORT = 1900;
    /**
     * Destination port of the search, overridable with the ixmelix.ssdpPort system property.
     */
    private final int DISCOVERY_PORT = Integer.getInteger("ixmelix.ssdpPort", 1900);
    private final int MAX_PORT = 65535;

    // ***** Discovered routing information ************
    private String routerConfigPath = "";
    /**
     * Control path as found in the description; it may be a full URL or a path relative to the
     * description's host.
     */
    private String mappingControlPath = "";
    private int portCount = 0;
    /**
     * Service type named in the SOAP body and soapaction header; findRouter overwrites it with
     * whichever WAN service it found.
     */
    private String connectionServiceType = "urn:schemas-upnp-org:service:WANIPConnection:1";

    //******* allocated for multi thread use *********
    private CommException exception = null;

    /**Creates port forward entry on router.
     * @param port - port number in use by the system
     * @return - port number of port forward entry for SUCCESS, 0 for error
     */
    public  int createPortForward(int port, String ipAddress, boolean testPort) {
        // Any failure in discovery or mapping, including a CommException from findRouter, is
        // logged and becomes a return of 0, so callers see only a port number or 0.
        int retPort = 0;
        try {
            if (findRouter()) {
                retPort = addPortMapping(port, ipAddress, testPort);
            }
        } catch (Exception e) {
            if (e != null && e.getMessage() != null)
                Log.e("Port Mapping", e.getMessage());
            else
                Log.e("Port Mapping", "Error Creating Port Forward");
        }
        return retPort;
    }

    /**Discover router support for port mapping using the uPnP protocol.  If port
     * forwarding is supported the path to the router configuration file and path
     * to the port forwarding controller are created.
     * @return true for success, false for failure
     */
    private boolean findRouter() throws CommException {

        boolean retVal = false;
        DatagramSocket udp_socket = null;
        try {
            //Create a Datagram UDP socket
            InetAddress local = InetAddress.getByName(ANY_HOST);
            // The 5 s timeout makes receive throw SocketTimeoutException once replies stop
            // arriving, which ends an unsuccessful search as RouterNotFound.
            udp_socket = new DatagramSocket(UDP_SOCKET_PORT, local);
            udp_socket.setBroadcast(true);
            udp_socket.setSoTimeout(5000);

            //Send the broadcast message
            byte[] data = this.DISCOVER_BROADCAST.getBytes(Charset.forName("US-ASCII"));

            InetAddress multicast_address = InetAddress.getByName(BROADCAST_HOST);
            DatagramPacket packet = new DatagramPacket(data, data.length, multicast_address, DISCOVERY_PORT);
            udp_socket.send(packet);
            Log.e("PortForwardSetup","=======hub1=====findRouter");
            //Now listen for replies
            boolean do_receive = true;
            // Replies are read until one yields a control URL; replies lacking a location header
            // or a matching service are skipped, so the loop ends only on success or by an
            // exception such as the timeout.
            while(do_receive) {
                byte[] receive_data = new byte[1024];
                DatagramPacket receive_packet = new DatagramPacket(receive_data, receive_data.length);
                udp_socket.receive(receive_packet);

                String udpRx = new String(receive_packet.getData(), 0, receive_packet.getLength());
                Log.i("Find rounter - udp rx", udpRx);
                // The lowercase copy only locates the header; the value is cut from the original
                // text at the same offsets. pos > 0 holds for a reply that starts with its status
                // line.
                int pos = udpRx.toLowerCase().indexOf("location:");
                if (pos > 0) {
                    //Get XML file location
                    for (pos += 9; udpRx.charAt(pos) == ' '; pos++) ;
                    int pos2 = udpRx.indexOf("\r\n", pos);
                    if (pos2 > pos) {
                        String xml_url = udpRx.substring(pos, pos2);
                        Log.i("Find rounter - xml uri", xml_url);
                        WebHelper webh = new WebHelper();
                        String xInfo = null;
                        try {
                            xInfo = webh.getHtml(xml_url, 2, 10000);
                        } catch(CommException ex) {
                            Log.e("Find router", " - get xml file failed: " +ex.toString());
                            // A failed description download ends the whole search instead of
                            // waiting for another reply.
                            throw ex;
                        }

                        Log.i("Find router", " - xml content: " +xInfo);
                        // WANIPConnection is preferred; the PPP service is searched only when the
                        // IP service string is absent from the description.
                        pos = xInfo.indexOf("urn:schemas-upnp-org:service:WANIPConnection:1");
                        if (pos > 0) {
                            pos2 = xInfo.indexOf("<controlURL>", pos);
                            if (pos2 > pos) {
                                // 12 is the length of "<controlURL>", so pos2 lands on the first
                                // character of the URL; the text up to the closing tag of the
                                // first controlURL after the service type is taken.
                                pos2 += 12;
                                pos = xInfo.indexOf("</controlURL>", pos2);
                                if (pos > pos2) {
                                    String control_url = xInfo.substring(pos2, pos);
                                    Log.i("Find router", " - controlUrl: " +control_url);
                                    connectionServiceType = "urn:schemas-upnp-org:service:WANIPConnection:1";

                                    routerConfigPath = xml_url;
                                    mappingControlPath = control_url;

                                    retVal = true;
                                    do_receive = false;
                                }
                            }
                        } else {
                            pos = xInfo.indexOf("urn:schemas-upnp-org:service:WANPPPConnection:1");
                            if (pos > 0) {
                                pos2 = xInfo.indexOf("<controlURL>", pos);
                                if (pos2 > pos) {
                                    pos2 += 12;
                                    pos = xInfo.indexOf("</controlURL>", pos2);
                                    if (pos > pos2) {
                                        String control_url = xInfo.substring(pos2, pos);
                                        Log.i("Find router", " - controlUrl: " + control_url);
                                        connectionServiceType = "urn:schemas-upnp-org:service:WANPPPConnection:1";

                                        routerConfigPath = xml_url;
                                        mappingControlPath = control_url;

                                        retVal = true;
                                        do_receive = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch(UnknownHostException e) {
            Log.e("Find router", e.toString());
            throw new CommException("No network connection", ErrorCode.NoConnectivity);
        } catch(SocketException e) {
            Log.e("Find router", e.toString());
            throw new CommException("Socket exception", ErrorCode.PortForwardFailed);
        } catch (SocketTimeoutException e) {
            // udp receive has timed out
            Log.e("Find router", e.toString());
            throw new CommException("Router not found", ErrorCode.RouterNotFound);
        } catch(UnsupportedEncodingException e) {
            Log.e("Find router", e.toString());
            throw new CommException("URL encoding failed", ErrorCode.PortForwardFailed);
        } catch (IOException e) {
            Log.e("Find router", e.toString());
            throw new CommException("IO Exception", ErrorCode.PortForwardFailed);
        } catch (CommException e) {
            throw e;
        } finally {
            // Closed on every path, including the timeout that ends an unsuccessful search.
            if (udp_socket != null) {
                udp_socket.close();
            }
        }

        return retVal;
    }

    /**Add port mapping to router
     *
     * @param port - port number to map
     * @param ipAddress - address of server (our ip address)
     * @return port number to use for access (may be different from 'port' if 'port' was in use)
     */
    private int addPortMapping(int port, String ipAddress, boolean testPort) throws CommException {

        String mappingUrl;

        if (mappingControlPath.startsWith("http")) {
            mappingUrl = mappingControlPath;
        } else {
            //Remove leading '/' if present
            int pos;
            for (pos = 0; mappingControlPath.charAt(pos) == '/'; pos++) ;
            if (pos > 0) {
                // Rewrites the field itself, so later calls see the already stripped path.
                mappingControlPath = mappingControlPath.substring(pos);
            }

            URI uri = URI.create(routerConfigPath);
            mappingUrl = String.format("http://%s:%d/%s", uri.getHost(), uri.getPort(), mappingControlPath);
        }
        int retPort = 0;

        Log.e("PortForwardSetup","=======hub1=====addPortMapping");
        Log.i("mappingUrl",mappingUrl);
        boolean done = false;
        try {
            // Each refused request moves to the next port and tries again, with the same number as
            // external and internal port, until the router answers 200 or the port reaches
            // MAX_PORT; e.g. a refusal at 8080 sends 8081 next. The accepted port is returned, or
            // 0 if none was accepted.
            do {
                String soapMessage = String.format(MAPPING_MESSAGE, connectionServiceType, port, port, ipAddress);
                Log.i("soapMessage",soapMessage);
                TreeMap<String, String> mapHeaders = new TreeMap<String, String>();
                mapHeaders.put("Content-Type", "text/xml; charset=\"utf-8\"");
                // The soapaction header names the same service type as the body, in quotes,
                // followed by "#AddPortMapping".
                mapHeaders.put("soapaction", "\"" + connectionServiceType + "#AddPortMapping\"");
                mapHeaders.put("Cache-Control", "no-cache");
                mapHeaders.put("Pragma", "no-cache");

                HttpUtil.HttpResponse response =  HttpUtil.sendRequest("POST", mappingUrl, null, mapHeaders, soapMessage);
                if (response.statusCode == 200) {
                    retPort = port;
                    done = true;
                } else {
                    port++;
                }
            } while (!done && port < this.MAX_PORT);
        } catch (UnsupportedEncodingException e) {
            // An encoding, JSON or I/O failure ends the attempts and leaves retPort at 0, even
            // when earlier ports were only refused.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retPort;

    }


    private  boolean resolveDNS() {

       return true;
    }


    /**
     * Checks that the forwarded address answers a GET with status 200 using the house's stored
     * Basic credentials. It makes at most two attempts: a null or non-200 first response waits 5 s
     * before the second, a non-200 second response stops at once, and an exception skips the wait
     * but still counts as an attempt. Returns true only if an attempt got 200.
     */
    public static boolean checkPortSettings(String ipAddress, String portNumber, House house)
    {
        boolean retval = false;
        String url = "http://" + ipAddress + ":" + portNumber;
        TreeMap<String, String> mapHeaders = new TreeMap<String, String>();
        // house.authentication is sent unchanged after "Basic ".
        mapHeaders.put("Authorization", "Basic " + house.authentication );
        Log.e("getPortMapping","=======hub1=====checkPortSettings");
        int iRetries = 0;
        while(iRetries < 2) {
            try {
                HttpUtil.HttpResponse resp = HttpUtil.sendRequest("GET", url, null, mapHeaders, null);
                if(resp != null)
                {
                    if(resp.statusCode == 200)
                    {
                        retval = true;
                        break;
                    }
                    retval = false;
                    if (iRetries == 1)
                        break;
                }

                Thread.sleep(5000);
            } catch (IOException e) {
                // retry
            } catch (Exception e) {
                // retry
            }
            iRetries++;
        }
        return retval;
    }


    //returns PrefixLength(e.g. 24) to netmask(255.255.255.255)
    public static  int prefixLengthToNetmaskInt(int prefixLength) throws IllegalArgumentException {
        if (prefixLength < 0 || prefixLength > 32)
            throw new IllegalArgumentException("Invalid prefix length (0 <= prefix <= 32)");
        // Shifting all ones left by 32 - prefix keeps the top prefix bits, e.g. 24 gives
        // 0xFFFFFF00; reverseBytes then turns it into 0x00FFFFFF, putting the first octet in the
        // lowest byte.
        int value = 0xffffffff << (32 - prefixLength);
        return Integer.reverseBytes(value);
    }

    /**
     * Reads four bytes from pos as a big-endian int, e.g. bytes C0 A8 01 02 give 0xC0A80102;
     * masking each with 0xff stops negative bytes from sign-extending. Returns -1 for a null array
     * or fewer than four bytes from pos.
     */
    public final static int byteArrayToInt(byte[] b, int pos){
        if(b==null || b.length <= pos+3){
            return -1;
        }
        return (b[pos++]&0xff)<<24 |
                (b[pos++]&0xff)<<16 |
                (b[pos++]&0xff)<<8  |
                (b[pos  ]&0xff);
    }
}
