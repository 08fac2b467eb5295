/*
 * Runs one RTP audio session. It checks the codec, opens one RTP socket, and builds a sender, a
 * receiver or both according to the direction. Two-way sessions also get an RTCP communicator and
 * the echo canceler. Every stream object is built before any thread starts, so a setup failure is
 * cleaned up by stopRtpCommunication with nothing running. Stopping halts and joins the threads,
 * closes the sockets and nulls the fields, so a new session can start. Mute, DTMF and statistics
 * calls go to whichever stream objects exist, and stream faults reach the listener as an RTP
 * timeout.
 */
package com.selletor.uclient.media;

import android.content.Context;

import com.selletor.uclient.codec.UCClientCodecs;
import com.selletor.uclient.net.RtcpSocket;
import com.selletor.uclient.net.RtpSocket;
import com.selletor.uclient.util.CMyLogger;
import com.selletor.uclient.webrtcapm.EchoCanceler;

public class UCClientAudioLauncher implements UCClientRtpStreamListener {
	private Context appContext;
	private UCClientRtpStreamSender sender;
	private UCClientRtpStreamReceiver receiver;
	/**
	 * Handed to each receiver when it is created, so it must be set before startRtpCommunication
	 * to reach that session's receiver.
	 */
	private UCClientSoundManager sm;
	private UCClientAudioLauncherListener audioListener;
	/**
	 * Shared by sender and receiver; created by setupRtpSocket and reset to null only by
	 * stopRtpCommunication.
	 */
	private RtpSocket rtp_socket = null;
	private RtcpSocket rtcp_socket;
	private RtcpCommunicator rtcp_thread;

	/**
	 * Output modes checked by setDTMFConfig, where DTMFTYPE_NONE is logged as an invalid value.
	 */
	public static final int DTMFTYPE_NONE = 0;
	public static final int DTMFTYPE_INBAND = 1;
	public static final int DTMFTYPE_RFC2833 = 2;

	/**
	 * Values returned by isRunning, derived only from which of sender and receiver exist.
	 */
	public static final int UCCLIENT_COMMUNICATION_STOPPED 			= 0x00;
	public static final int UCCLIENT_COMMUNICATION_BOTH_RUNNING 	= 0x01;
	public static final int UCCLIENT_COMMUNICATION_SENDER_RUNNING 	= 0x02;
	public static final int UCCLIENT_COMMUNICATION_RECEIVER_RUNNING = 0x03;

	public UCClientAudioLauncher(Context context, UCClientAudioLauncherListener listener) {
		appContext = context;
		audioListener = listener;
	}

	public void setSoundManager(UCClientSoundManager soundManager) {
		sm = soundManager;
	}

	/**
	 * If a socket already exists it is kept and the new port, address and traffic class are
	 * ignored; returns true and reports failure only by throwing.
	 */
	public boolean setupRtpSocket(int localPort, String remoteAddr, int remotePort, int tos) throws Exception {
		if (rtp_socket == null) {
			rtp_socket = new RtpSocket(localPort, remoteAddr, remotePort);
			rtp_socket.setTrafficClass(tos);
		}
		return true;
	}

