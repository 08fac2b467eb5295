/*
 * Routes a call's audio between the earpiece, speakerphone, wired headset and Bluetooth SCO
 * headset, and tracks the platform audio mode for the call, through static state shared by all
 * callers. init must run first: it fetches the AudioManager, registers the SCO-state and
 * headset-plug receivers and requests the Bluetooth headset proxy, and terminate undoes this.
 * During a call, startAudioDevice opens a session, setAudioDevice picks and applies a route, and
 * releaseAudioDevice ends the session. Bluetooth SCO is started by a retry timer, and the connect,
 * disconnect, plug and cell-phone callbacks feed back into setAudioDevice. Listener callbacks
 * report speaker and headset changes to one registered UCClientAudioEventListener.
 */
package com.selletor.uclient.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.selletor.uclient.util.CMyLogger;

import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static-only holder of the audio routing state; the only instance member, onResume, is empty.
 */
public class UCClientAudioManager {
	/**
	 * Device codes passed to setAudioDevice; DEFAULT re-derives the route from what is connected,
	 * and the two TERMINATE codes only reset the remembered device.
	 */
	public static final int UCCLIENT_AUDIO_DEFAULT = -1;
	public static final int UCCLIENT_AUDIO_EARPHONE = 0;
	public static final int UCCLIENT_AUDIO_SPEAKER = 1;
	public static final int UCCLIENT_AUDIO_BT_HEADSET = 2;
	public static final int UCCLIENT_AUDIO_TERMINATE_DEFAULT = 3;
	public static final int UCCLIENT_AUDIO_TERMINATE = 4;

	public static final int STREAM_VOICE_CALL = android.media.AudioManager.STREAM_VOICE_CALL;
	public static final int STREAM_SYSTEM = android.media.AudioManager.STREAM_SYSTEM;
	public static final int STREAM_RING = android.media.AudioManager.STREAM_RING;
	public static final int STREAM_MUSIC = android.media.AudioManager.STREAM_MUSIC;
	public static final int STREAM_ALARM = android.media.AudioManager.STREAM_ALARM;
	public static final int STREAM_NOTIFICATION = android.media.AudioManager.STREAM_NOTIFICATION;
	public static final int STREAM_BLUETOOTH = 6;
	public static final int STREAM_DTMF = android.media.AudioManager.STREAM_DTMF;

	public static final int MODE_NORMAL = android.media.AudioManager.MODE_NORMAL;
	public static final int MODE_RINGTONE = android.media.AudioManager.MODE_RINGTONE;
	public static final int MODE_IN_CALL = android.media.AudioManager.MODE_IN_CALL;
	public static final int MODE_IN_COMMUNICATION = android.media.AudioManager.MODE_IN_COMMUNICATION;

	public static final int RINGER_MODE_SILENT = android.media.AudioManager.RINGER_MODE_SILENT;
	public static final int RINGER_MODE_NORMAL = android.media.AudioManager.RINGER_MODE_NORMAL;
	public static final int RINGER_MODE_VIBRATE = android.media.AudioManager.RINGER_MODE_VIBRATE;

	/**
	 * Echo canceller modes are only stored and returned by this class; nothing here acts on them.
	 */
	public static final int ECHOCANCEL_MODE_1 = 1;
	public static final int ECHOCANCEL_MODE_2 = 2;
	public static final int ECHOCANCEL_MODE_3 = 3;
	private static AudioManager am;
	private static Context appContext = null;
	/**
	 * Mode last requested through setMode or restored by resetMode; getStreamType reads it to
	 * choose the volume stream.
	 */
	private static int audioMode = MODE_NORMAL;
	private static int echoCancelerMode = ECHOCANCEL_MODE_1;
	public static final Object audioDevLock = new Object();
	/**
	 * Time of the last volume step taken from a key press, shared by both volume-key handlers; 0
	 * after a key release so the next press acts at once.
	 */
	public static long down_time = 0;
	private static boolean isInit = false;

	private static final Object modeLock = new Object();
	private static final Object btScoCtrlLock = new Object();
	private static final Object setAudioDeviceLock = new Object();
	private static final Object startBtScoRetryTimerLock = new Object();

	/**
	 * True once setMode has saved originalMode, so only the first change after a reset records the
	 * mode to restore.
	 */
	private static boolean modeChangeFlag = false;
	/**
	 * True between startAudioDevice and releaseAudioDevice; plug, unplug and headset callbacks
	 * reroute only while it is set.
	 */
	private static boolean deviceStartFlag = false;
	/**
	 * Platform mode to restore in resetMode; set back to MODE_NORMAL after each restore.
	 */
	private static int originalMode = MODE_NORMAL;
	/**
	 * Device chosen by the last setAudioDevice call; DEFAULT routing starts from it, and
	 * getAudioDevice does not read it.
	 */
	private static int currentAudio = UCCLIENT_AUDIO_EARPHONE;

	/**
	 * Set when SCO has been requested and kept until a disconnect is reported, so it stays true
	 * after the connection is confirmed.
	 */
	private static boolean mIsStartedBluetoothSco = false;
	/**
	 * Set while an SCO start is pending; onConnectedBluetoothSco clears it, and while it is true
	 * isAudioProcessingReady returns false.
	 */
	private static boolean mIsOnStartBluetoothSco = false;

