/*
 * Formats an IPv4 address held in an int, first octet in the lowest byte, as dotted text.
 */
package com.dortalor.easyaccess.core.storage;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class IpFormatter {

    public final String toIpString(int ip) {
        try {
            // Little-endian order puts the low byte first, so 0x0100A8C0 becomes bytes C0 A8 00 01
            // and prints as 192.168.0.1.
            InetAddress address = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ip).array());
            return address.getHostAddress();
        } catch (UnknownHostException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked and erased, and T is inferred as
        // RuntimeException at the call site, so the checked exception passes out without a throws
        // clause; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
