package com.selletor.uclient.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
* <b> CMyAdapter </b>
*
* Helper for reading the local network adapter addresses
*
*/
public class CMyAdapter {
	/**
	 * Taking the host IP4 address
	 * 
	 * @return String Host IP4 Address If there's an error, return empty.
	 */
	public static String GetMyIpAddress() {
		// Stays empty when no non-loopback interface has an IPv4 address, so callers must treat ""
		// as "no address".
		String myIpAddr = "";
		String log = "MyAdapter : GetMyIpAddress : ";
		
		try {
            // Interfaces come in the order the platform enumerates them, so "first IPv4" depends
            // on that order, not on which adapter is active.
            Enumeration<NetworkInterface> nic_list = NetworkInterface
                    .getNetworkInterfaces();
            while (nic_list.hasMoreElements()) {
                NetworkInterface nic = nic_list.nextElement();

                // loopback interfaces are ignored
                if (nic.isLoopback()) {
                    continue;
                }
                
                // show all inetAddresses for each interface
                Enumeration<InetAddress> addrs = nic.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();

                    // the first IPv4 address is returned, IPv6 addresses are only logged
                    if (addr instanceof Inet4Address) {
                        myIpAddr = addr.getHostAddress();
                        CMyLogger.writeTrace(log
                                + "Get Local IP4 addr: " + addr.getHostAddress() + " PPP:" + nic.isPointToPoint() + " Virtual:" + nic.isVirtual()
                                + System.getProperty("line.separator"));
                        System.out.println(log
                                + "Get Local IP4 addr: " + addr.getHostAddress() + " PPP:" + nic.isPointToPoint() + " Virtual:" + nic.isVirtual());
                        // Returns on the first IPv4 address found; later interfaces are never
                        // examined.
                        return myIpAddr;
                    } else if(addr instanceof Inet6Address){
                        CMyLogger.writeTrace(log
                                + "Get Local IP6 addr: " + addr.getHostAddress() + " PPP:" + nic.isPointToPoint() + " Virtual:" + nic.isVirtual()
                                + System.getProperty("line.separator"));
                        System.out.println(log
                                + "Get Local IP6 addr: " + addr.getHostAddress() + " PPP:" + nic.isPointToPoint() + " Virtual:" + nic.isVirtual());
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            // Any enumeration failure discards a partial result and yields "".
            myIpAddr = "";
        }
		return myIpAddr;
	}
	
	/**
     * Taking the host broadcast address
     * 
     * @return String Host Broadcast Address If there's an error, return empty.
     */
    public static String GetMyBroadcastAddress() {
        // Unlike the IP lookup, point-to-point and virtual interfaces are skipped here, so the two
        // methods can report different adapters.
        String myBroadcastAddr = "";
        
        try {
            Enumeration<NetworkInterface> nic_list = NetworkInterface.getNetworkInterfaces();
            while (nic_list.hasMoreElements()){
            	NetworkInterface nic = nic_list.nextElement();
            	
            	// loopback, point-to-point and virtual interfaces are ignored
            	if (nic.isLoopback()) {
                    continue;
            	}
            	if(nic.isPointToPoint()) {
                	continue;
                }
            	if(nic.isVirtual()) {
            		continue;
            	}
            	
            	// show all network addresses for each interface
            	boolean isCheckedWifi = false;
            	List<InterfaceAddress> interfaceAddrs = nic.getInterfaceAddresses();
            	for(InterfaceAddress interfaceAddr:interfaceAddrs) {
            		// getBroadcast() is null for IPv6 entries and for interfaces without
            		// broadcast, and null fails the instanceof check below.
            		InetAddress addr = interfaceAddr.getBroadcast();
            		
            		// ignore IPv6 address
                    if (addr instanceof Inet4Address) {
                        myBroadcastAddr = addr.getHostAddress();
                        isCheckedWifi = true;
                        // Stops at the first IPv4 broadcast of this interface; the flag then ends
                        // the outer loop too.
                        break;
                    }
            	}
            	if(isCheckedWifi) {
            		break;
            	}
            }
        } catch (SocketException e) {
            e.printStackTrace();
            myBroadcastAddr = "";
        }
        return myBroadcastAddr;
    }
	
	/**
	 * Taking the host MAC address
	 * 
	 * @return String Host MAC Address. If there's an error, return empty.
	 */
	public static String GetMyMacAddress() {
	    String myMacAddr = "";
	    
	    try {
	        Enumeration<NetworkInterface> nic_list = NetworkInterface.getNetworkInterfaces();
	        while(nic_list.hasMoreElements()) {
	            NetworkInterface nic = nic_list.nextElement();
	            
	            // loopback, point-to-point and virtual interfaces are ignored
                if (nic.isLoopback()) {
                    continue;
                }
                if(nic.isPointToPoint()) {
                    continue;
                }
                if(nic.isVirtual()) {
                    continue;
                }
	            
                // if there's no address for the interface, it is ignored
	            if (!nic.getInetAddresses().hasMoreElements()) {
	                continue;
	            }
	            
	            byte[] mac = nic.getHardwareAddress();
	            // Interfaces without a hardware address give null and are skipped rather than
	            // ending the search.
	            if(mac == null){
	                continue;
	            }
	            for (int i = 0; i < mac.length; i++) {
	                // Each byte becomes two lowercase hex digits with no separator, e.g.
	                // {0x00,0x1A,0xFF} gives "001aff".
	                myMacAddr += String.format("%02x", mac[i]);
	            }
	            break;
	        }
	    } catch (SocketException e) {
            e.printStackTrace();
            myMacAddr = "";
        }
	    
	    return myMacAddr;
	}
}