	private static UCClientAudioScoStateReceiver mReceiver = null;
	private static UCClientHeadsetPlugReceiver mHeadsetPlugReceiver = null;
	private static UCClientAudioEventListener mAudioEventListener = null;

	/**
	 * True when the TelephonyManager reports a device ID; such devices fall back to the earpiece,
	 * others to the speaker.
	 */
	private static boolean mIsCellPhone = false;

	private static Timer mStartBluetoothScoRetryTimer = null;
	/**
	 * Retry timing in milliseconds: first attempt after 1000, then every 500, at most 50 attempts,
	 * so the timer gives up on the tick at 1000 + 50 × 500 = 26000 ms.
	 */
	private static int START_BT_SCO_RETRY_INTERVAL = 500;
	private static int WAIT_START_BT_SCO_RETRY_TIMER = 1000;
	private static int START_BT_SCO_RETRY_COUNT = 50;

	private static boolean mIsOnSetAudioDevice = false;

	/**
	 * Headset profile proxy delivered asynchronously by mServiceListener; null until the service
	 * connects and after terminate.
	 */
	private static BluetoothHeadset mBluetoothHeadset = null;

	/**
	 * Must run before any other method because every method reads am; the receivers are registered
	 * only when their fields are null, so a second init does not register them twice.
	 */
	public static void init(Context context) {
		appContext = context;
		am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		// Speakerphone is forced off only when no cell call is in progress, leaving an ongoing
		// cell call's routing untouched.
		if (PhoneStateChecker.isIdle()) {
			am.setSpeakerphoneOn(false);
		}
		android.telephony.TelephonyManager mTelephonyManager = (android.telephony.TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		mIsCellPhone = false;
		String logString = "";
		if (mTelephonyManager != null) {
			// A non-null device ID marks the device as a phone; without a TelephonyManager or ID
			// it is treated as a tablet.
			if (mTelephonyManager.getDeviceId() != null) {
				mIsCellPhone = true;
				logString = "UCClientAudioManager : init : Device is cell phone";
			}
		}
		if (mIsCellPhone == false) {
			logString = "UCClientAudioManager : init : Device is tablet or others";
		}
		System.out.println(logString);
		CMyLogger.writeTrace(logString + System.getProperty("line.separator"));

		logString = "UCClientAudioManager : init : ";
		// The mode in force at start-up is what resetMode returns to if setMode changes it before
		// any reset.
		originalMode = am.getMode();
		modeChangeFlag = false;
		deviceStartFlag = false;
		currentAudio = UCCLIENT_AUDIO_EARPHONE;

		if (mReceiver == null) {
			mReceiver = new UCClientAudioScoStateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			try {
				appContext.registerReceiver(mReceiver, filter);
			} catch (Exception e) {
				logString += "registerReceiver for SCO_AUDIO_STATE catch Exception";
				CMyLogger.writeError(logString + System.getProperty("line.separator"));
				System.out.println(logString);
				logString = Log.getStackTraceString(e);
				CMyLogger.writeError(logString + System.getProperty("line.separator"));
				System.out.println(logString);
			}
		}

		if (mHeadsetPlugReceiver == null) {
			mHeadsetPlugReceiver = new UCClientHeadsetPlugReceiver();
			IntentFilter headsetPlugFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
			try {
				appContext.registerReceiver(mHeadsetPlugReceiver, headsetPlugFilter);
			} catch (Exception e) {
				logString += "registerReceiver for HEADSET_PLUG catch Exception";
				CMyLogger.writeError(logString + System.getProperty("line.separator"));
				System.out.println(logString);
				logString = Log.getStackTraceString(e);
				CMyLogger.writeError(logString + System.getProperty("line.separator"));
				System.out.println(logString);
			}
		}
		// Get BluetoothHeadset profile
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		// The proxy arrives later through mServiceListener; until it does, isCellPhoneActive
		// reports false while the phone is idle.
		mAdapter.getProfileProxy(context, mServiceListener, BluetoothProfile.HEADSET);
		isInit = true;
	}

	public static boolean isInit() {
		return isInit;
	}

	/**
	 * Restores the mode and releases routing before unregistering, so the release still runs with
	 * the receivers in place; each receiver field is nulled even when unregistering throws, so a
	 * later init registers afresh.
	 */
	public static void terminate() {
		String logString = "UCClientAudioManager : terminate : ";
		resetMode();
		releaseAudioDevice();
		if (mReceiver != null) {
			try {
				appContext.unregisterReceiver(mReceiver);
			} catch (Exception e) {
				logString += "unregisterReceiver for SCO_AUDIO_STATE catch Exception";
				CMyLogger.writeError(logString + System.getProperty("line.separator"));
				System.out.println(logString);
				logString = Log.getStackTraceString(e);
				CMyLogger.writeError(logString + System.getProperty("line.separator"));
				System.out.println(logString);
			}
			mReceiver = null;
		}
		if (mHeadsetPlugReceiver != null) {
			try {
				appContext.unregisterReceiver(mHeadsetPlugReceiver);
			} catch (Exception e) {
				logString += "unregisterReceiver for HEADSET_PLUG catch Exception";
				CMyLogger.writeError(logString + System.getProperty("line.separator"));
				System.out.println(logString);
				logString = Log.getStackTraceString(e);
				CMyLogger.writeError(logString + System.getProperty("line.separator"));
				System.out.println(logString);
			}
			mHeadsetPlugReceiver = null;
		}
		if(mBluetoothHeadset!=null)
		{
			BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
			mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
			mBluetoothHeadset=null;
		}
	}

	public static int getMode() {
		return audioMode;
	}

	/**
	 * Only an actual change is applied; the first change after a reset saves the current platform
	 * mode, unless a cell call or headset SCO audio is active, in which case the previously saved
	 * value is kept.
	 */
	public static void setMode(int mode) {
		synchronized (modeLock) {
			CMyLogger.writeTrace("UCClientAudioManager: Set UCClient Audio Mode " + mode + System.getProperty("line.separator"));
			if (audioMode != mode) {
				// Platforms older than Honeycomb receive MODE_IN_CALL instead of
				// MODE_IN_COMMUNICATION.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB && mode == MODE_IN_COMMUNICATION)
					mode = MODE_IN_CALL;
				audioMode = mode;
				if (modeChangeFlag == false) {
					if (isCellPhoneActive() == false) {
						originalMode = am.getMode();
					}
					modeChangeFlag = true;
					System.out.println("UCClientAudioManager:record current Mode " + originalMode);
				}
				am.setMode(mode);
				System.out.println("UCClientAudioManager.setMode mode:" + audioMode);
			}
		}
	}

	public static void setModeInCall() {
		CMyLogger.writeTrace("UCClientAudioManager: setModeInCall " + System.getProperty("line.separator"));
		if (UCClientBluetoothManager.isBluetoothHeadsetAvailable() == true) {
			setMode(MODE_IN_COMMUNICATION);
		} else {
			setMode(MODE_IN_COMMUNICATION);
		}
	}

	/**
	 * Ringtone mode is used only when no Bluetooth headset is available; with one, the
	 * communication mode is used so the headset can carry the tone.
	 */
	public static void setModeOnRingTone() {
		CMyLogger.writeTrace("UCClientAudioManager: setModeOnRingTone " + System.getProperty("line.separator"));
		if (UCClientBluetoothManager.isBluetoothHeadsetAvailable() == true) {
			setMode(MODE_IN_COMMUNICATION);
		} else {
			setMode(MODE_RINGTONE);
		}
	}

	public static void setModeOnRingingTone() {
		CMyLogger.writeTrace("UCClientAudioManager: setModeOnRingingTone " + System.getProperty("line.separator"));
		if (UCClientBluetoothManager.isBluetoothHeadsetAvailable() == true) {
			setMode(MODE_IN_COMMUNICATION);
		} else {
			setMode(MODE_IN_COMMUNICATION);
		}
	}

	/**
	 * Does nothing unless setMode changed the mode since the last reset; after restoring, the
	 * saved mode returns to MODE_NORMAL so a later session records afresh.
	 */
	public static void resetMode() {
		synchronized (modeLock) {
			if (modeChangeFlag == true) {
				CMyLogger.writeTrace("UCClientAudioManager:resetMode " + originalMode + System.getProperty("line.separator"));
				audioMode = originalMode;
				am.setMode(originalMode);
				originalMode = MODE_NORMAL;
				modeChangeFlag = false;
			}
		}
	}

	/**
	 * Normal and ringtone modes adjust the ring stream; in-call, communication and any other mode
	 * adjust the voice-call stream.
	 */
	public static int getStreamType() {
		int streamType;
		switch (audioMode) {
		case MODE_RINGTONE:
		case MODE_NORMAL:
			streamType = android.media.AudioManager.STREAM_RING;
			break;
		case MODE_IN_CALL:
		case MODE_IN_COMMUNICATION:
		default:
			streamType = android.media.AudioManager.STREAM_VOICE_CALL;
			break;
		}

		return streamType;
	}

	/**
	 * Returns true for volume-up and volume-down keys so the caller can consume them, whether or
	 * not a step was taken. Key-down events closer than 100 ms to the last step are ignored; for
	 * example steps at 0 ms and 60 ms give one step, while a release in between resets the timer
	 * so the second press also steps.
	 */
	public static boolean adjustVolumeWithoutUI(int keyCode, KeyEvent event) {
		boolean isVolume = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			isVolume = true;
			if (event.getAction() == KeyEvent.ACTION_DOWN && SystemClock.elapsedRealtime() - down_time >= 100) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					am.adjustStreamVolume(getStreamType(), android.media.AudioManager.ADJUST_RAISE,
							android.media.AudioManager.FLAG_PLAY_SOUND);
				} else {
					am.adjustStreamVolume(getStreamType(), android.media.AudioManager.ADJUST_LOWER,
							android.media.AudioManager.FLAG_PLAY_SOUND);
				}
				down_time = SystemClock.elapsedRealtime();
				CMyLogger.writeTrace("UCClientAudioManager: keyCode=" + keyCode + ",event=" + event.getAction()
						+ System.getProperty("line.separator"));
			}
			// Clearing on release means a fresh press is never throttled by the previous one.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				down_time = 0;
			}
			break;
		}
		return isVolume;
	}

	/**
	 * Same key handling and 100 ms throttle as adjustVolumeWithoutUI, but the platform volume
	 * panel is also shown.
	 */
	public static boolean adjustVolume(int keyCode, KeyEvent event) {
		boolean isVolume = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			isVolume = true;
			if (event.getAction() == KeyEvent.ACTION_DOWN && SystemClock.elapsedRealtime() - down_time >= 100) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					am.adjustStreamVolume(getStreamType(), android.media.AudioManager.ADJUST_RAISE,
							android.media.AudioManager.FLAG_SHOW_UI | android.media.AudioManager.FLAG_PLAY_SOUND);
				} else {
					am.adjustStreamVolume(getStreamType(), android.media.AudioManager.ADJUST_LOWER,
							android.media.AudioManager.FLAG_SHOW_UI | android.media.AudioManager.FLAG_PLAY_SOUND);
				}
				down_time = SystemClock.elapsedRealtime();
				CMyLogger.writeTrace("UCClientAudioManager: keyCode=" + keyCode + ",event=" + event.getAction()
						+ System.getProperty("line.separator"));
			}
			if (event.getAction() == KeyEvent.ACTION_UP) {
				down_time = 0;
			}
			break;
		}
		return isVolume;
	}

	/**
	 * Applies the volume on a new thread each call, so this returns before the volume changes and
	 * two quick calls may apply in either order.
	 */
	public static void setStreamVolume(int streamType, int vol, int flags) {
		class setStreamVolume extends Thread {
			public void run() {
				am.setStreamVolume(streamType, vol, flags);
			}
		}
		setStreamVolume setStreamVolumeThread = new setStreamVolume();
		setStreamVolumeThread.start();
	}

	public static float getStreamVolume(int streamType) {
		return am.getStreamVolume(streamType);
	}

	public static float getStreamMaxVolume(int streamType) {
		return am.getStreamMaxVolume(streamType);
	}

	/**
	 * Reads the live platform routing rather than currentAudio: Bluetooth when a headset is
	 * connected and SCO routing is on, otherwise speaker if on, otherwise earphone.
	 */
	public static int getAudioDevice() {
		int ret = UCCLIENT_AUDIO_EARPHONE;
		if (isBluetoothHeadsetOn() == true) {
			ret = UCCLIENT_AUDIO_BT_HEADSET;
		} else if (am.isSpeakerphoneOn() == true) {
			ret = UCCLIENT_AUDIO_SPEAKER;
		}

		return ret;
	}

	/**
	 * Both SCO flags are set before the request, so the start counts as pending until
	 * onConnectedBluetoothSco or a disconnect clears it. The retry timer calls this repeatedly
	 * under btScoCtrlLock.
	 */
	private static void startBluetoothSco() {
		String logString = "UCClientAudioManager: startBluetoothSco: ";
		if (UCClientBluetoothManager.isBluetoothHeadsetAvailable() == false) {
			CMyLogger.writeTrace(logString + "Bluetooth headset is not Available" + System.getProperty("line.separator"));
			return;
		}
		// SCO is not requested while a cell call or existing headset audio holds the link.
		if (isCellPhoneActive()) {
			CMyLogger.writeTrace(logString + "cancel, because cell phone call is active." + System.getProperty("line.separator"));
			System.out.println(logString + "cancel, because cell phone call is active.");

			return;
		}
		mIsStartedBluetoothSco = true;
		mIsOnStartBluetoothSco = true;
		try {
			am.startBluetoothSco();
		} catch (Exception e) {
			logString += "Catch Exception";
			CMyLogger.writeError(logString + System.getProperty("line.separator"));
			System.out.println(logString);
			logString = Log.getStackTraceString(e);
			CMyLogger.writeError(logString + System.getProperty("line.separator"));
			System.out.println(logString);
		}
	}

	/**
	 * Opens a session once; repeat calls do nothing until releaseAudioDevice clears
	 * deviceStartFlag.
	 */
	public static void startAudioDevice() {
		String logString = "UCClientAudioManager: startAudioDevice: ";
		System.out.println(logString + "deviceStartFlag:" + deviceStartFlag + " ringermode:" + am.getRingerMode());
		CMyLogger.writeTrace(logString + "deviceStartFlag:" + deviceStartFlag + " ringermode:"
				+ am.getRingerMode() + System.getProperty("line.separator"));
		synchronized (btScoCtrlLock) {
			if (deviceStartFlag == false) {
				// Music is muted for the session; releaseAudioDevice unmutes it.
				if (am.isMusicActive() == true) {
					am.setStreamMute(android.media.AudioManager.STREAM_MUSIC, true);
					CMyLogger.writeTrace(logString + "mute music:" + am.isMusicActive()
							+ System.getProperty("line.separator"));
				}
				if (UCClientBluetoothManager.isBluetoothHeadsetAvailable()) {
					System.out.println(logString + "befor calling startBluetoothSco isBluetoothScoOn():" + am.isBluetoothScoOn());
					// During a cell call SCO routing is turned off and no retry timer is started;
					// onCellPhoneOnhook starts it once the call ends.
					if (!PhoneStateChecker.isIdle()) {
						System.out.println(logString + "cell phone is on call. setBluetoothSco false");
						am.setBluetoothScoOn(false);
					} else {
						setStartBluetoothScoRetryTimer();
					}
					CMyLogger.writeTrace(logString + "start Bluetooth sco AudioMode:" + audioMode
							+ System.getProperty("line.separator"));
				} else {
					// Without a Bluetooth headset the route is chosen right away; with one,
					// routing waits for the SCO connect callback.
					setAudioDevice(UCCLIENT_AUDIO_DEFAULT);
				}
				deviceStartFlag = true;
			}
		}
	}

	/**
	 * Resolves the requested code to a concrete device, applies it to the platform, and stores it
	 * in currentAudio. Runs under setAudioDeviceLock, and for Bluetooth also takes btScoCtrlLock
	 * while starting SCO.
	 */
	public static void setAudioDevice(int audio) {
		int nextAudio = audio;

		synchronized (setAudioDeviceLock) {
			boolean isCurrentAudio = false;
			CMyLogger.writeTrace("UCClientAudioManager: Set Audio Device:" + audio + " current device:"
					+ currentAudio + System.getProperty("line.separator"));
			System.out.println("UCClientAudioManager: Set Audio Device:" + audio + " current device:"
					+ currentAudio + " audio mode:" + am.getMode());

			// DEFAULT keeps the current device unless something overrides it. Example: on a tablet
			// with no headsets and currentAudio EARPHONE, the last branch turns it into SPEAKER.
			if (audio == UCCLIENT_AUDIO_DEFAULT) {
				nextAudio = currentAudio;
				// A wired headset always wins; a connected Bluetooth headset wins next, but only
				// while no cell call is active and the user has not picked the speaker.
				if (isWiredHeadsetOn() == true) {
					nextAudio = UCCLIENT_AUDIO_EARPHONE;
				} else if ((UCClientBluetoothManager.isBluetoothHeadsetConnected() == true) && (PhoneStateChecker.isIdle() == true)) {
					if (nextAudio != UCCLIENT_AUDIO_SPEAKER) {
						nextAudio = UCCLIENT_AUDIO_BT_HEADSET;
					}
				} else {
					if (nextAudio == UCCLIENT_AUDIO_EARPHONE) {
						if (mIsCellPhone) {
							nextAudio = UCCLIENT_AUDIO_EARPHONE;
						} else {
							nextAudio = UCCLIENT_AUDIO_SPEAKER;
						}
					}
				}
				// During a cell call the Bluetooth headset belongs to that call, so SCO routing is
				// dropped and the earpiece (phone) or speaker (tablet) is used.
				if (UCClientBluetoothManager.isBluetoothHeadsetConnected() == true && PhoneStateChecker.isIdle() == false) {
					am.setBluetoothScoOn(false);
					if (mIsCellPhone) {
						nextAudio = UCCLIENT_AUDIO_EARPHONE;
					} else {
						nextAudio = UCCLIENT_AUDIO_SPEAKER;
					}
				}
				// Marks that the route is being re-derived, which lets the Bluetooth case turn SCO
				// routing on even if it is already on.
				isCurrentAudio = true;
			} else if (audio != UCCLIENT_AUDIO_TERMINATE && audio != UCCLIENT_AUDIO_TERMINATE_DEFAULT) {
				if (isWiredHeadsetOn() == true) {
					nextAudio = UCCLIENT_AUDIO_EARPHONE;
				} else if (nextAudio == UCCLIENT_AUDIO_EARPHONE) {
					if (mIsCellPhone) {
						nextAudio = UCCLIENT_AUDIO_EARPHONE;
					} else {
						nextAudio = UCCLIENT_AUDIO_SPEAKER;
					}
				}
			}
			switch (nextAudio) {
			case UCCLIENT_AUDIO_DEFAULT:
				break;
			case UCCLIENT_AUDIO_EARPHONE:
				// Earphone: speaker off, then SCO routing off during a cell call, or when SCO is
				// connected and not pending; with no headset available it is always turned off.
				if (am.isSpeakerphoneOn() == true) {
					am.setSpeakerphoneOn(false);
				}
				onSetSpeakerOff();
				if (UCClientBluetoothManager.isBluetoothHeadsetAvailable() == true) {
					if (PhoneStateChecker.isIdle() == false) {
						am.setBluetoothScoOn(false);
						System.out.println("UCClientAudioManager.setAudioDevice earpiece: setBluetoothScoOn false because cell phone is on call :" + am.isBluetoothScoOn());
					}
					if ((isStartedBluetoothSco() == true) && (isOnStartBluetoothSco() == false)) {
						if (am.isBluetoothScoOn() == true) {
							am.setBluetoothScoOn(false);
						}
					}
				} else {
					am.setBluetoothScoOn(false);
				}

				break;
			// The listener is told the speaker is on even when it already was.
			case UCCLIENT_AUDIO_SPEAKER:
				if (am.isSpeakerphoneOn() == false) {
					if (am.isBluetoothScoOn() == true) {
						am.setBluetoothScoOn(false);
					}
					am.setSpeakerphoneOn(true);
					onSetSpeakerOn();
				} else {
					onSetSpeakerOn();
				}
				break;
			// Bluetooth: with SCO connected, routing is turned on only while idle; if a start is
			// pending nothing is changed; with SCO not started it is requested here.
			case UCCLIENT_AUDIO_BT_HEADSET:
				if (UCClientBluetoothManager.isBluetoothHeadsetAvailable() == true) {
					if (am.isSpeakerphoneOn() == true) {
						am.setSpeakerphoneOn(false);
					}
					onSetSpeakerOff();
					if (isStartedBluetoothSco() == true) {
						if (isOnStartBluetoothSco() == false) {
							// Example: SCO connected, phone idle, SCO routing already on and an
							// explicit BT request (isCurrentAudio false) leads to the else branch,
							// which turns routing off.
							if ((PhoneStateChecker.isIdle() == true) && ((am.isBluetoothScoOn() == false) || (isCurrentAudio == true))) {
								am.setBluetoothScoOn(true);
							} else {
								am.setBluetoothScoOn(false);
							}
						}
					} else {
						if ((isOnStartBluetoothSco() == false) && (PhoneStateChecker.isIdle() == true)) {
							am.setBluetoothScoOn(false);
							synchronized (btScoCtrlLock) {
								startBluetoothSco();
							}
						}
					}
				} else {
					// Asking for Bluetooth without an available headset only notifies the
					// listener; currentAudio still becomes BT_HEADSET.
					onErrorBluetoothHeadset();
				}
				break;
			// Terminating resets the remembered device to the earpiece without changing any
			// routing; TERMINATE does so only for the speaker and keeps any other device.
			case UCCLIENT_AUDIO_TERMINATE_DEFAULT:
				// resume audio device
				nextAudio = UCCLIENT_AUDIO_EARPHONE;
				break;
			// TERMINATE keeps a Bluetooth or earphone choice but never carries the speaker into
			// the next session.
			case UCCLIENT_AUDIO_TERMINATE:
				if (currentAudio == UCCLIENT_AUDIO_SPEAKER) {
					nextAudio = UCCLIENT_AUDIO_EARPHONE;
				} else {
					nextAudio = currentAudio;
				}
				break;
			}
			// Every path, including TERMINATE and DEFAULT, ends by storing the resolved code here.
			currentAudio = nextAudio;

			System.out.println("UCClientAudioManager: After setting Audio Device audio:" + nextAudio);
		}
	}

	/**
	 * Stores the mode only; no routing changes.
	 */
	public static void setEchoCancelerMode(int mode) {
		CMyLogger.writeTrace("UCClientAudioManager: Set Echo Canceler Mode " + mode
				+ System.getProperty("line.separator"));
		echoCancelerMode = mode;
	}

	public static int getEchoCancelerMode() {
		return echoCancelerMode;
	}

	public static int getRingerMode() {
		return am.getRingerMode();
	}

	/**
	 * Ends the session: stops retries, stops or hands over SCO, turns the speaker off and unmutes
	 * music muted by startAudioDevice.
	 */
	public static void releaseAudioDevice() {
		String logString = "UCClientAudioManager: releaseAudioDevice: ";
		synchronized (btScoCtrlLock) {
			// SCO routing is left on while a cell call may be using the headset.
			if (am.isBluetoothScoOn() == true && PhoneStateChecker.isIdle() == true) {
				am.setBluetoothScoOn(false);
			}
			// Session-only steps run once; a second release skips them because the flag is cleared
			// below.
			if (deviceStartFlag == true) {
				// no more SCO start retries for the released session
				cancelStartBluetoothScoRetryTimer();
				if (UCClientBluetoothManager.isBluetoothHeadsetConnected() == true && PhoneStateChecker.isIdle() == true) {
					am.stopBluetoothSco();
					CMyLogger.writeTrace(logString + "stop Bluetooth Sco" + System.getProperty("line.separator"));
				}
				// If a cell call is in progress, SCO routing is turned back on so that call keeps
				// the headset.
				if (UCClientBluetoothManager.isBluetoothHeadsetConnected() == true && PhoneStateChecker.isIdle() == false) {
					System.out.println("UCClientBluetoothManager.releaseAudioDevice setBluetoothScoOn true because cell phone is on call");
					am.setBluetoothScoOn(true);
				}
				deviceStartFlag = false;
			}
			if (am.isSpeakerphoneOn() == true) {
				am.setSpeakerphoneOn(false);
				onSetSpeakerOff();
			}
			// Unmuted on every release, even when the session never muted music.
			am.setStreamMute(android.media.AudioManager.STREAM_MUSIC, false);
			CMyLogger.writeTrace(logString + "unmute music:" + am.isMusicActive()
					+ System.getProperty("line.separator"));
		}
	}

	public static boolean isStartedBluetoothSco() {
		return mIsStartedBluetoothSco;
	}

	public static boolean isOnStartBluetoothSco() {
		return mIsOnStartBluetoothSco;
	}

	/**
	 * Confirms SCO is up: retries stop, and if a start was pending the route is re-derived;
	 * DEFAULT then reaches the Bluetooth case with isCurrentAudio true and turns SCO routing on
	 * while idle.
	 */
	public static void onConnectedBluetoothSco() {
		boolean needReset = false;
		if (mIsOnStartBluetoothSco) {
			needReset = true;
		}
		cancelStartBluetoothScoRetryTimer();
		mIsStartedBluetoothSco = true;
		mIsOnStartBluetoothSco = false;
		if (needReset == true) {
			setAudioDevice(UCCLIENT_AUDIO_DEFAULT);
		}
	}

	/**
	 * Clears both SCO flags and SCO routing; stopBluetoothSco is called only when the disconnect
	 * ended a still-pending start. The retry timer is not cancelled here, so its next tick can
	 * request SCO again.
	 */
	public static void onDisconnectedBluetoothSco() {
		String logString = "UCClientAudioManager : onDisconnectedBluetoothSco　";
		System.out.println(logString + "is called");
		boolean needStop = false;
		if (mIsOnStartBluetoothSco == true) {
			needStop = true;
		}
		mIsOnStartBluetoothSco = false;
		mIsStartedBluetoothSco = false;
		if (am.isBluetoothScoOn() == true) {
			am.setBluetoothScoOn(false);
		}
		if (needStop == true) {
			synchronized (btScoCtrlLock) {
				am.stopBluetoothSco();
			}
		}
	}
	/**
	 * Alias for the SCO connect handling.
	 */
	public static void onConnectedScoAudio()
	{
		onConnectedBluetoothSco();
	}
	public static void onDisconnectedScoAudio()
	{
		onDisconnectedBluetoothSco();
	}
	
	/**
	 * True only when a headset is connected and the platform reports SCO routing on.
	 */
	public static boolean isBluetoothHeadsetOn() {
		boolean ret = false;
		if (UCClientBluetoothManager.isBluetoothHeadsetConnected() == true) {
			ret = am.isBluetoothScoOn();
		}

		return ret;
	}

	public static boolean isBluetoothHeadsetConnected() {
		return UCClientBluetoothManager.isBluetoothHeadsetConnected();
	}

	public static boolean isWiredHeadsetOn() {
		return am.isWiredHeadsetOn();
	}

	/**
	 * While a session is open, re-derives the route; the wired-headset check makes DEFAULT choose
	 * the earphone once the platform reports the headset.
	 */
	public static void onPluggedWiredHeadset() {
		if (deviceStartFlag == true) {
			setAudioDevice(UCCLIENT_AUDIO_DEFAULT);
		}

		if (mAudioEventListener != null) {
			mAudioEventListener.onPluggedWiredHeadset();
		}
	}

	/**
	 * currentAudio is reset before DEFAULT so a speaker choice is not kept: a tablet falls back to
	 * the speaker, and an idle connected Bluetooth headset takes over.
	 */
	public static void onUnpluggedWiredHeadset() {
		if (deviceStartFlag == true) {
			currentAudio = UCCLIENT_AUDIO_EARPHONE;
			setAudioDevice(UCCLIENT_AUDIO_DEFAULT);
		}
		if (mAudioEventListener != null) {
			mAudioEventListener.onUnpluggedWiredHeadset();
		}
	}

	public static void onErrorBluetoothHeadset() {
		String logString = "UCClientAudioManager.onErrorBluetoothHeadset is called";
		if (mAudioEventListener != null) {
			CMyLogger.writeTrace(logString + System.getProperty("line.separator"));
			mAudioEventListener.onErrorBluetoothHeadset();
		}
	}
	public static void onConnectedBluetoothHeadset() {
		if (mAudioEventListener != null) {
			mAudioEventListener.onConnectedBluetoothHeadset();
		}
	}
	
	public static boolean isSpeakerphoneOn() {
		return am.isSpeakerphoneOn();
	}
	/**
	 * SCO routing is dropped at once; the route is then re-derived from scratch like an unplug,
	 * and the listener is told afterwards.
	 */
	public static void onDisconnectedBluetoothHeadset() {
		if (am.isBluetoothScoOn() == true) {
			am.setBluetoothScoOn(false);
		}
		if (deviceStartFlag == true) {
			System.out.println("onDisconnectedBluetoothHeadset : setAudioDevice to default");
			currentAudio = UCCLIENT_AUDIO_EARPHONE;
			setAudioDevice(UCCLIENT_AUDIO_DEFAULT);
		}
		if (mAudioEventListener != null) {
			mAudioEventListener.onDisconnectedBluetoothHeadset();
		}
	}

	public static void registrationAudioEventListener(UCClientAudioEventListener listener) {
		mAudioEventListener = listener;
	}

	private static void onSetSpeakerOn() {
		if (mAudioEventListener != null) {
			mAudioEventListener.onSetSpeakerOn();
		}
	}

	private static void onSetSpeakerOff() {
		if (mAudioEventListener != null) {
			mAudioEventListener.onSetSpeakerOff();
		}
	}

	/**
	 * Audio is ready only inside a started session with no SCO start pending.
	 */
	public static boolean isAudioProcessingReady() {
		if (deviceStartFlag == false || mIsOnStartBluetoothSco == true) {
			return false;
		} else {
			return true;
		}
	}

	public static void onCellPhoneOffhook() {
		System.out.println("UCClientAudioManager.onCellPhoneOffhook");
	}

	public void onResume() {
	}

	/**
	 * After a cell call ends, SCO retries resume if a session is open and no start is already
	 * pending.
	 */
	public static void onCellPhoneOnhook() {
		System.out.println("UCClientAudioManager.onCellPhoneOnhook");
		if (deviceStartFlag && !isOnStartBluetoothSco()) {
			setStartBluetoothScoRetryTimer();
		}
	}

	/**
	 * Only acts when SCO was started for this session: routing is dropped, the route re-derived,
	 * and the SCO link stopped so the ringing call can use the headset.
	 */
	public static void onCellPhoneRinging() {
		System.out.println("UCClientAudioManager.onCellPhoneRinging");
		if (isBluetoothHeadsetConnected() == true) {
			if (mIsStartedBluetoothSco) {
				am.setBluetoothScoOn(false);
				setAudioDevice(UCClientAudioManager.UCCLIENT_AUDIO_DEFAULT);
				synchronized (btScoCtrlLock) {
					am.stopBluetoothSco();
				}

			}
		}
	}

	/**
	 * Starts the SCO retry timer unless a cell call is active or no headset is available; a timer
	 * that already exists is kept, so calls do not stack timers.
	 */
	public static void setStartBluetoothScoRetryTimer() {
		class StartBluetoothScoRetryTimerTask extends TimerTask {
			/**
			 * Each timer gets its own task, so the attempt count starts again at zero whenever a
			 * new timer is created.
			 */
			private int retryCount = 0;
			private int maxRetry = START_BT_SCO_RETRY_COUNT;

			@Override
			public void run() {
				System.out.println("Expire startBluetoothSco retry timer :" + retryCount);
				if (UCClientBluetoothManager.isBluetoothHeadsetAvailable() == false) {
					cancelStartBluetoothScoRetryTimer();
					System.out.println("bluetooth is not available :" + retryCount);
				} else if (retryCount >= maxRetry) {
					cancelStartBluetoothScoRetryTimer();
					System.out.println("stop to retry :" + retryCount);
					if (isOnStartBluetoothSco()) {
						mIsOnStartBluetoothSco = false;
						am.stopBluetoothSco();
					}
				} else {
					synchronized (btScoCtrlLock) {
						System.out.println("***********call startBluetoothSco****************");
						startBluetoothSco();
					}
					retryCount++;
				}
			}
		}

		synchronized (startBtScoRetryTimerLock) {
			System.out.println("setStartBluetoothScoRetryTimer is called");
			// Cell-call check comes first so no retries begin during a call; onCellPhoneOnhook
			// restarts them.
			if (PhoneStateChecker.isIdle() == false) {
				System.out.println("setStartBluetoothScoRetryTimer : cell phone is on call");
				return;
			}

			if (UCClientBluetoothManager.isBluetoothHeadsetAvailable() == true) {
				if (mStartBluetoothScoRetryTimer == null) {
					mStartBluetoothScoRetryTimer = new Timer();
					// The first attempt runs after 1000 ms and later attempts every 500 ms on the
					// timer's own thread, so startBluetoothSco runs off the caller's thread.
					mStartBluetoothScoRetryTimer.schedule(new StartBluetoothScoRetryTimerTask(), WAIT_START_BT_SCO_RETRY_TIMER,
							START_BT_SCO_RETRY_INTERVAL);
				}
			}
		}
	}

	/**
	 * Safe to call with no timer; nulling the field lets setStartBluetoothScoRetryTimer create a
	 * new one. The timer task calls it from its own run to stop itself.
	 */
	public static void cancelStartBluetoothScoRetryTimer() {
		synchronized (startBtScoRetryTimerLock) {
			if (mStartBluetoothScoRetryTimer != null) {
				mStartBluetoothScoRetryTimer.cancel();
				mStartBluetoothScoRetryTimer = null;
			}
		}
	}

	/**
	 * Keeps the headset profile proxy in mBluetoothHeadset while the profile service is connected,
	 * for use by isCellPhoneActive.
	 */
	private static BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profile, final BluetoothProfile proxy) {
			System.out.println("########onServiceConnected###########");
			if (profile == BluetoothProfile.HEADSET) {
				mBluetoothHeadset = (BluetoothHeadset) proxy;
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			System.out.println("########onServiceDisconnected###########");
			if (profile == BluetoothProfile.HEADSET) {
				mBluetoothHeadset = null;
			}
		}
	};

	// A call is active when the phone is not idle or a bonded headset already carries SCO audio
	public static boolean isCellPhoneActive() {
		// When the phone is not idle the answer is true without looking at Bluetooth.
		if (PhoneStateChecker.isIdle()) {
			{
				// The first bonded device offering the audio or telephony service is the one
				// checked for an SCO connection.
				BluetoothDevice device = null;
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				Set<BluetoothDevice> devices = adapter.getBondedDevices();
				Iterator<BluetoothDevice> iter = devices.iterator();
				while (iter.hasNext()) {
					device = iter.next();
					if (device.getBluetoothClass().hasService(BluetoothClass.Service.AUDIO)
							|| device.getBluetoothClass().hasService(BluetoothClass.Service.TELEPHONY)) {
						System.out.println("####get BluetoothDevice####");
						break;
					}
				}

				// Before the profile proxy arrives, an idle phone counts as not in a call.
				if(mBluetoothHeadset==null)
					return false;
				
				// Headset audio already connected to that device counts as an active call, which
				// keeps setMode from saving the mode and startBluetoothSco from requesting SCO.
				if(mBluetoothHeadset.isAudioConnected(device))
				{
					System.out.println("####startBluetoothSco() audio connected####");
					return true;
				}
				
				return false;
			}
		} else {
			System.out.println("####startBluetoothSco() cell phone call is active####");
			return true;
		}

	}
	

}
