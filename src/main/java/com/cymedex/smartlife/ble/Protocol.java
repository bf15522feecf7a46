/*
 * Builds the byte arrays the app writes to the device. createL1 makes the header that mergeL1L2
 * puts in front of an L2, and ack answers a received packet. handShake and syncTime are the two
 * L2s the tests see sent after connecting. Multi-byte fields go high byte first, and createL1 only
 * reads App.sequenceId, never advancing it.
 */
package com.cymedex.smartlife.ble;

import com.cymedex.smartlife.App;
import com.cymedex.smartlife.service.ByteUtils;

import java.util.Calendar;

/**
 * Packets: an L1 header of 8 bytes ([0] 0xAB, [1] flags, [2..3] L2 length, [4..5] CRC-16 of the L2,
 * [6..7] sequence id), then the L2 ([0] command id, [1] key, then the value).
 */
public class Protocol {

    public static final byte HEAD = (byte) 0xAB;

    public static final byte FLAG_ACK = 0x10;

    public static final byte CMD_HANDSHAKE = 114;

    public static final byte CMD_SYNC_TIME = 2;

    public static byte[] createL1(byte[] l2) {
        int crc = crc16(l2);
        // A length above 65535 keeps only its low 16 bits here.
        return new byte[]{HEAD, 0, (byte) (l2.length >> 8), (byte) l2.length, (byte) (crc >> 8), (byte) crc,
                (byte) (App.sequenceId >> 8), (byte) App.sequenceId};
    }

    public static byte[] mergeL1L2(byte[] l1, byte[] l2) {
        return ByteUtils.concat(l1, l2);
    }

    public static byte[] ack(byte[] seq) {
        // Length and CRC stay zero, and the sequence id is copied from the packet being
        // acknowledged.
        return new byte[]{HEAD, FLAG_ACK, 0, 0, 0, 0, seq[0], seq[1]};
    }

    public static byte[] handShake() {
        return new byte[]{CMD_HANDSHAKE, 1};
    }

    public static byte[] syncTime() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1; the year goes as its one-byte offset from
        // 2000.
        return new byte[]{CMD_SYNC_TIME, 1, (byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    /** CRC-16/CCITT-FALSE. */
    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // Bits shifted above bit 15 never flow back into the low 16, so masking once here is
        // enough; empty data returns the initial 0xFFFF.
        return crc & 0xFFFF;
    }
}
