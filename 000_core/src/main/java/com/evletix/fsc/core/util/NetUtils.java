/*
 * Finds an IPv4 address for this host by scanning network interfaces. It falls back to the
 * resolved local host name, and to the loopback literal if any step throws.
 */
package com.evletix.fsc.core.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetUtils {

    private static final Logger LOG = LoggerFactory.getLogger(NetUtils.class);

    /**
     * 本机的IPv4地址，优先取非回环地址
     */
    public static String getLocalAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Skips interfaces that are down, loopback or virtual sub-interfaces, so the first
                // address on a usable physical interface wins.
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            // Reached only when no interface offers a non-loopback IPv4 address; the result here
            // may be IPv6 or loopback.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            LOG.warn("Get local address fail: {}", e.getMessage());
            return "127.0.0.1";
        }
    }
}
