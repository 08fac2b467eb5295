/*
 * Callback through which the audio launcher reports an RTP session timeout.
 */
package com.selletor.uclient.media;

public interface UCClientAudioLauncherListener {
	void onRtpSessionTimeout();
}
