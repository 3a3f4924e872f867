/*
 * Converts between 16-bit samples and 8-bit μ-law codes through two lookup tables filled once by a
 * static block, so encode and decode only index a table for each sample.
 */
package com.ixmelix.camera.audio;

public class ULawCodec  {
    // Lookup tables for μ-law conversion: 8-bit code to 16-bit sample,
	// and 13-bit sample to 8-bit code.
	private static short[] table8to16 = new short[256];
	private static byte[]  table13to8 = new byte[8192];

    /* Static table initialization */
    static {
        int seg_end0 = 0;
        for (int seg = 1; seg <= 128; seg<<=1, seg_end0+=16) {
            for (int i = 0, ux = (seg<<4)-16; i<16; i++, ux+=seg) {
                int v = i+seg_end0 ^ 0x7f;
                byte s8 = (byte)v;
                byte s8bis =(byte)(v+128);
                for (int sx=ux; sx<ux+seg; sx++) {
                    table13to8[sx]=s8;
                    table13to8[8192-sx-1] = s8bis;
                }
            }
        }
        int x=0;
        for (int segx = 0; segx <= 7; segx++, x+=16)
            for (int sx=0; sx<16; sx++) {
                int v = ((16 + sx)<<segx) - 16;
                v <<= 3;
                table8to16[x+sx ^ 0x7f] = (short)v;
                table8to16[(x+sx ^ 0x7f)+128] = (short)(65536-v);
            }
    }


    /**
     * Reads codes from soffset in s8 but writes s16 from index zero; each byte is masked to 0..255
     * first so negative bytes still index the table.
     */
    public int decode(short[] s16, byte[] s8, int sc, int soffset) {
        for (int i = 0, j=soffset; i<sc; i++,j++)
            s16[i] = table8to16[s8[j] & 255];
        return sc;
    }

    /**
     * Shifts out the three low bits and masks to 13 bits, so a sample of -8 maps to index 8191 in
     * the mirrored upper half of the table.
     */
    public int encode(short[] s16, int sc, byte[] s8, int soffset) {
        for (int i = 0, j=soffset; i<sc; i++,j++)
            s8[j] = table13to8[(s16[i]>>3)&0x1fff];
        return sc;
    }

    /**
     * One code byte per sample.
     */
    public int getSampleCount(int frameSize) {
      return frameSize;
    }
}
