package com.lge.lib.lgcast.func;

public class AdaptationField {
    public int startCodePrefix = 0;

    public int ptsFlag = 0;
    public int headerDataLength = 0;
    public long pts = 0;

    public int payloadStart = 0;
    public int payloadSize = 0;

    /**
     * Reads the PES header at offset, counted from the start of a 188-byte packet. For any
     * payloadUnitStart other than 1, the fields stay 0 and the payload starts at offset.
     */
    public AdaptationField(int payloadUnitStart, final byte[] chunk, int offset) {
        if(chunk == null) throw new IllegalArgumentException();

        int b0, b1, b2, b3;

        if(payloadUnitStart == 1){
            // packet_start_code_prefix
            b0 = chunk[offset + 0] & 0xFF;
            b1 = chunk[offset + 1] & 0xFF;
            b2 = chunk[offset + 2] & 0xFF;
            // Big-endian 24-bit value: 0x01 0x02 0x03 gives 66051.
            this.startCodePrefix = ((b0 & 0xFF) << 16) + ((b1 & 0xFF) << 8) + ((b2 & 0xFF) << 0);

            // Seven bytes from the start code, including its own three.
            offset += 3 + 1 + 2 + 1;

            // PTS_DTS_flags
            b1 = chunk[offset] & 0xFF;
            this.ptsFlag = (b1 & 0x80) >> 7;
            offset += 1;

            // PES_header_data_length
            b0 = chunk[offset] & 0xFF;
            this.headerDataLength = b0;
            offset += 1;

            // PTS bytes are only parsed when bit 7 of the flags byte is set.
            if(this.ptsFlag == 1){
                // PTS bytes are read without moving the payload offset
                int ptsOffset = offset;

                //[33bit]	PTS
                b1 = chunk[ptsOffset] & 0xFF;
                int pts1 = (b1 & 0x0e) >> 1;
                ptsOffset += 1;

                b2 = chunk[ptsOffset] & 0xFF;
                int pts2 = (b2 & 0xff) >> 0;
                ptsOffset += 1;

                b3 = chunk[ptsOffset] & 0xFF;
                int pts3 = (b3 & 0xfe) >> 1;
                ptsOffset += 1;

                b2 = chunk[ptsOffset] & 0xFF;
                int pts4 = (b2 & 0xff) >> 0;
                ptsOffset += 1;

                b3 = chunk[ptsOffset] & 0xFF;
                int pts5 = ( (b3 & 0xfe) >> 1);

                this.pts = ((long) pts1 << 30) | (pts2 << 22) | (pts3 << 15) | (pts4 << 7) | pts5;
            }

            // Skips PES_header_data_length bytes after the length byte, whether or not PTS was
            // read.
            offset += b0;
        }

        this.payloadStart = offset;
        // For example, a payload at offset 12 leaves 176 bytes.
        this.payloadSize = ScreenCapture.TS_PACKET_SIZE - offset;
    }

    public void release(){

    }
}
