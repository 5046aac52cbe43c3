/*
 * Reads the first program's 13-bit PID from a program association section whose payload begins at
 * offset, stepping over fixed-size header fields.
 */
package com.lge.lib.lgcast.func;

public class PidHeader {
    public int pid = 0;

    public PidHeader(int payloadUnitStartIndicator, final byte[] chunk, int offset) {
        if(chunk == null) throw new IllegalArgumentException();

        // pointer_field
        offset += (payloadUnitStartIndicator > 0) ? 1 : 0;

        // table_id
        offset += 1;

        // section_length
        offset += 2;

        // transport_stream_id
        offset += 2;

        // version_number, current_next_indicator
        offset += 1;

        // section_number
        offset += 1;

        // last_section_number
        offset += 1;

        // program_number
        offset += 2;

        int b0, b1;
        b0 = chunk[offset ++] & 0xFF;
        b1 = chunk[offset ++] & 0xFF;
        // With pointer_field the PID bytes sit at offset+11 and offset+12; e.g. 0xE1 0x00 give
        // (0x01 << 8) | 0x00 = 256, with the top three bits masked off.
        pid = ( (b0 & 0x1F) << 8 ) | ( (b1 & 0xFF) << 0 );
    }

    public void release(){

    }
}
