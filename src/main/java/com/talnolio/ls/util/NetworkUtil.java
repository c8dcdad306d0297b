package com.talnolio.ls.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network address helpers.
 */
public class NetworkUtil {

    /**
     * @param address a literal IPv4 or IPv6 address, as given by the request's remote address
     * @return true for a loopback address (127.0.0.0/8, ::1, ::ffff:127.x.x.x)
     */
    public static boolean isLocalhost(String address) {
        if (address == null) {
            return false;
        }
        String literal = address.trim();
        if (literal.startsWith("[") && literal.endsWith("]")) {
            literal = literal.substring(1, literal.length() - 1);
        }
        if (IpUtil.isIpInRange(literal, "127.0.0.0/8")) {
            return true;
        }
        // Only IPv6 literals are parsed here, so no name lookup can happen.
        if (!literal.contains(":")) {
            return false;
        }
        try {
            return InetAddress.getByName(literal).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
