/*
 * Reads the 13-bit elementary PID of the first stream entry in a program map section, at a fixed
 * position after the section header fields.
 */
package com.lge.lib.lgcast.func;

public class PidHeaderAlt {
    public int pid = 0;

    public PidHeaderAlt(int payloadUnitStartIndicator, final byte[] chunk, int offset) {
        if(chunk == null) throw new IllegalArgumentException();

        // pointer_field
        offset += (payloadUnitStartIndicator > 0) ? 1 : 0;

        // table_id
        offset += 1;

        // section_length
        offset += 2;

        // program_number
        offset += 2;

        // version_number, current_next_indicator
        offset += 1;

        // section_number
        offset += 1;

        // last_section_number
        offset += 1;

        // PCR_PID
        offset += 2;

        // program_info_length
        offset += 2;

        // stream_type
        offset += 1;

        // Without pointer_field the two PID bytes are at offset+13 and offset+14, since
        // program_info_length is only stepped over as two bytes and not used as a count.
        int b0, b1;
        b0 = chunk[offset ++] & 0xFF;
        b1 = chunk[offset ++] & 0xFF;
        pid = ( (b0 & 0x1F) << 8 ) | ( (b1 & 0xFF) << 0 );
    }

    public void release(){

    }
}
