/*
 * Decodes the 4-byte transport stream header at the start of chunk and finds where the payload
 * begins past any adaptation field.
 */
package com.lge.lib.lgcast.func;

public class TsPacketHeader {
    public int offset = 0;
    public int payloadUnitStart = 0;
    public int pid = 0;
    public int scramblingControl = 0;

    public int adaptationLength = 0;
    public int payloadSize = 0;

    public TsPacketHeader(final byte[] chunk) {
        if(chunk == null) throw new IllegalArgumentException();

        int offset = 0;

        // Skip sync byte
        offset += 1;

        // PUSI
        this.payloadUnitStart = (chunk[offset] & 0x40) >> 6;

        // PID
        int pid0 = (chunk[offset] & 0x1f) << 8;
        offset += 1;
        int pid1 = (chunk[offset] & 0xff) << 0;
        this.pid = pid0 | pid1;
        offset += 1;

        // scramblingcontrol
        this.scramblingControl = (chunk[offset] & 0xC0) >> 6;

        int adaptationFieldControl = (chunk[offset] & 0x30) >> 4;

        // Control values 2 and 3 both carry an adaptation field; only then is its length byte
        // read, otherwise adaptationLength stays 0.
        boolean hasAdaptationField = (adaptationFieldControl == 0x2) || (adaptationFieldControl == 0x3);
        offset += 1;

        if(hasAdaptationField){
            this.adaptationLength = chunk[offset] & 0xFF;
            offset += 1;
        }

        offset += this.adaptationLength;
        this.offset = offset;

        // E.g. header bytes 0x47 0x41 0x00 0x30 then length 7 give PUSI 1, PID 256, control 3 and
        // offset 4 + 1 + 7 = 12, so payloadSize is TS_PACKET_SIZE minus 12.
        this.payloadSize = ScreenCapture.TS_PACKET_SIZE - offset;
    }

    public void release(){

    }
}
