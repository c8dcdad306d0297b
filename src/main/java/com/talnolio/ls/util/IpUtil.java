package com.talnolio.ls.util;

import java.util.List;

/**
 * IPv4 subnet matching. A range is an address ("10.1.2.3") or a CIDR subnet ("10.1.0.0/16"); a
 * range list is one or more ranges separated by commas. An IPv4-mapped IPv6 address
 * ("::ffff:10.1.2.3") is matched as its IPv4 address; other IPv6 addresses match no range.
 */
public class IpUtil {

    private static final String IPV4_MAPPED_PREFIX = "::ffff:";

    /**
     * @param ip   the address to check
     * @param cidr a range list, e.g. "192.168.1.0/24, 10.0.0.5"
     * @return true when the address is in one of the ranges
     */
    public static boolean isIpInRange(String ip, String cidr) {
        if (ip == null || cidr == null) {
            return false;
        }
        long address = parseIpv4(stripMappedPrefix(ip.trim()));
        if (address < 0) {
            return false;
        }
        for (String range : cidr.split(",")) {
            if (matches(address, range.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when the address is in one of the range lists
     */
    public static boolean isIpInRanges(String ip, List<String> cidrs) {
        for (String cidr : cidrs) {
            if (isIpInRange(ip, cidr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when the text is a non-empty range list in which every range is well formed
     */
    public static boolean isValidRanges(String cidrs) {
        if (cidrs == null || cidrs.trim().isEmpty()) {
            return false;
        }
        for (String range : cidrs.split(",", -1)) {
            if (parseRange(range.trim()) == null) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(long address, String range) {
        long[] parsed = parseRange(range);
        return parsed != null && (address & parsed[1]) == (parsed[0] & parsed[1]);
    }

    /**
     * @return {network, mask}, or null if the range is malformed
     */
    private static long[] parseRange(String range) {
        int slash = range.indexOf('/');
        String addressPart = slash < 0 ? range : range.substring(0, slash);
        int prefix = 32;
        if (slash >= 0) {
            String prefixPart = range.substring(slash + 1);
            if (!prefixPart.matches("\\d{1,2}")) {
                return null;
            }
            prefix = Integer.parseInt(prefixPart);
            if (prefix > 32) {
                return null;
            }
        }
        long network = parseIpv4(addressPart);
        if (network < 0) {
            return null;
        }
        long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        return new long[] { network, mask };
    }

    /**
     * @return the address as an unsigned 32-bit value, or -1 if it is not a dotted IPv4 address
     */
    private static long parseIpv4(String ip) {
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return -1;
        }
        long result = 0;
        for (String part : parts) {
            if (!part.matches("\\d{1,3}")) {
                return -1;
            }
            int value = Integer.parseInt(part);
            if (value > 255) {
                return -1;
            }
            result = (result << 8) | value;
        }
        return result;
    }

    private static String stripMappedPrefix(String ip) {
        return ip.toLowerCase().startsWith(IPV4_MAPPED_PREFIX) ? ip.substring(IPV4_MAPPED_PREFIX.length()) : ip;
    }
}
