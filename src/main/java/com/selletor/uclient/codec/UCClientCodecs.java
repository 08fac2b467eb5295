/*
 * Holds one static table of three codec entries (PCMU, PCMA and G729, in that order), built at
 * class load from CodecImpl objects. Lookups by payload number or name return the shared Codec
 * from the table. A G729 switch swaps in a separate deactivated G729 instance. init readies every
 * codec once, and changeCodec closes the current codec and hands back the looked-up one.
 */
package com.selletor.uclient.codec;

import com.selletor.uclient.util.CMyLogger;

public class UCClientCodecs {
	public static class UCClientCodec {
		public Codec codec;
		public int number;
		public String name;

		public UCClientCodec(Codec codec, int number, String name) {
			this.codec = codec;
			this.number = number;
			this.name = name;
		}
	}

	/**
	 * Starts true; while false, lookups of payload 18 or name "G729" return mG729WithoutNoLicense
	 * instead of the table entry.
	 */
	private static boolean isG729Activated = true;
	private static Object mMutex;
	// payload type 18: G729
	private static Codec mG729WithoutNoLicense = new CodecImpl(18);
	// payload types 0: PCMU, 8: PCMA, 18: G729
	private static final Codec[] supportedCodecs = { new CodecImpl(CodecImpl.PT_PCMU),
			new CodecImpl(CodecImpl.PT_PCMA), new CodecImpl(CodecImpl.PT_G729) };
	private static UCClientCodec[] codecs = new UCClientCodec[supportedCodecs.length];

	static {
		// Number and name are copied from each codec into its entry here, so lookups compare
		// against these cached fields.
		for (int i = 0; i < codecs.length; i++) {
			codecs[i] = new UCClientCodec(supportedCodecs[i],
					supportedCodecs[i].number(), supportedCodecs[i].name());
		}
	}

	/**
	 * Synchronized like the lookups, so a switch never lands between the match and the flag test
	 * of a search.
	 */
	public static synchronized void activateG729A(boolean activate) {
		System.out.println("UCClientCodecs : activateG729A:" + activate);
		isG729Activated = activate;
	}

	public static synchronized Codec getCodecbyNumber(int number) {
		Codec codec = null;

		// Returns on the first match; a number not in the table is logged and gives null.
		for (int i = 0; i < codecs.length; i++) {
			if (codecs[i].number == number) {
				if (number == 18 && !isG729Activated) {
					codec = mG729WithoutNoLicense;
				} else {
					codec = codecs[i].codec;
				}
				return codec;
			}
		}
		CMyLogger.writeError("UCClientCodecs: Unknown Codec Payload Type("
				+ number + ")" + System.getProperty("line.separator"));
		return null;
	}

	public static synchronized Codec getCodecbyName(String name) {
		Codec codec = null;

		for (int i = 0; i < codecs.length; i++) {
			// A null name matches only an entry whose own name is null, since equals is reached
			// only for non-null names.
			if (codecs[i].name == name || (name != null && name.equals(codecs[i].name))) {
				if ("G729".equals(name) && !isG729Activated) {
					codec = mG729WithoutNoLicense;
				} else {
					codec = codecs[i].codec;
				}
				return codec;
			}
		}
		CMyLogger.writeError("UCClientCodecs: Unknown Codec Name(" + name + ")"
				+ System.getProperty("line.separator"));
		return null;
	}

	public static void init() {
		for (int i = 0; i < codecs.length; i++) {
			codecs[i].codec.init();
		}
		// The replacement G729 instance is deactivated before its init, while the table codecs
		// keep their default state.
		mG729WithoutNoLicense.activateCodec(false);
		mG729WithoutNoLicense.init();
	}

	/*
	 * Change Codec
	 */
	public static Codec changeCodec(Codec currentCodec, int n) {
		Codec nextCodec = null;
		// Looks the codec up twice; when n is negative or unknown, currentCodec is left open and
		// null is returned.
		if (n >= 0 && UCClientCodecs.getCodecbyNumber(n) != null) {
			// close current codec
			currentCodec.close();
			// get new codec
			nextCodec = UCClientCodecs.getCodecbyNumber(n);
		} else {
			CMyLogger.writeError("UCClientCodecs: Failed to change Codec which Payload Type("
					+ n + ")" + System.getProperty("line.separator"));
		}
		return nextCodec;
	}
}
