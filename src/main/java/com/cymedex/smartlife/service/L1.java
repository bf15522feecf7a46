/*
 * Splits the first eight bytes of a packet into its header fields; parse never checks the head
 * byte, and shorter input throws ArrayIndexOutOfBoundsException.
 */
package com.cymedex.smartlife.service;

import com.cymedex.smartlife.ble.Protocol;

public class L1 {

    public byte[] seq;

    public boolean isAck;

    public int loadLength;

    public int crc;

    public static L1 parse(byte[] data) {
        L1 l1 = new L1();
        l1.isAck = (data[1] & Protocol.FLAG_ACK) != 0;
        l1.loadLength = ByteUtils.toInt(data[2], data[3]);
        l1.crc = ByteUtils.toInt(data[4], data[5]);
        l1.seq = new byte[]{data[6], data[7]};
        return l1;
    }
}
