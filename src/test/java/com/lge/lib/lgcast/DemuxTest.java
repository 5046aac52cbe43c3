/*
 * Checks the transport stream parsers against hand-built 188-byte packets. TsPacketHeader must
 * report the unit-start flag, scrambling bits, PID and where the payload begins. AdaptationField
 * must read a PES header and its PTS, and PidHeader and PidHeaderAlt must take a PID out of a PAT
 * or PMT section. Every expected value is worked out by hand from the bytes given to packet().
 */
package com.lge.lib.lgcast;

import static org.junit.Assert.assertEquals;

import com.lge.lib.lgcast.func.AdaptationField;
import com.lge.lib.lgcast.func.PidHeader;
import com.lge.lib.lgcast.func.PidHeaderAlt;
import com.lge.lib.lgcast.func.TsPacketHeader;

import org.junit.Test;

public class DemuxTest {

    /** A 188-byte packet that starts with head, the rest 0. */
    private static byte[] packet(int... head) {
        byte[] packet = new byte[188];
        for (int i = 0; i < head.length; i++) packet[i] = (byte) head[i];
        return packet;
    }

    @Test
    public void packetHeaderWithAndWithoutAdaptationField() {
        // 0x41 sets the unit-start bit 0x40, and the PID is (0x41 & 0x1F) << 8 | 0x00 = 0x100.
        // Control 0x10 means payload only, so the payload starts at 4 and runs for 184 bytes.
        TsPacketHeader plain = new TsPacketHeader(packet(0x47, 0x41, 0x00, 0x10));
        assertEquals(1, plain.payloadUnitStart);
        assertEquals(0, plain.scramblingControl);
        assertEquals(0x100, plain.pid);
        assertEquals(4, plain.offset);
        assertEquals(184, plain.payloadSize);

        // Control 0x30 means an adaptation field comes before the payload; its length byte 7 gives
        // offset 4 + 1 + 7 = 12 and a payload of 188 - 12 = 176.
        TsPacketHeader adapted = new TsPacketHeader(packet(0x47, 0x1F, 0xFF, 0x30, 7));
        assertEquals(0, adapted.payloadUnitStart);
        assertEquals(0x1FFF, adapted.pid);
        assertEquals(12, adapted.offset);
        assertEquals(176, adapted.payloadSize);
        assertEquals(0, adapted.scramblingControl);

        // The top bits of 0xD0 give scrambling 3, and its low bits 01 mean payload only, so the 7
        // counts as payload and the offset stays 4.
        TsPacketHeader scrambled = new TsPacketHeader(packet(0x47, 0x01, 0x00, 0xD0, 7));
        assertEquals(3, scrambled.scramblingControl);
        assertEquals(4, scrambled.offset);
    }

    @Test
    public void adaptationFieldReadsThePesHeader() {
        // PTS with bits 32 and 31 set.
        long pts = 0x1C3456789L;
        // From offset 4 come the prefix 00 00 01, stream id 0xE0, a zero length, 0x80, the
        // PTS-only flag 0x80 and a header length of 5. The PTS fills bytes 13 to 17, so the
        // payload starts at 18 and holds 170 bytes.
        byte[] withPts = packet(0x47, 0x41, 0x00, 0x10, 0, 0, 1, 0xE0, 0, 0, 0x80, 0x80, 5);
        System.arraycopy(TsStream.pts(pts), 0, withPts, 13, 5);
        AdaptationField field = new AdaptationField(1, withPts, 4);
        assertEquals(1, field.startCodePrefix);
        assertEquals(pts, field.pts);
        assertEquals(18, field.payloadStart);
        assertEquals(170, field.payloadSize);

        // With no flags and a header length of 0, the payload follows the 9-byte header directly,
        // at 4 + 9 = 13.
        byte[] withoutPts = packet(0x47, 0x41, 0x00, 0x10, 0, 0, 1, 0xE0, 0, 0, 0x80, 0x00, 0);
        field = new AdaptationField(1, withoutPts, 4);
        assertEquals(1, field.startCodePrefix);
        assertEquals(0, field.pts);
        assertEquals(13, field.payloadStart);

        // A continuation packet's payload is all data, from the offset on.
        field = new AdaptationField(0, withPts, 12);
        assertEquals(0, field.startCodePrefix);
        assertEquals(12, field.payloadStart);
        assertEquals(176, field.payloadSize);
    }

    @Test
    public void pidHeadersSkipThePointerFieldOnlyAtAUnitStart() {
        // The PAT's one program entry is 0, 1, 0xF0, 0x00, so the PMT PID is (0xF0 & 0x1F) << 8 =
        // 0x1000.
        int[] pat = {0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0x00};
        // The PCR PID 0xE1 0x00 is 0x100, while the H.264 entry 0x1B ends with 0xE1 0x23, giving
        // 0x123. The expected value therefore shows that PidHeaderAlt reads the elementary PID and
        // not the PCR PID.
        int[] pmt = {0x02, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0, 0x1B, 0xE1, 0x23};
        for (int start = 0; start <= 1; start++) {
            byte[] patPacket = packet(), pmtPacket = packet();
            // When start is 1, the section moves one byte later, so byte 4 becomes a zero
            // pointer_field that the parser must skip; when start is 0, no such byte exists.
            for (int i = 0; i < pat.length; i++) patPacket[4 + start + i] = (byte) pat[i];
            for (int i = 0; i < pmt.length; i++) pmtPacket[4 + start + i] = (byte) pmt[i];

            assertEquals(0x1000, new PidHeader(start, patPacket, 4).pid);
            assertEquals(0x123, new PidHeaderAlt(start, pmtPacket, 4).pid);
        }
    }
}
