package com.ixmelix.camera.audio;

import java.nio.ByteBuffer;

/**
 * IMA ADPCM for the camera's audio: each 16-bit sample is coded as a 4-bit step, two to a byte,
 * the first sample of a byte in its high nibble. The coder's state, the predicted sample (valprev)
 * and the step index, carries over from one frame to the next and is handed back by each call.
 */
public class Adpcm {
	private static final int[] indexTable = {
		-1, -1, -1, -1, 2, 4, 6, 8,
		-1, -1, -1, -1, 2, 4, 6, 8
	};

	private static final int[] stepsizeTable = {
		7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
		19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
		50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
		130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
		337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
		876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
		2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
		5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
		15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
	};

	/**
	 * Decodes len bytes of in into 4 * len bytes of out, 16-bit little-endian samples; returns the
	 * new {valprev, index}.
	 */
	public static int[] adpcm_decode(byte[] in, byte[] out, int len, int valprev, int index) {
		// On entry index must be 0 to 88.
		int step = stepsizeTable[index];
		int o = 0;
		for (int i = 0; i < len * 2; i++) {
			// An even i takes the high nibble: byte 0x3A gives 3, then 10.
			int delta = ((i & 1) == 0) ? (in[i >> 1] >> 4) & 0x0f : in[i >> 1] & 0x0f;

			// The new index only takes effect through step after this sample; this sample still
			// uses the old step, just as the encoder does.
			index = clampIndex(index + indexTable[delta]);

			// Step 16 with delta 7 gives 2 + 16 + 8 + 4 = 30.
			int vpdiff = step >> 3;
			if ((delta & 4) != 0) vpdiff += step;
			if ((delta & 2) != 0) vpdiff += step >> 1;
			if ((delta & 1) != 0) vpdiff += step >> 2;
			valprev = clampSample(((delta & 8) != 0) ? valprev - vpdiff : valprev + vpdiff);

			step = stepsizeTable[index];
			// Low byte first, for little-endian output.
			out[o++] = (byte) valprev;
			out[o++] = (byte) (valprev >> 8);
		}
		return new int[] { valprev, index };
	}

	/**
	 * Encodes lenBytes bytes of 16-bit little-endian samples, read from the start of pcm, into
	 * lenBytes / 4 bytes of out; returns the new {valprev, index}.
	 */
	public static int[] adpcm_encode(ByteBuffer pcm, int lenBytes, byte[] out, int valprev, int index) {
		int step = stepsizeTable[index];
		for (int i = 0; i < lenBytes / 2; i++) {
			// The index is absolute, so the buffer's position is ignored. The short cast restores
			// the sign.
			int val = (short) ((pcm.get(2 * i) & 0xff) | (pcm.get(2 * i + 1) << 8));

			int diff = val - valprev;
			// Bit 3 of the code is the sign.
			int sign = (diff < 0) ? 8 : 0;
			if (sign != 0) diff = -diff;

			int delta = 0;
			int vpdiff = step >> 3;
			if (diff >= step) {
				delta = 4;
				diff -= step;
				vpdiff += step;
			}
			if (diff >= step >> 1) {
				delta |= 2;
				diff -= step >> 1;
				vpdiff += step >> 1;
			}
			if (diff >= step >> 2) {
				delta |= 1;
				vpdiff += step >> 2;
			}
			// The predictor follows what the decoder will rebuild (vpdiff), not the input sample,
			// so both sides stay in step.
			valprev = clampSample((sign != 0) ? valprev - vpdiff : valprev + vpdiff);
			delta |= sign;

			index = clampIndex(index + indexTable[delta]);
			step = stepsizeTable[index];

			if ((i & 1) == 0) {
				// An even sample sets the high nibble and clears the low one, which the odd sample
				// then fills. With an odd sample count the last low nibble stays 0.
				out[i >> 1] = (byte) (delta << 4);
			} else {
				out[i >> 1] |= (byte) delta;
			}
		}
		return new int[] { valprev, index };
	}

	private static int clampIndex(int index) {
		// 88 is the last index of stepsizeTable, which has 89 entries.
		return (index < 0) ? 0 : (index > 88) ? 88 : index;
	}

	private static int clampSample(int sample) {
		return (sample > 32767) ? 32767 : (sample < -32768) ? -32768 : sample;
	}
}
