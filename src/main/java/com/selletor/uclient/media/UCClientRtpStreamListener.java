/*
 * Callback through which RTP stream objects report a session fault.
 */
package com.selletor.uclient.media;

public interface UCClientRtpStreamListener {
	void onSessionFault();
}
