/*
 * Callback taking a sound kind and an audio file name.
 */
package com.selletor.uclient.media;

public interface UCClientSoundManagerListener {
	void onPBEODEvent(int sound_kind, String audio_file);
}
