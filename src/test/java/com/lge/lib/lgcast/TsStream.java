/*
 * Builds the byte stream that a test gives the encoder shadow. The constructor writes the PAT and
 * PMT, each unit() call adds one PES unit split into packets, and toByteArray() returns everything
 * written so far. Because unit() returns this, calls chain, and their order is the order of access
 * units in the stream. pts() and nal() are also used by the tests to build bytes directly.
 */
package com.lge.lib.lgcast;

import java.io.ByteArrayOutputStream;

/**
 * Packs a transport stream as the device's encoder sends it: a PAT, a PMT with one H.264 stream
 * and no program info, then one PES unit with a PTS for each access unit.
 */
final class TsStream {
    static final int PMT_PID = 0x1000;
    static final int VIDEO_PID = 0x100;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    TsStream() {
        // pointer_field, then the section; the CRC is not checked and left 0.
        packets(0, new byte[] {0, 0x00, (byte) 0xB0, 13, 0, 1, (byte) 0xC1, 0, 0, 0, 1,
                (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID, 0, 0, 0, 0});
        // The PCR PID and the single 0x1B entry both point at 0x100, and program_info_length is 0.
        packets(PMT_PID, new byte[] {0, 0x02, (byte) 0xB0, 18, 0, 1, (byte) 0xC1, 0, 0,
                (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0, 0x1B,
                (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0, 0, 0, 0, 0});
    }

    /** One PES unit holding the access unit es, with its PTS. */
    TsStream unit(long pts, byte[] es) {
        // 14 is the 9-byte PES header plus the 5 PTS bytes. The PES length is left 0, so the
        // unit's size is not given in its header.
        byte[] pes = new byte[14 + es.length];
        System.arraycopy(new byte[] {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5}, 0, pes, 0, 9);
        System.arraycopy(pts(pts), 0, pes, 9, 5);
        System.arraycopy(es, 0, pes, 14, es.length);
        packets(VIDEO_PID, pes);
        return this;
    }

    byte[] toByteArray() {
        return out.toByteArray();
    }

    /** The five PTS bytes of a PES header with the PTS flag alone. */
    static byte[] pts(long pts) {
        // Splits the 33-bit PTS into 3, 15 and 15 bits, each group ending in a marker bit of 1.
        // For example, 3000 gives 21 00 01 17 71: (3000 >> 7) & 0xFF is 0x17, and (6000 | 1) &
        // 0xFF is 0x71.
        return new byte[] {(byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22),
                (byte) ((pts >> 14) | 1), (byte) (pts >> 7), (byte) ((pts << 1) | 1)};
    }

    /** An access unit: a 4-byte start code, the NAL header byte, then size bytes counting up. */
    static byte[] nal(int header, int size) {
        // es[0] to es[2] stay 0, so with es[3] = 1 the unit starts with 00 00 00 01.
        byte[] es = new byte[5 + size];
        es[3] = 1;
        es[4] = (byte) header;
        for (int i = 0; i < size; i++) es[5 + i] = (byte) i;
        return es;
    }

    /** Splits payload into packets, the first with PUSI set; a short one is filled by stuffing. */
    private void packets(int pid, byte[] payload) {
        // For example, nal(IDR, 500) is 505 bytes and its PES is 519, which splits into chunks of
        // 184, 184 and 151; the last chunk gets 33 bytes of stuffing.
        for (int start = 0; start < payload.length; start += 184) {
            int len = Math.min(184, payload.length - start);
            int stuffing = 184 - len;
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            // Only the first chunk sets the unit-start bit 0x40, so a reader knows where a PES
            // header begins. The continuity counter is left 0 in every packet.
            packet[1] = (byte) ((start == 0 ? 0x40 : 0) | pid >> 8);
            packet[2] = (byte) pid;
            packet[3] = (byte) (stuffing > 0 ? 0x30 : 0x10);
            if (stuffing > 0) {
                // The length byte does not count itself, hence stuffing - 1. Byte 5, the flags,
                // stays 0, and 0xFF fills bytes 6 onward. For example, stuffing 33 puts the
                // payload at 37, and 37 + 151 = 188. With stuffing 1 the length is 0 and the loop
                // writes nothing.
                packet[4] = (byte) (stuffing - 1);
                for (int i = 6; i < 4 + stuffing; i++) packet[i] = (byte) 0xFF;
            }
            System.arraycopy(payload, start, packet, 4 + stuffing, len);
            out.write(packet, 0, 188);
        }
    }
}