	public boolean startRtpCommunication(int localPort, String remoteAddr, int remotePort, int tos, int direction,
			int payloadType, int frameInterval) {
		// An unknown payload type also tears down any session still running before reporting
		// failure.
		if (UCClientCodecs.getCodecbyNumber(payloadType) == null) {
			CMyLogger.writeError("UCClientAudioLauncher: Failed to start RTP/RTCP Communication. Msg=Unknown Codec Payload Type" +
					System.getProperty("line.separator"));
			stopRtpCommunication();
			return false;
		}

		// Starting over a live session stops it first, which also closes the old socket so the new
		// ports take effect.
		if (sender != null || receiver != null || rtcp_thread != null) {
			CMyLogger.writeError("UCClientAudioLauncher: Stop Previous RTP/RTCP Thread still runnning" +
					System.getProperty("line.separator"));
			stopRtpCommunication();
		}

		try {
			setupRtpSocket(localPort, remoteAddr, remotePort, tos);
			// Read once and passed to both stream objects, so sender and receiver use the same
			// echo canceler mode.
			int ecMode = UCClientAudioManager.getEchoCancelerMode();

			// direction: 0 = both, 1 = send only, -1 = receive only
			if (direction == 0
					|| direction == 1) {
				CMyLogger.writeTrace("UCClientAudioLauncher: New RTP Stream Sender to" +
						" Addr:" + remoteAddr +
						" Port:" + remotePort +
						" Payload_Type:" + payloadType +
						" Frame_Interval:" + frameInterval + "[ms]" +
						System.getProperty("line.separator"));
				// With direction 1 only this sender is built and with -1 only the receiver; any
				// other value builds neither, yet the method still returns true.
				sender = new UCClientRtpStreamSender(appContext, this, rtp_socket, payloadType, frameInterval, ecMode);
			}

			if (direction == 0
					|| direction == -1) {
				CMyLogger.writeTrace("UCClientAudioLauncher: New RTP Stream Receiver on" +
						" Port:" + localPort +
						" Payload_Type:" + payloadType +
						" Frame_Interval:" + frameInterval + "[ms]" +
						System.getProperty("line.separator"));
				receiver  = new UCClientRtpStreamReceiver(appContext, this, rtp_socket, payloadType, frameInterval, ecMode);
				receiver.setSoundManager(sm);
			}

			if (direction == 0) {
				CMyLogger.writeTrace("UCClientAudioLauncher: New RTCP Communicator to" +
						" Addr:" + remoteAddr +
						" Port:" + (remotePort+1) +
						System.getProperty("line.separator"));
				// RTCP uses the port after each RTP port, e.g. local 5004 and remote 6000 give
				// RTCP on local 5005 sending to 6001.
				rtcp_socket = new RtcpSocket(localPort+1, remoteAddr, remotePort+1);
				// Gets both stream objects, which both exist here because direction is 0.
				rtcp_thread = new RtcpCommunicator(rtcp_socket, sender, receiver, payloadType, frameInterval);
			}
			if (direction == 0) {
				CMyLogger.writeTrace("Prepare echo canceler. frame inerval: " + frameInterval + "ms." + System.getProperty("line.separator"));
				// Only a two-way session enables the echo canceler, while stopRtpCommunication
				// disables it for every session.
				EchoCanceler.enable(8000, frameInterval);
			}
		} catch (Exception ex) {
			// Any exception from socket or stream setup lands here; no thread has started yet, so
			// stopping only closes sockets and drops the built objects.
			CMyLogger.writeError("UCClientAudioLauncher: Failed to start RTP/RTCP Communication. Msg=" + ex.getMessage() +
					System.getProperty("line.separator"));
			stopRtpCommunication();
			return false;
		}

		// Threads start only after all setup succeeded: sender first, then receiver, then RTCP.
		if (sender != null) {
			CMyLogger.writeTrace("UCClientAudioLauncher: Start RTP Stream Sender" +
					System.getProperty("line.separator"));
			sender.startThread();
		}

		if (receiver != null) {
			CMyLogger.writeTrace("UCClientAudioLauncher: Start RTP Stream Receiver" +
					System.getProperty("line.separator"));
			receiver.startThread();
		}

		if (rtcp_thread != null) {
			CMyLogger.writeTrace("UCClientAudioLauncher: Start RTCP Communicator" +
					System.getProperty("line.separator"));
			rtcp_thread.startThread();
		}
		CMyLogger.writeTrace("UCClientAudioLauncher : startRtpCommunication : success" +
				System.getProperty("line.separator"));
		System.out.println("UCClientAudioLauncher : startRtpCommunication : success");
		return true;
	}

	public boolean stopRtpCommunication() {
		// Every thread is asked to halt before any join, so all three wind down together rather
		// than one after another.
		if (sender != null) {
			sender.halt();
			sender.interrupt();
		}

		if (receiver != null) {
			receiver.halt();
			receiver.interrupt();
		}

		if (rtcp_thread != null) {
			rtcp_thread.halt();
			rtcp_thread.interrupt();
		}

		try {
			//Wait to stop
			if (sender != null) {
				// Each join waits up to 10 seconds, so a full stop can block for about 30 seconds;
				// a thread still alive afterwards is only logged.
				sender.join(10000);
				if (sender.getState() != Thread.State.TERMINATED) {
					CMyLogger.writeError("UCClientAudioLauncher: RTP Sender Thread Couldn't terminated" +
							System.getProperty("line.separator"));
				}
			}
			
			if (receiver != null) {
				receiver.join(10000);
				if (receiver.getState() != Thread.State.TERMINATED) {
					CMyLogger.writeError("UCClientAudioLauncher: RTP Receiver Thread Couldn't terminated" +
							System.getProperty("line.separator"));
				}
			}

			if (rtcp_thread != null) {
				rtcp_thread.join(10000);
				if (rtcp_thread.getState() != Thread.State.TERMINATED) {
					CMyLogger.writeError("UCClientAudioLauncher: RTCP Thread Couldn't terminated" +
							System.getProperty("line.separator"));
				}
			}
		} catch (InterruptedException ex) {
		}

		// References are cleared even if a join timed out or was interrupted, so isRunning reports
		// stopped and a new session can start.
		sender = null;
		receiver = null;
		rtcp_thread = null;

		// Sockets are closed only after the joins, once the threads have had time to exit.
		if (rtp_socket != null) {
			rtp_socket.close();
			rtp_socket = null;
		}
		if (rtcp_socket != null) {
			rtcp_socket.close();
			rtcp_socket = null;
		}
		EchoCanceler.disable();
		// Returns true whatever happened while stopping.
		return true;
	}

