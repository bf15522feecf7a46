/*
 * Checks the packet helpers without a device: an L1 built and parsed back, acks told apart from
 * data headers, and an L2 joined from pieces checked against its CRC.
 */
package com.cymedex.smartlife.service;

import com.cymedex.smartlife.App;
import com.cymedex.smartlife.ble.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The packet rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    @Test
    public void l1CarriesLengthCrcSequenceAndTheAckFlag() {
        // Both bytes are non-zero, so a swapped or lost byte would show.
        App.sequenceId = 0xBEEF;
        byte[] l2 = "123456789".getBytes();
        byte[] packet = Protocol.mergeL1L2(Protocol.createL1(l2), l2);
        L1 l1 = L1.parse(packet);
        assertEquals(9, l1.loadLength);
        // 0x29B1 is the well-known CRC-16/CCITT-FALSE result for the ASCII digits 1 to 9.
        assertEquals(0x29B1, l1.crc);
        assertEquals(0xBEEF, ByteUtils.toInt(l1.seq[0], l1.seq[1]));
        assertFalse(l1.isAck);
        assertFalse(ByteUtils.isAck(packet));
        byte[] ack = Protocol.ack(l1.seq);
        assertTrue(L1.parse(ack).isAck);
        assertTrue(ByteUtils.isAck(ack));
        // A header with an empty L2 has flags 0, so it is no ack despite its eight bytes.
        assertFalse(ByteUtils.isAck(Protocol.createL1(new byte[0])));
    }

    @Test
    public void l2JoinedFromPiecesChecksItsCrc() {
        L2 l2 = L2.parse(new byte[]{5, 1});
        l2.append(new byte[]{2});
        l2.crc(Protocol.crc16(new byte[]{5, 1, 2}));
        assertTrue(l2.crcOk);
        l2.crc(Protocol.crc16(new byte[]{5, 1, 3}));
        assertFalse(l2.crcOk);
    }
}
