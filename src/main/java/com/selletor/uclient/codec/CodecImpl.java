package com.selletor.uclient.codec;

import com.selletor.uclient.util.CMyLogger;

/**
 * The payload types of UCClientCodecs: 0 PCMU (G.711 mu-law), 8 PCMA (G.711 A-law) and 18 G.729A.
 *
 * G.711 needs no state: it is valid from construction and init()/close() do nothing.
 *
 * G.729A goes through a G729AInterface: G729AImpl while activated (the default), G729A_withoutLicense
 * after activateCodec(false). init() builds it once; when that fails (the native library is
 * missing, which raises UnsatisfiedLinkError or NoClassDefFoundError) the error is caught and the
 * codec stays invalid. An invalid or unlicensed G.729 encodes 0 bytes and decodes -1.
 * close() keeps the G.729 state, because other streams may still be using this shared instance.
 */
public class CodecImpl implements Codec {

	public static final int PT_PCMU = 0;
	public static final int PT_PCMA = 8;
	public static final int PT_G729 = 18;

	private static final int RTP_HEADER_LENGTH = 12;
	private static final int SAMPLE_RATE = 8000;
	private static final int BIT_RATE = 64;

	private final int payloadType;
	private final String name;

	// G.729 state, guarded by g729Lock. g729 is read without the lock by encode/decode.
	private final Object g729Lock = new Object();
	/**
	 * Separate locks let one stream encode while another decodes, yet no two callers ever run the
	 * same direction of the shared coder at once.
	 */
	private final Object g729EncLock = new Object();
	private final Object g729DecLock = new Object();
	private boolean g729Activated = true;
	private boolean g729InitTried = false;
	/**
	 * Volatile so encode and decode, which take no g729Lock, see the coder that init publishes and
	 * the null that activateCodec sets.
	 */
	private volatile G729AInterface g729 = null;
	private volatile boolean g729Valid = false;

	// G.711 decoding tables, index = code byte & 0xFF
	private static final short[] ULAW_TO_LINEAR = new short[256];
	private static final short[] ALAW_TO_LINEAR = new short[256];

	static {
		// Built once at class load; decode indexes them with the unsigned code byte, 0..255.
		for (int i = 0; i < 256; i++) {
			ULAW_TO_LINEAR[i] = ulawDecode(i);
			ALAW_TO_LINEAR[i] = alawDecode(i);
		}
	}

	/**
	 * @throws IllegalArgumentException for a payload type other than 0, 8 or 18
	 */
	public CodecImpl(int payloadType) {
		this.payloadType = payloadType;
		switch (payloadType) {
		case PT_PCMU:
			name = "PCMU";
			break;
		case PT_PCMA:
			name = "PCMA";
			break;
		case PT_G729:
			name = "G729";
			break;
		default:
			throw new IllegalArgumentException("Unsupported payload type: " + payloadType);
		}
	}