	/**
	 * RTCP is not considered; e.g. a receive-only session returns
	 * UCCLIENT_COMMUNICATION_RECEIVER_RUNNING (3).
	 */
	public int isRunning() {
		if ((sender != null) && (receiver != null)) {
			return UCCLIENT_COMMUNICATION_BOTH_RUNNING;
		} else if (sender != null) {
			return UCCLIENT_COMMUNICATION_SENDER_RUNNING;
		} else if (receiver != null) {
			return UCCLIENT_COMMUNICATION_RECEIVER_RUNNING;
		}
		return UCCLIENT_COMMUNICATION_STOPPED;
	}

	/**
	 * These DTMF settings are static on the sender class, so they can be set before a session
	 * starts and apply to any sender.
	 */
	public void setDTMFType(int type) {
		UCClientRtpStreamSender.setDTMFType(type);
	}

	public void setDTMFPayloadType(int dtmf_pt) {
		UCClientRtpStreamSender.setDTMFPayloadType(dtmf_pt);
	}

	/**
	 * DTMFTYPE_NONE and unknown values only log an error and leave the current setting unchanged.
	 */
	public void setDTMFConfig(int mode) {
		if (mode == DTMFTYPE_RFC2833) {
			UCClientRtpStreamSender.setDTMFConfig(true);
		} else if (mode == DTMFTYPE_INBAND) {
			UCClientRtpStreamSender.setDTMFConfig(false);
		} else {
			CMyLogger.writeError("UCClientAudioLauncher: Invalid value of DTMF Output Mode." +
					" mode=" + mode +
					System.getProperty("line.separator"));
		}
	}

	/**
	 * Returns false and changes nothing when no sender exists, as in a stopped or receive-only
	 * session.
	 */
	public boolean setMute(boolean muteFlag) {
		boolean result = false;
		if (sender != null) {
			sender.setMute(muteFlag);
			result = true;
		}
		return result;
	}

	public boolean isMuteOn() {
		return (sender == null) ? false : sender.isMuteOn();
	}

	/**
	 * Returns false when no receiver exists; the flag lives on the receiver object, so it is lost
	 * when the session stops.
	 */
	public boolean setSpeechPathSurvivability(boolean survivaibityFlag) {
		boolean result = false;
		if (receiver != null) {
			receiver.speechPathSurvivability = survivaibityFlag;
			result = true;
		}
		return result;
	}

	public void stopDTMF() {
		if (sender != null) {
			sender.stopDTMF();
		}
	}

	/**
	 * Does nothing without a sender; the tone file, event and frame size are stored even when the
	 * tone is not started.
	 */
	public void startDTMF(String fileName, int pbKind, int packetTime) {
		if (sender != null) {
			sender.setDTMFToneFile(fileName);
			sender.setDTMFEvent(pbKind);
			sender.setDTMFFrameSize(packetTime);
			// 255 sets up the tone without starting it
			if (pbKind != UCClientSoundManager.RFC2833_OFF)
				sender.startDTMF();
		}
	}

	/**
	 * Returns null and logs an error unless a two-way session is running, because only that kind
	 * of session creates the RTCP communicator.
	 */
	public RtcpCommunicator.RtpStatistics getRtpStatistics() {
		RtcpCommunicator.RtpStatistics stats = null;
		if (rtcp_thread != null) {
			stats = rtcp_thread.getRtpStatistics();
		} else {
			CMyLogger.writeError("UCClientAudioLauncher: Failed to get RTP Statistics" +
					System.getProperty("line.separator"));
		}
		return stats;
	}

	@Override
	public void onSessionFault() {
		// Called by the stream objects that were given this launcher as listener, and passed on as
		// an RTP session timeout.
		audioListener.onRtpSessionTimeout();
	}
}
