package com.lge.lib.lgcast.func;

public class AdaptationField {
    public int timestamp = 0;

    public int discontinuity = 0;
    public int length = 0;
    public long pcr = 0;

    public int payloadStart = 0;
    public int payloadSize = 0;

    /**
     * Offsets count from the start of a 188-byte packet. For any control value other than 1, the
     * fields stay 0 and the payload starts at offset.
     */
    public AdaptationField(int adaptationFieldControl, final byte[] chunk, int offset) {
        if(chunk == null) throw new IllegalArgumentException();

        int b0, b1, b2, b3;

        if(adaptationFieldControl == 1){
            // timestamp
            b0 = (int) (chunk[offset + 0] & 0xFF);
            b1 = (int) (chunk[offset + 1] & 0xFF);
            b2 = (int) (chunk[offset + 2] & 0xFF);
            // Big-endian 24-bit value: 0x01 0x02 0x03 gives 66051.
            this.timestamp = ((b0 & 0xFF) << 16) + ((b1 & 0xFF) << 8) + ((b2 & 0xFF) << 0);

            // Seven bytes from the timestamp start, including its own three.
            offset += 3 + 1 + 2 + 1;

            // discontinuity_indicator
            b1 = (int) (chunk[offset] & 0xFF);
            this.discontinuity = (int) ((b1 & 0x80) >> 7);
            offset += 1;

            // adaptation_field_length
            b0 = (int) (chunk[offset] & 0xFF);
            this.length = b0;
            offset += 1;

            // PCR bytes are only parsed when bit 7 of the flags byte is set.
            if(this.discontinuity == 1){
                // PCR bytes are read without moving the payload offset
                int pcrOffset = offset;

                //[33bit]	program_clock_reference_base
                b1 = (int) (chunk[pcrOffset] & 0xFF);
                int pcr1 = (b1 & 0x0e) >> 1;
                pcrOffset += 1;

                b2 = (int) (chunk[pcrOffset] & 0xFF);
                int pcr2 = (b2 & 0xff) >> 0;
                pcrOffset += 1;

                b3 = (int) (chunk[pcrOffset] & 0xFF);
                int pcr3 = (b3 & 0xfe) >> 1;
                pcrOffset += 1;

                b2 = (int) (chunk[pcrOffset] & 0xFF);
                int pcr4 = (b2 & 0xff) >> 0;
                pcrOffset += 1;

                b3 = (int) (chunk[pcrOffset] & 0xFF);
                int pcr5 = ( (b3 & 0xfe) >> 1);

                this.pcr = ((long) pcr1 << 30) | (pcr2 << 22) | (pcr3 << 15) | (pcr4 << 7) | pcr5;
            }

            // Skips adaptation_field_length bytes after the length byte, whether or not PCR was
            // read.
            offset += b0;
        }

        this.payloadStart = offset;
        // For example, a payload at offset 12 leaves 176 bytes.
        this.payloadSize = 188 - offset;
    }

    public void release(){

    }
}
