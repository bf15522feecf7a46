/*
 * Reassembles one incoming L2. parse copies the first piece, so later changes to the source array
 * don't reach it. append reallocates for each further piece. crc, run after the last piece, sets
 * crcOk.
 */
package com.cymedex.smartlife.service;

import com.cymedex.smartlife.ble.Protocol;

/** An L2 joined from one or more notifications; posted on the EventBus once complete. */
public class L2 {

    public byte[] data;

    public boolean complete = false;

    /** Whether the joined bytes match the CRC of their L1. */
    public boolean crcOk = false;

    public static L2 parse(byte[] data) {
        L2 l2 = new L2();
        l2.data = data.clone();
        return l2;
    }

    public void append(byte[] data) {
        this.data = ByteUtils.concat(this.data, data);
    }

    public int getLength() {
        return data.length;
    }

    public void crc(int expected) {
        crcOk = Protocol.crc16(data) == expected;
    }
}
