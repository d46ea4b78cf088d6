package com.evvelin.xcertplay.network

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Picks the local host address for the wireless link: a link-local IPv6
 * address scoped to [interfaceIndex] when one is available, otherwise the
 * first IPv4 address that is not loopback, link-local, wildcard or multicast.
 */
fun wirelessHostAddress(addresses: List<InetAddress>, interfaceIndex: Int): InetAddress? {
    // An index of 0 or less skips IPv6, so only IPv4 can be returned.
    if (interfaceIndex > 0) {
        val ipv6 = addresses.filterIsInstance<Inet6Address>().firstOrNull { it.isLinkLocalAddress }
        // Rebuilds the link-local address with the interface index as scope id, because link-local
        // addresses are ambiguous without one.
        if (ipv6 != null) return Inet6Address.getByAddress(null, ipv6.address, interfaceIndex)
    }
    return addresses.firstOrNull { address ->
        address is Inet4Address &&
            !address.isLoopbackAddress &&
            !address.isLinkLocalAddress &&
            !address.isAnyLocalAddress &&
            !address.isMulticastAddress
    }
}