	@Override
	public int number() {
		return payloadType;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public int samp_rate() {
		return SAMPLE_RATE;
	}

	@Override
	public int bit_rate() {
		return BIT_RATE;
	}

	/**
	 * G.729: builds the coder chosen by activateCodec on the first call after construction or
	 * after a change of activation; later calls do nothing. Never throws.
	 */
	@Override
	public void init() {
		if (payloadType != PT_G729) {
			return;
		}
		synchronized (g729Lock) {
			if (g729InitTried) {
				return;
			}
			// Set before the attempt, so a failed load is not retried on every init; only a change
			// in activateCodec allows another try.
			g729InitTried = true;
			G729AInterface impl;
			// Throwable, not Exception: UnsatisfiedLinkError and NoClassDefFoundError are Errors
			// and would otherwise escape init.
			try {
				impl = g729Activated ? new G729AImpl() : new G729A_withoutLicense();
				impl.init();
			} catch (Throwable t) {
				g729 = null;
				g729Valid = false;
				String msg = "CodecImpl: G.729 is not available (" + t + ")";
				System.out.println(msg);
				CMyLogger.writeError(msg + System.getProperty("line.separator"));
				return;
			}
			g729 = impl;
			// The unlicensed coder is installed, so encode and decode still reach it, but isValid
			// stays false and the sender skips its frames.
			g729Valid = g729Activated;
		}
	}

	/**
	 * Nothing to release. G.729 keeps its coder, since the instance is shared.
	 */
	@Override
	public void close() {
	}

	@Override
	public boolean isValid() {
		if (payloadType == PT_G729) {
			return g729Valid;
		}
		return true;
	}

	/**
	 * G.729 only (ignored for G.711). A change drops the current coder; the next init() builds
	 * the other one, and until then the codec is invalid.
	 */
	@Override
	public void activateCodec(boolean activate) {
		if (payloadType != PT_G729) {
			return;
		}
		synchronized (g729Lock) {
			if (g729Activated == activate) {
				return;
			}
			g729Activated = activate;
			// Cleared at once, so encode and decode return 0 and -1 until init builds the new
			// coder.
			g729 = null;
			g729Valid = false;
			g729InitTried = false;
		}
	}

	@Override
	public int encode(short[] lin, int offset, byte[] packet, int samples) {
		if (payloadType == PT_G729) {
			// Read once into a local so a concurrent activateCodec cannot null it between the
			// check and the call.
			G729AInterface impl = g729;
			if (impl == null || samples <= 0) {
				return 0;
			}
			int len;
			synchronized (g729EncLock) {
				len = impl.encode(lin, offset, packet, samples);
			}
			// The interface promises a length that is never negative.
			return (len < 0) ? 0 : len;
		}

		// One payload byte per sample, bounded by the samples asked for, those left in lin after
		// offset, and the room after the header: 160 samples into a 172-byte packet give 160
		// bytes, into a 100-byte packet 88.
		int n = Math.min(samples, Math.min(lin.length - offset, packet.length - RTP_HEADER_LENGTH));
		if (n <= 0) {
			return 0;
		}
		if (payloadType == PT_PCMU) {
			for (int i = 0; i < n; i++) {
				packet[RTP_HEADER_LENGTH + i] = ulawEncode(lin[offset + i]);
			}
		} else {
			for (int i = 0; i < n; i++) {
				packet[RTP_HEADER_LENGTH + i] = alawEncode(lin[offset + i]);
			}
		}
		return n;
	}

	@Override
	public int decode(byte[] packet, short[] lin, int payloadBytes) {
		// Never reads past the array, whatever payloadBytes claims.
		int n = Math.min(payloadBytes, packet.length - RTP_HEADER_LENGTH);
		if (payloadType == PT_G729) {
			G729AInterface impl = g729;
			if (impl == null) {
				return -1;
			}
			// A missing coder gives -1, while an empty payload with a coder gives 0; both mean no
			// audio to the caller.
			if (n <= 0) {
				return 0;
			}
			int len;
			synchronized (g729DecLock) {
				len = impl.decode(packet, lin, n);
			}
			return (len < 0) ? -1 : len;
		}

		// G.711 yields one sample per byte, so lin bounds the count as well.
		n = Math.min(n, lin.length);
		if (n <= 0) {
			return 0;
		}
		short[] table = (payloadType == PT_PCMU) ? ULAW_TO_LINEAR : ALAW_TO_LINEAR;
		for (int i = 0; i < n; i++) {
			lin[i] = table[packet[RTP_HEADER_LENGTH + i] & 0xFF];
		}
		return n;
	}

	//--- ITU-T G.711 -------------------------
	// Negative 16-bit samples are folded by one's complement, as in the ITU-T G.191 reference
	// coder, so 0 and -1 both land on the smallest magnitude. Code bytes are sent inverted
	// (mu-law) or with the even bits inverted (A-law).

	/** 16-bit linear to mu-law: 0 -> FF, -1 -> 7F, 32767 -> 80, -32768 -> 00. */
	static byte ulawEncode(short sample) {
		// Worked example for 0: magnitude 0 + 33 = 33, segment 1, mantissa (33 >> 1) & 0x0F = 0,
		// code 0x70 | 0x0F = 0x7F, plus the sign bit gives 0xFF.
		int pcm = sample;
		// 14-bit magnitude plus the bias of 33
		int mag = ((pcm < 0) ? ((~pcm) >> 2) : (pcm >> 2)) + 33;
		// 32767 gives 8191 + 33 = 8224, clipped to 8191; that lands in segment 8 with the top
		// mantissa, code 0x00 | 0x80 = 0x80.
		if (mag > 0x1FFF) {
			mag = 0x1FFF;
		}
		// segment 1..8: position of the highest set bit above bit 5
		int seg = 1;
		// mag >> 6 is 0 for magnitudes below 64, which stay in segment 1; each further bit moves
		// up one segment, up to 8 at 0x1FFF.
		for (int t = mag >> 6; t != 0; t >>= 1) {
			seg++;
		}
		// Segment and mantissa are both stored inverted (8 - seg and 0x0F - mantissa), which
		// together with the sign bit gives the inverted code byte on the wire.
		int code = ((8 - seg) << 4) | (0x0F - ((mag >> seg) & 0x0F));
		if (pcm >= 0) {
			code |= 0x80;
		}
		return (byte) code;
	}

	/** mu-law to 16-bit linear (range -32124..32124). */
	static short ulawDecode(int code) {
		int inv = ~code & 0xFF;
		int exponent = (inv >> 4) & 0x07;
		int mantissa = inv & 0x0F;
		// Worked example: 0x80 inverts to 0x7F, exponent 7, mantissa 15, step 1024; 16384 + 15360
		// + 512 - 132 = 32124. 0xFF gives 128 + 4 - 132 = 0.
		int step = 4 << (exponent + 1);
		int mag = (0x80 << exponent) + step * mantissa + step / 2 - 4 * 33;
		return (short) (((code & 0x80) != 0) ? mag : -mag);
	}

	/** 16-bit linear to A-law: 0 -> D5, -1 -> 55, 32767 -> AA, -32768 -> 2A. */
	static byte alawEncode(short sample) {
		int pcm = sample;
		// 12-bit magnitude
		int ix = (pcm < 0) ? ((~pcm) >> 4) : (pcm >> 4);
		// Values 0..15 go out as they are in segment 0; larger ones are shifted down until they
		// fit 16..31, counting the shifts as the exponent.
		if (ix > 15) {
			int exponent = 1;
			while (ix > 16 + 15) {
				ix >>= 1;
				exponent++;
			}
			// Subtracting 16 drops the leading bit every segment above 0 implies; 32767 gives
			// 2047, shifted six times to 31, and then 15 + 0x70 = 0x7F.
			ix = (ix - 16) + (exponent << 4);
		}
		if (pcm >= 0) {
			ix |= 0x80;
		}
		// The even bits are inverted on the wire: 0xFF ^ 0x55 = 0xAA.
		return (byte) (ix ^ 0x55);
	}

	/** A-law to 16-bit linear (range -32256..32256). */
	static short alawDecode(int code) {
		int ix = (code ^ 0x55) & 0xFF;
		int exponent = (ix >> 4) & 0x07;
		int mantissa = ix & 0x0F;
		if (exponent > 0) {
			// Segments above 0 restore the implied leading bit removed by the encoder.
			mantissa += 16;
		}
		// Adding 8 decodes to the middle of the step: 0xD5 gives 8, and 0xAA gives (31 << 4) + 8 =
		// 504, shifted by 6 to 32256.
		int mag = (mantissa << 4) + 0x08;
		if (exponent > 1) {
			mag <<= (exponent - 1);
		}
		return (short) (((ix & 0x80) != 0) ? mag : -mag);
	}
}
