/*
 * Turns bytes into uppercase hexadecimal text, two characters per byte, from either a ByteBuffer
 * or an array.
 */
package com.dortalor.easyaccess.core.storage;

import java.nio.ByteBuffer;

public class HexEncoder {

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public HexEncoder() {
    }

    public String bufferToHex(ByteBuffer buffer, int length) {
        int index = 0;
        char[] hexChars = new char[length * 2];
        while (index < length) {
            // Masking with 255 maps a negative byte into 0..255: byte -81 gives 175, whose high
            // nibble 10 and low nibble 15 give AF. Each get advances the buffer position, and
            // fewer than length remaining bytes throw BufferUnderflowException.
            int value = buffer.get() & 255;
            hexChars[index * 2] = hexArray[value >>> 4];
            hexChars[index * 2 + 1] = hexArray[value & 15];
            ++index;
        }

        return new String(hexChars);
    }

    public String bytesToHex(byte[] bytes, int length) {
        int index = 0;
        char[] hexChars = new char[length * 2];
        while (index < length) {
            // Reads indices 0 to length-1 only, so length must not exceed the array size.
            int value = bytes[index] & 255;
            hexChars[index * 2] = hexArray[value >>> 4];
            hexChars[index * 2 + 1] = hexArray[value & 15];
            ++index;
        }

        return new String(hexChars);
    }
}
