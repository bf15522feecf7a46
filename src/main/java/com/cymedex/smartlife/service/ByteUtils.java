/*
 * Static byte-array helpers shared by the packet code and the tests; none of them changes its
 * inputs.
 */
package com.cymedex.smartlife.service;

import com.cymedex.smartlife.ble.Protocol;

public class ByteUtils {

    /** Does data start with head? False when either is null. */
    public static boolean equalsStart(byte[] head, byte[] data) {
        if (head == null || data == null || data.length < head.length) {
            return false;
        }
        for (int i = 0; i < head.length; i++) {
            if (head[i] != data[i]) {
                return false;
            }
        }
        return true;
    }

    public static String toHumanString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // A negative byte prints as its unsigned value, so (byte) -1 shows as FF; trim drops
            // the final space.
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /** Unsigned 16-bit value of two big-endian bytes. */
    public static int toInt(byte hi, byte lo) {
        // Masking stops sign extension: bytes 0x12 and 0xF0 give 0x12F0 (4848), not a negative
        // number.
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** An L1 header alone, with the ack flag. */
    public static boolean isAck(byte[] data) {
        // Exactly eight bytes: a header with the ack flag that still carries an L2 does not count.
        return data.length == 8 && data[0] == Protocol.HEAD && (data[1] & Protocol.FLAG_ACK) != 0;
    }

    /** The L2's command id in a written L1+L2. */
    public static byte getCmdKey(byte[] data) {
        // Index 8 is the first L2 byte; a bare header gives 0.
        return data.length > 8 ? data[8] : 0;
    }
}
