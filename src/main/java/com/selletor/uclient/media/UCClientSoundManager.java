/*
 * Plays tones, PB sequences and DTMF digits, either locally through Android SoundPool or over the
 * network through the audio launcher. The public register methods only build request objects and
 * enqueue them. Two worker threads started by start() drain the queues, polling every 10 ms, so
 * the sound work runs off the callers' threads. ToneHandler runs two timer-driven state machines,
 * one for a linked list of PB nodes and one for single tones, and java.util.Timer tasks feed
 * expiry events back into the same queue. File names come from settings tables read in start(),
 * and playback begins in SoundPool load-complete listeners, which the stop methods wait on.
 */
package com.selletor.uclient.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.selletor.uclient.util.CMyLogger;
import com.selletor.uclient.util.MyQueue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class UCClientSoundManager {

    /**
     * Sent to the listener's onPBEODEvent with CB_SM_SEND_IPT_CODE when a PB node's table row
     * begins with "EOD".
     */
    public static final String UP_IP_EOD_PB =       "FA03030600";

	public static final int CB_SM_CONNECT_ERROR =   0;
	public static final int CB_SM_SEND_IPT_CODE =   1;

	/**
	 * Event codes carried in ToneObject.event on the tone queue: 0 and 2 come from the register
	 * methods, 1 and 3 from the timer tasks.
	 */
	public static final int MID_REGISTER_PB_JOB =   0;
	public static final int MID_PBTIMER_EXPIRED =   1;
	public static final int MID_REGISTER_TONE_JOB = 2;
	public static final int MID_TONETIMER_EXPIRED = 3;
	
	/**
	 * Event codes for the DTMF queue, chosen by registerDTMFPlayJob.
	 */
	public static final int MID_PLAY_START_JOB = 	10;
	public static final int MID_PLAY_STOP_JOB = 	11;

	public static final int CID_TONE = 				1;
	public static final int CID_PB = 				2;

	/**
	 * Values of ToneParam.direction that startSound routes on: local SoundPool, network through
	 * the launcher, or both.
	 */
	public static final int LOCAL_OUTPUT =          0;
	public static final int NETWORK_OUTPUT =        1;
	public static final int BOTH_OUTPUT =           2;

	/**
	 * Row index in pbTable and toneTable of the file played during the waiting and silent phases.
	 */
	public static final int SILENT_TONE =           76;

    /**
     * Passed to the launcher as the kind while the silent file is streamed, in place of a table
     * row index.
     */
    public static final int RFC2833_OFF =           255;

	/**
	 * States shared by PBStatus and toneStatus in ToneHandler.
	 */
	public static final int IDLE =                  0;
	public static final int WAITING =               1;
	public static final int RINGING =               2;
	public static final int SILENT =                3;


	private static final int NORMAL_STOP =           0;
	private static final int FORCE_STOP =            1;

	public static final int DEFAULT_PACKET_TIME =  10;

	/**
	 * Used both as the idle poll interval of the worker threads and as the unit of table times: a
	 * wait, ringing or silent time of 50 gives a 500 ms timer.
	 */
	public static final int TONE_PROC_MSECWAIT =   10;

	public static final int MAX_DTMF_PAYLOADTYPE =   127;
	public static final int DTMF_RFC2833_PT =   101;
	public static final int DTMF_INBAND_PT =   102;

	public static final int MAX_TONE_LINE_LENGTH = 256;
	public static final int MAX_TONE_LIST_LENGTH = 256;
	public static final int MIN_DTMF_PAYLOADTYPE = 96;
	
	
	/**
	 * Rows are filled by readPBSettings and indexed by a PB kind. Each row becomes a 256-char
	 * string padded with '\0', so substring(0, 4) on it stays in range.
	 */
	private static char[][] pbTable = new char[MAX_TONE_LINE_LENGTH][MAX_TONE_LIST_LENGTH];
	/**
	 * Rows are replaced by readToneSettings with the exact file name and indexed by tone id.
	 * toneAttribute holds the matching ringing time in 10 ms units.
	 */
	private static char[][] toneTable = new char[MAX_TONE_LINE_LENGTH][MAX_TONE_LIST_LENGTH];
	private static int[] toneAttribute = new int[MAX_TONE_LINE_LENGTH];

	/**
	 * Kind handed to the launcher by startRtpSound; it is set just before each RTP start.
	 */
	private int m_PBKind;
	private ToneHandler toneHandler = null;
	private DTMFPlayHandler dtmfPlayHandler = null;
	private Timer pbTimer = new Timer();
	private Timer toneTimer = new Timer();
	private AssetManager as;
	private SoundPool tonePool = null;
	/**
	 * Holds one stream at a time. DTMF files are loaded into it and unloaded, while tonePool is
	 * released and rebuilt.
	 */
	private SoundPool dtmfPool = new SoundPool(1, UCClientAudioManager.getStreamType(), 0);

	private int toneSoundId;
	private int dtmfSoundId;
	// Set by the load-complete listeners on the sound pool's thread, waited for by the stops.
	private volatile int toneStreamId = 0;
	private volatile int dtmfStreamId = 0;
	private volatile boolean isTonePlay = false;
	private volatile boolean isDTMFPlay = false;

    /**
     * Packet time passed to the launcher with each RTP start.
     */
    private int m_packettime = DEFAULT_PACKET_TIME;

	/**
	 * Shared by the register methods on caller threads, the timer tasks and ToneHandler, which is
	 * its only consumer.
	 */
	private MyQueue<ToneObject> toneProcReqQue;
	/**
	 * Checked by ToneHandler's loop; stop() clears it, ending the loop at its next pass.
	 */
	private boolean runningTone;
	
	private MyQueue<DTMFPlayObject> dtmfPlayProcReqQue;
	private boolean runningDTMFPlay;
	
	private AssetFileDescriptor asfdTone;
	private AssetFileDescriptor asfdDTMF;
	
	/**
	 * startToneTime and startDTMFTime are set when a listener starts play; the stop methods
	 * measure playDuration from them.
	 */
	private long startToneTime;
	private long stopToneTime;
	private long startDTMFTime;
	private long stopDTMFTime;
	
	/**
	 * Minimum play time in ms that stopToneSound and stopDTMFSound enforce; it stays 0 until
	 * setDuration is called.
	 */
	private int playDuration;
	
	

	private boolean m_pAudioInIsStarted = false;
	
	/**
	 * Guards creation, loading and release of tonePool, since stopSound is public and can run on a
	 * caller thread while ToneHandler starts a tone.
	 */
	private final Object tonePoolLock=new Object();	
	private TonePoolOnLoadCompleteListener tonePoolOnLoadListener=null;

	private UCClientSoundManagerListener soundManagerListener;
	
	private UCClientAudioLauncher audio_app;

	/**
	 * Indexed by DTMF event 0–15: the digits 0–9, then asterisk, pound and A–D.
	 */
	public static final String c_DTMFToneFileTable[] = {
		"DTMF-0.WAV" ,"DTMF-1.WAV" ,"DTMF-2.WAV" ,"DTMF-3.WAV" ,"DTMF-4.WAV" ,
		"DTMF-5.WAV" ,"DTMF-6.WAV" ,"DTMF-7.WAV" ,"DTMF-8.WAV" ,"DTMF-9.WAV" ,
		"DTMF-Asterisk.WAV" ,"DTMF-Pound.WAV" ,"DTMF-A.WAV" ,"DTMF-B.WAV" ,"DTMF-C.WAV" ,"DTMF-D.WAV"
	};





	/**
	 * Holds one request or one PB list node; next links the nodes of the PB list held by
	 * ToneHandler.
	 */
	private class ToneParam{
		public int command;
		public int kind;
		public int level;
		public int direction;
		public int ch;
		public int waittime;
		public int ringingtime;
		public int silenttime;
		public String toneFileName;
		public ToneParam next;
	};

	private class ToneObject {
		public int event;
		public ToneParam toneParam;
	};

	/**
	 * Copy of the registerDTMFPlayJob arguments; DTMFPlayHandler reads only event.
	 */
	private class DTMFPlayParam{
		public int event;
		public boolean e;
		public boolean r;
		public int volume;
		public int duration;
	};

	private class DTMFPlayObject {
		public int event;
		public DTMFPlayParam dpParam;
	};

	/**
	 * Scheduled by setPBTimer. Each run posts a MID_PBTIMER_EXPIRED event instead of touching
	 * state, so PB state changes stay on ToneHandler's thread.
	 */
	private class PBTimerTask extends TimerTask {
		private ToneObject tmpObj;

		public PBTimerTask() { 
			tmpObj = new ToneObject();
		}

		public void run() {
			tmpObj.event = MID_PBTIMER_EXPIRED;
			toneProcReqQue.enqueue(tmpObj);
		}
	}

	/**
	 * Scheduled by setToneTimer. It posts MID_TONETIMER_EXPIRED so the tone state machine advances
	 * on ToneHandler's thread.
	 */
	private class ToneTimerTask extends TimerTask {
		private ToneObject tmpObj;

		public ToneTimerTask() { 
			tmpObj = new ToneObject();
		}

		public void run() {
			tmpObj.event = MID_TONETIMER_EXPIRED;
			toneProcReqQue.enqueue(tmpObj);
		}
	}

	/**
	 * The PB list (pPBRoot head, pPrePBParam tail), PBStatus and toneStatus are touched only on
	 * this thread.
	 */
	private class ToneHandler extends Thread {
		private ToneParam pPBRoot;
		private ToneParam pPBRootTmp;
		private ToneParam pPrePBParam;
		/**
		 * PB cycle: IDLE to WAITING (silent file, waittime), then RINGING (node file,
		 * ringingtime), then SILENT (silent file, silenttime), then the next node's ringing or
		 * IDLE.
		 */
		private int PBStatus;
		private int toneStatus = IDLE;
		private ToneParam pPreToneParam;
		/**
		 * Reused as the self-posted expiry for EOD rows and passed to removeElements when pending
		 * events are dropped.
		 */
		private ToneObject tmpObj;
		private String m_ProcJobTmpStr;

		public ToneHandler() { 
			pPBRoot = null;
			pPBRootTmp = null;
			pPrePBParam = new ToneParam();
			PBStatus = IDLE;
			tmpObj = new ToneObject();
		}

		public void run() {

			try{
				ToneParam pNowPBParam;
				ToneParam toneParam;

				while (runningTone) {
					// A null dequeue means the queue is empty, so the thread sleeps 10 ms and
					// polls again.
					ToneObject toneObj = toneProcReqQue.dequeue();
					if(toneObj == null){
						try {
							Thread.sleep(TONE_PROC_MSECWAIT);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					switch(toneObj.event) {
						case MID_REGISTER_PB_JOB:
							pNowPBParam = toneObj.toneParam;
							m_ProcJobTmpStr = String.valueOf(pbTable[pNowPBParam.kind]);
							m_PBKind = pNowPBParam.kind;
                            // A kind whose row starts with "STOP" cancels the whole sequence
                            // instead of being appended.
                            if (m_ProcJobTmpStr.substring(0, 4).compareToIgnoreCase("STOP") == 0) {
                                // STOP entry: stop the timer, remove all nodes, stop the sound and clear pending timer events
                                killPBTimer();

                                while (pPBRoot != null) {
									pPBRootTmp = pPBRoot;
									pPBRoot = pPBRoot.next;
									pPBRootTmp = null;
								}

                                stopSound();

								PBStatus = IDLE;

								toneProcReqQue.removeElements(tmpObj);
								break;
                            }
						
							// New nodes go at the tail, so nodes play in the order they were
							// registered.
							if (pPBRoot == null) {
								//pPBRoot is NULL means no list
								pPBRoot = pNowPBParam;
								pPrePBParam = pNowPBParam;
							} else {
								pPrePBParam.next = pNowPBParam;
								pPrePBParam = pNowPBParam;
							}


							// Only a registration into an idle sequence starts the cycle; later
							// ones just wait in the list.
							if (PBStatus == IDLE) {
								PBStatus = WAITING;
								// trim() strips the '\0' padding of the fixed-size row before the
								// name is used as an asset path.
								m_ProcJobTmpStr = "Tone/"+String.valueOf(pbTable[SILENT_TONE]).trim();
								m_PBKind = RFC2833_OFF;

                                startToneSound(m_ProcJobTmpStr);

								// Example: waittime 20 gives an expiry after 200 ms, which then
								// rings pPBRoot.
								setPBTimer(pPBRoot.waittime*TONE_PROC_MSECWAIT);

							}
							break;
							
						case MID_REGISTER_TONE_JOB:
							toneParam = toneObj.toneParam;
							m_ProcJobTmpStr = toneParam.toneFileName;

							// Any name other than STOP or NULL restarts: a running tone is stopped
							// first, then the silent file plays and 1 ms later the timer switches
							// to the real file.
							if( (m_ProcJobTmpStr.substring(0, 4).compareToIgnoreCase("STOP") != 0) &&
							    (m_ProcJobTmpStr.substring(0, 4).compareToIgnoreCase("NULL") != 0) ){
							    if(toneStatus != IDLE){
							        killToneTimer();
							        toneProcReqQue.removeElements(tmpObj);
							        stopSound();
							    }

							    toneStatus = WAITING;
								m_ProcJobTmpStr = "Tone/"+String.valueOf(toneTable[SILENT_TONE]);

								startSound(m_ProcJobTmpStr, toneParam.level, toneParam.direction);

								setToneTimer(1);
								pPreToneParam = toneParam;
							}else{
							    toneStatus = IDLE;
							    killToneTimer();
								toneProcReqQue.removeElements(tmpObj);
								stopSound();
							}
							break;
							
						case MID_TONETIMER_EXPIRED://from timer
							switch(toneStatus) {
								case IDLE:
								break;
								case WAITING:
									String tmp = pPreToneParam.toneFileName;

									if( (m_ProcJobTmpStr.substring(0, 4).compareToIgnoreCase("STOP") != 0) &&
										(m_ProcJobTmpStr.substring(0, 4).compareToIgnoreCase("NULL") != 0)  ){
									    toneStatus = RINGING;

									    tmp = "Tone/"+tmp;

									    startSound(tmp, pPreToneParam.level, pPreToneParam.direction);

									    // A ringingtime of 0 schedules no timer, so the looping
									    // tone plays until another tone job arrives. Example:
									    // toneAttribute 300 stops it after 3000 ms.
									    if (pPreToneParam.ringingtime > 0) {
										setToneTimer(pPreToneParam.ringingtime*TONE_PROC_MSECWAIT);
									    }

									}
									else{
									    toneStatus = IDLE;
									    stopSound();
									}
									break;
								case RINGING:
									toneStatus = IDLE;
									stopSound();
									break;
								default:
									break;
							}
							break; //End MID_TONETIMER_EXPIRED
							
						case MID_PBTIMER_EXPIRED:
							// continue in this switch skips the ringing code below and returns to
							// the queue; break falls through to ring pPBRoot.
							switch(PBStatus) {
								case IDLE:
									continue;
								case WAITING:
									break;
								case RINGING:
									// Ringing is over: the silent file streams over RTP for
									// silenttime.
									PBStatus = SILENT;
									m_ProcJobTmpStr =  "Tone/"+String.valueOf(pbTable[SILENT_TONE]).trim();
									m_PBKind = RFC2833_OFF;

									setNextWavFile(m_ProcJobTmpStr);

									setPBTimer(pPBRoot.silenttime*TONE_PROC_MSECWAIT);
									continue;
								// Silence is over: the next node rings at once, with no wait
								// phase. If there is no next node, the sequence ends.
								case SILENT:
									pPBRootTmp = pPBRoot;
									if (pPBRoot.next != null) {
										pPBRoot = pPBRoot.next;
										PBStatus = WAITING;
										pPBRootTmp = null;
										break;
									}
									pPBRoot = null;
									PBStatus = IDLE;
									stopSound();
									pPBRootTmp = null;
									continue;
								default:
									continue;
							}

							// start ringing the current node
							m_ProcJobTmpStr = String.valueOf(pbTable[pPBRoot.kind]);
							m_PBKind = pPBRoot.kind;

							// A "NULL" row changes no file, so the silent stream keeps running for
							// ringingtime.
							if (m_ProcJobTmpStr.substring(0, 4).compareToIgnoreCase("NULL") != 0) {
								// An EOD row plays nothing. The state goes to SILENT and an expiry
								// is posted at once, so the next node starts without a timer
								// delay, and the listener is told.
								if (m_ProcJobTmpStr.substring(0, 3).compareToIgnoreCase("EOD") == 0) {
									PBStatus = SILENT;
									tmpObj.event = MID_PBTIMER_EXPIRED;

									toneProcReqQue.enqueue(tmpObj);

									soundManagerListener.onPBEODEvent(CB_SM_SEND_IPT_CODE, UP_IP_EOD_PB);
									continue;
								}
								m_ProcJobTmpStr = "Tone/"+String.valueOf(pbTable[pPBRoot.kind]).trim();
								m_PBKind = pPBRoot.kind;

								setNextWavFile(m_ProcJobTmpStr);
							}

							PBStatus = RINGING;
							// Example: ringingtime 30 moves RINGING into SILENT after 300 ms.
							setPBTimer(pPBRoot.ringingtime*TONE_PROC_MSECWAIT);
							break;
							
						default:
							break;
					}
				}
			}catch (Exception e) {
                String str = "Stop thread of ToneHandler by Exception";
                CMyLogger.writeError(str + System.getProperty("line.separator"));
				System.out.println(str);
				str = Log.getStackTraceString(e);
                CMyLogger.writeError(str + System.getProperty("line.separator"));
				System.out.println(str);
			}
		}

		
	}
	
	/**
	 * Only consumer of dtmfPlayProcReqQue; event remembers the digit last started, beginning at 0.
	 */
	private class DTMFPlayHandler extends Thread{
		private DTMFPlayParam param;
		private int event;
		
		public DTMFPlayHandler(){
			
		}
		
		public void run(){
			try{
				while (runningDTMFPlay) {
					DTMFPlayObject dpObj = dtmfPlayProcReqQue.dequeue();
					if(dpObj == null){
						try {
							Thread.sleep(TONE_PROC_MSECWAIT);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					
					switch(dpObj.event){
						case MID_PLAY_START_JOB:
							param = dpObj.dpParam;
							
							// Digits outside 0–15 would index past c_DTMFToneFileTable, so they
							// are dropped.
							if(param.event < 0 || param.event > 15)
								break;
							
							String filename="Tone/"+c_DTMFToneFileTable[param.event];
							startDTMFSound(filename);
							
							event = param.event;
							
							break;
							
						case MID_PLAY_STOP_JOB:
							param = dpObj.dpParam;
							
							// A stop acts only if it names the digit last started; a stop for any
							// other digit is ignored.
							if(event != param.event)
								break;
							else
								stopDTMFSound(UCClientSoundManager.NORMAL_STOP);
							
							break;
							
						default:
							break;
					}
				}
			}catch (Exception e) {
                String str = "Stop thread of DTMFPlayHandler by Exception";
                CMyLogger.writeError(str + System.getProperty("line.separator"));
				System.out.println(str);
				str = Log.getStackTraceString(e);
				CMyLogger.writeError(str + System.getProperty("line.separator"));
				System.out.println(str);
			}
		}
	}

	/**
	 * Only stores state and creates the queues; no thread runs and no table is read until start().
	 */
	public UCClientSoundManager(Context c, UCClientSoundManagerListener listener) {

		as = c.getResources().getAssets();
		soundManagerListener = listener;
		
		toneProcReqQue = new MyQueue<ToneObject>();
		runningTone = true;
		
		dtmfPlayProcReqQue = new MyQueue<DTMFPlayObject>();
		runningDTMFPlay = true;
	}


	/**
	 * Jobs enqueued before this call wait in the queues. It returns true only if both settings
	 * files were read, and & rather than && makes the PB file load even when the tone file fails.
	 */
	public boolean start() {

		toneHandler = new ToneHandler();
		toneHandler.start();

		dtmfPlayHandler = new DTMFPlayHandler();
		dtmfPlayHandler.start();

		// Playback starts here, not in startDTMFSound: the listener plays the loaded sample
		// looping (-1) and records the start time and stream id that the stop wait depends on.
		dtmfPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
	        @Override
	        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
	            
	        	float volume = (float) (UCClientAudioManager.getStreamVolume(UCClientAudioManager.getStreamType()) / UCClientAudioManager.getStreamMaxVolume(UCClientAudioManager.getStreamType()));

	        	if (status == 0) {
	        		startDTMFTime = System.currentTimeMillis();
	        		dtmfStreamId = soundPool.play(sampleId, volume, volume, 1, -1, 1.0f);
	        		isDTMFPlay = dtmfStreamId != 0;
	        		CMyLogger.writeTrace("UCClientSoundManager: Start Playing DTMF" + System.getProperty("line.separator"));
	        	} else {
	        		CMyLogger.writeError("UCClientSoundManager: Fail to Start DTMF" + System.getProperty("line.separator"));
	        		isDTMFPlay = false;
	        	}
	        }});
		
		return (readToneSettings("ToneSettings.txt") & readPBSettings("PBSettings.txt"));

	}

    
	/**
	 * Clears the run flags so both loops exit at their next check, and nulls toneTimer and
	 * pbTimer, which makes the set and kill helpers do nothing for them.
	 */
	public void stop(){
		if(toneHandler != null){
			runningTone = false;
			toneTimer = null;
			toneHandler = null;
		}
		
		if(dtmfPlayHandler != null){
			runningDTMFPlay = false;
			pbTimer = null;
			dtmfPlayHandler = null;
		}
	}


	/**
	 * Only builds a node and queues it. Times are in 10 ms units, and kind indexes pbTable when
	 * ToneHandler handles the job.
	 */
	public void registerPBJob (int ringingtime, int silenttime, int waittime, int direction, int level, int ch, int kind) {

		ToneParam pToneParam = new ToneParam();

		pToneParam.command = CID_PB;
		pToneParam.kind = kind;
		pToneParam.level = level;
		pToneParam.direction = direction;
		pToneParam.ch = ch;
		pToneParam.waittime = waittime;
		pToneParam.ringingtime = ringingtime;
		pToneParam.silenttime = silenttime;
		pToneParam.next = null;
	
		ToneObject obj = new ToneObject();
		obj.event = MID_REGISTER_PB_JOB;
		obj.toneParam = pToneParam;

		toneProcReqQue.enqueue(obj);

	}

	/**
	 * soundid indexes toneTable and toneAttribute, so it must be 0–255; its ringing time is
	 * whatever readToneSettings loaded for that row.
	 */
	public void registerToneJob(int soundid, int level, int direction, int ch) {
		ToneParam pToneParam = new ToneParam();
	
		pToneParam.command = CID_TONE;
		pToneParam.kind = soundid;
		pToneParam.level = level;
		pToneParam.direction = direction;
		pToneParam.ch = ch;
		pToneParam.waittime = 0;
		pToneParam.ringingtime = toneAttribute[soundid];
		pToneParam.silenttime = 0;
		pToneParam.toneFileName = String.valueOf(toneTable[pToneParam.kind]);
		pToneParam.next = null;
	
		ToneObject obj = new ToneObject();
		obj.event = MID_REGISTER_TONE_JOB;
		obj.toneParam = pToneParam;

        	toneProcReqQue.enqueue(obj);
	}

	/**
	 * A beep of 1 queues "STOP", cancelling the current tone. Any other value plays recall.wav
	 * locally at the ring stream's maximum level, and a new tonePool then uses the ring stream.
	 */
	public void registerBeepJob(int beep) {
		ToneParam pToneParam = new ToneParam();
	
		pToneParam.command = CID_TONE;
		pToneParam.kind = beep;
		pToneParam.level = (int)UCClientAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);   //default
		pToneParam.direction = LOCAL_OUTPUT;   //default
		pToneParam.ch = 0;
		pToneParam.waittime = 0;
		pToneParam.ringingtime = 0;
		pToneParam.silenttime = 0;
		if(beep == 1){
		pToneParam.toneFileName = String.valueOf("STOP");
		}else{
		pToneParam.toneFileName = String.valueOf("recall.wav");
		}
		pToneParam.next = null;
	
		ToneObject obj = new ToneObject();
		obj.event = MID_REGISTER_TONE_JOB;
		obj.toneParam = pToneParam;

        	toneProcReqQue.enqueue(obj);
	}

	public void registerDTMFPlayJob(byte event, boolean e, boolean r, int volume, int duration){
		DTMFPlayParam param = new DTMFPlayParam();

		param.event = event;
		param.e = e;
		param.r = r;
		param.volume = volume;
		param.duration = duration;
	
		DTMFPlayObject obj = new DTMFPlayObject();
		// Example: for one digit, (e false, duration 0), then (false, 160), then (true, 320)
		// produce one start job and one stop job.
		if(e)
			obj.event = MID_PLAY_STOP_JOB;
		else{
			if(duration == 0)
				obj.event = MID_PLAY_START_JOB;
			else
				//only keep the start_play job sent when duration==0
				return;
		}
		obj.dpParam = param;
		dtmfPlayProcReqQue.enqueue(obj);
	}
	
	
	public void setDuration(int duration){
	    playDuration = duration;
	}
	
	/**
	 * Example: 3 reads "ToneSettings_3.txt". The result is ignored, and a missing file leaves the
	 * table unchanged.
	 */
	public void setCountryToneType(int countryToneType) {
		String tmp = "ToneSettings_"+countryToneType+".txt";
		readToneSettings(tmp);
	}
	
	/**
	 * Returns false when a DTMF stream was active and has been force-stopped, and true when
	 * nothing was playing. The stop runs on the caller's thread and can sleep for the playDuration
	 * wait.
	 */
	public boolean terminateDTMFPlayJob() {
		boolean ret = true;
		if(dtmfStreamId != 0){	
			stopDTMFSound(FORCE_STOP);
			ret = false;
		}
		return ret;
	}


    public void setAudioLauncher(UCClientAudioLauncher l) {
        audio_app = l;
    }

    /**
     * get packet time used for RTP sound.
     */
    public int getPTime() {
    	return m_packettime;
    }
    
    /**
     * set packet time used for RTP sound.
     */
    public void setPTime(int packettime) {
    	m_packettime = packettime;
    }

    
	/**
	 * Returns false only on IOException; a missing file leaves pbTable as it was.
	 */
	private boolean readPBSettings(String tablefilename)
	{
		InputStream is1;
		boolean ret = false;

		try 
		{
			is1 = as.open(tablefilename);
			BufferedReader br = new BufferedReader(new InputStreamReader(is1));
			
			// Reads at most 256 lines into fixed 256-character rows. A longer line throws
			// IndexOutOfBoundsException, which is not caught here. Rows are not cleared, so
			// shorter lines keep leftover characters from earlier content. The file names made
			// from a row are trimmed of its unused ('\0') characters.
			for(int i=0; i<MAX_TONE_LINE_LENGTH; i++)
			{
				String linebuf=br.readLine();
				if(linebuf==null) break; // EOF
				
				linebuf.getChars(0, linebuf.length(), pbTable[i], 0);
			}
			br.close();
			is1.close();
			
			ret = true;
		} 
		catch (IOException e)
		{
		}
		
		return ret;
	}

	/**
	 * Each line is "file [ringtime]", split at the first space: "a.wav 300" gives toneTable[i]
	 * "a.wav" and toneAttribute[i] 300, or 3000 ms. The first empty line ends reading, and a
	 * non-numeric second part throws NumberFormatException, which is not caught.
	 */
	private boolean readToneSettings(String tablefilename)
	{
		InputStream is1;
		boolean ret = false;

		try
		{
			is1 = as.open(tablefilename);
			BufferedReader br = new BufferedReader(new InputStreamReader(is1));

			for(int i=0; i<MAX_TONE_LINE_LENGTH; i++)
			{
				String linebuf=br.readLine();
				if( (linebuf == null) || (linebuf.length() <= 0) ){
					// EOF or linebuff is blank
					break;   
				}else{
					String[] splitline = linebuf.split(" ",2);
					toneTable[i] = splitline[0].toCharArray();

					if(splitline.length > 1)
						toneAttribute[i] = Integer.parseInt(splitline[1]);
					else
						toneAttribute[i] = 0;
				}
			}
			br.close();
			is1.close();
			ret = true;
		}
		catch (IOException e)
		{
			ret = false;
		}

		return ret;
	}

	/**
	 * Each call schedules one more one-shot task; earlier tasks stay scheduled unless
	 * killToneTimer runs.
	 */
	private void setToneTimer(int delay) {
		if(toneTimer != null){
			toneTimer.schedule (new ToneTimerTask(), delay);
		}
	}

	private void killToneTimer() {
		if(toneTimer != null){
			// A cancelled Timer cannot schedule again, so a new one replaces it.
			toneTimer.cancel();
			toneTimer.purge();
			toneTimer = new Timer();
		}
	}

	private void setPBTimer(int delay) {
		if(pbTimer != null){
			pbTimer.schedule(new PBTimerTask(), delay);
		}
	}

	private void killPBTimer() {
		if(pbTimer != null){
			pbTimer.cancel();
			pbTimer.purge();
			pbTimer= new Timer();
		}
	}


	/**
	 * @param fname sound file name
	 * @param volume volume (not used)
	 * @param dir output direction
	 */
	private void startSound(String fname, int volume, int dir){
		// The volume argument is not used; an unknown dir plays nothing.
		switch(dir){
		case LOCAL_OUTPUT:
			startToneSound(fname);
			break;
		case NETWORK_OUTPUT:
			startRtpSound(fname);
			break;
		case BOTH_OUTPUT:
			startRtpSound(fname);
			startToneSound(fname);
			break;
		default:
			break;
		}
	}

	/**
	 * stop sound
	 */
	public void stopSound() {
			
		stopRtpSound();
		
   		stopToneSound(NORMAL_STOP);
	}


	/**
	 * Switches only the network stream to another file and leaves the local sound unchanged.
	 */
	private void setNextWavFile(String fname){
		stopRtpSound();
		startRtpSound(fname);
	}
	
	// play tone sound
	private void startToneSound(String fname) {
		// Only queues a load, and the listener starts play. isTonePlay is set before the load so a
		// stop called meanwhile waits for the listener.
		try {
            if (isTonePlay) {
                stopToneSound(FORCE_STOP);
            }
			
			
			synchronized(tonePoolLock) {
				// The stream type is fixed when the pool is created. stopToneSound releases the
				// pool, so each tone after a stop takes its type from its own file name.
				if(tonePool == null) {
					if(fname.contains("recall.wav")) {
						tonePool = new SoundPool(1, AudioManager.STREAM_RING, 0);
					} else {
						tonePool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
					}
				}
				if(tonePoolOnLoadListener == null) {
					// pool set OnLoadCompleteListener.
					tonePoolOnLoadListener = new TonePoolOnLoadCompleteListener();
					tonePool.setOnLoadCompleteListener(tonePoolOnLoadListener);
				}
				
				asfdTone = as.openFd(fname);
				
				CMyLogger.writeTrace("UCClientSoundManager: Load Tone File=" + fname + System.getProperty("line.separator"));
				isTonePlay = true;

				toneSoundId = tonePool.load(asfdTone, 1);

			}
		} catch (IOException e) {
			CMyLogger.writeError("UCClientSoundManager: Failed to Load Tone File:" + fname + " Msg=" + e.getMessage() + System.getProperty("line.separator"));
		}
		
	}

	// stop tone sound
	private void stopToneSound(int event) {
		// ----------------------------------------------------------------------------
		// keep playing for at least playDuration after start to play
		// ----------------------------------------------------------------------------
		if(isTonePlay){
			// Waits until the load-complete listener has set a stream id; if the load or the play
			// failed, that id stays 0 and the listener clears isTonePlay, which ends the wait.
			while(toneStreamId == 0 && isTonePlay){
				try {
					Thread.sleep(1);
				} catch (InterruptedException ex) {
				}
			}

			stopToneTime = System.currentTimeMillis();
			// Example: with playDuration 200 and play started 50 ms ago, this sleeps 150 ms;
			// otherwise it sleeps a fixed 100 ms. The sleep runs on the calling thread.
			long tmp = playDuration - (stopToneTime - startToneTime);
			if(tmp > 0){
				try {
					Thread.sleep(tmp);
				} catch (InterruptedException ex) {
				}
			}
			else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
				}
			}
		// ----------------------------------------------------------------------------

	        switch(event){
	        case NORMAL_STOP:
	        	CMyLogger.writeTrace("UCClientSoundManager: Stop Playing Tone Normally" + System.getProperty("line.separator"));
	        	break;
	        case FORCE_STOP:
	        	CMyLogger.writeTrace("UCClientSoundManager: Stop Playing Tone by force" + System.getProperty("line.separator"));
	        	break;
	        default:
	        	break;
	        }
			// Releasing and nulling the pool makes the next startToneSound create a new pool with
			// a new listener.
			synchronized(tonePoolLock){
				if(tonePool != null){
					tonePool.stop(toneStreamId);
					tonePool.unload(toneSoundId);
					tonePool.release();
					tonePool = null;
					tonePoolOnLoadListener = null;
				}


System.out.println("UCClientSoundManager.stopToneSound toneStreamId:"+toneStreamId);
				isTonePlay = false;
		        startToneTime = 0;
		        stopToneTime = 0;
				toneStreamId = 0;
				try {
					asfdTone.close();
				} catch (IOException e) {
					CMyLogger.writeError("UCClientSoundManager: Failed to close Tone Audio File. Msg=" + e.getMessage() + System.getProperty("line.separator"));
				}

			}
		}
	}

	
	// play DTMF sound
	private void startDTMFSound(String fname) {
		try {
            if (isDTMFPlay) {
            	stopDTMFSound(FORCE_STOP);
            }
			
			asfdDTMF = as.openFd(fname);
			CMyLogger.writeTrace("UCClientSoundManager: Load DTMF File=" + fname + System.getProperty("line.separator"));
			isDTMFPlay = true;
			dtmfSoundId = dtmfPool.load(asfdDTMF, 1);
			
		} catch (IOException e) {
			CMyLogger.writeError("UCClientSoundManager: Failed to Load DTMF File:" + fname + " Msg=" + e.getMessage() + System.getProperty("line.separator"));
		}
		
	}

	// stop DTMF sound
	private void stopDTMFSound(int event) {
		if(isDTMFPlay){
			// ----------------------------------------------------------------------------
			// keep playing for at least playDuration after start to play
			// ----------------------------------------------------------------------------
			// Waits for the load-complete listener, which clears isDTMFPlay when the load or the
			// play fails.
			while(dtmfStreamId == 0 && isDTMFPlay){
				try {
					Thread.sleep(1);
				} catch (InterruptedException ex) {
				}
			}
			isDTMFPlay = false;

			stopDTMFTime = System.currentTimeMillis();
			long tmp = playDuration - (stopDTMFTime - startDTMFTime);
			if(tmp > 0){
				try {
					Thread.sleep(tmp);
				} catch (InterruptedException ex) {
				}
			}
			else{
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
				}
			}
			// ----------------------------------------------------------------------------

	        switch(event){
	        case NORMAL_STOP:
	        	CMyLogger.writeTrace("UCClientSoundManager: Stop Playing DTMF Normally" + System.getProperty("line.separator"));
	        	break;
	        case FORCE_STOP:
	        	CMyLogger.writeTrace("UCClientSoundManager: Stop Playing DTMF by force" + System.getProperty("line.separator"));
	        	break;
	        default:
	        	break;
	        }
			// dtmfPool is only stopped and unloaded, so the listener set in start() stays
			// installed.
			dtmfPool.stop(dtmfStreamId);
			dtmfPool.unload(dtmfSoundId);
			
	        startDTMFTime = 0;
	        stopDTMFTime = 0;
			dtmfStreamId = 0;
			try {
				asfdDTMF.close();
			} catch (IOException e) {
				CMyLogger.writeError("UCClientSoundManager: Failed to close DTMF Audio File. Msg=" + e.getMessage() + System.getProperty("line.separator"));
			}

		}
	}
	
    /**
     * Restarts each active stream from its loaded sample with a freshly read volume, looping
     * again; a stream whose id is 0 is left alone.
     */
    public void restartAudioSound() {
        if (toneStreamId != 0) {
        	CMyLogger.writeTrace("UCClientSoundManager: Restart to play Tone" + System.getProperty("line.separator"));
    		float volume = (float) (UCClientAudioManager.getStreamVolume(AudioManager.STREAM_RING) / UCClientAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
			
        	if(tonePool != null){
        		tonePool.stop(toneStreamId);
  				toneStreamId = tonePool.play(toneSoundId, volume, volume, 1, -1, 1.0f);
          		isTonePlay = toneStreamId != 0;
  			}
        }        
        if (dtmfStreamId != 0) {
        	CMyLogger.writeTrace("UCClientSoundManager: Restart to play DTMF" + System.getProperty("line.separator"));
        	float volume = (float) (UCClientAudioManager.getStreamVolume(UCClientAudioManager.getStreamType()) / UCClientAudioManager.getStreamMaxVolume(UCClientAudioManager.getStreamType()));
			dtmfPool.stop(dtmfStreamId);
			dtmfStreamId = dtmfPool.play(dtmfSoundId, volume, volume, 1, -1, 1.0f);
     		isDTMFPlay = dtmfStreamId != 0;
        }
    }
    
	// play RTP sound
	private void startRtpSound(String fname) {
        if (audio_app != null) {
            if (audio_app.isRunning() == UCClientAudioLauncher.UCCLIENT_COMMUNICATION_RECEIVER_RUNNING || audio_app.isRunning() == UCClientAudioLauncher.UCCLIENT_COMMUNICATION_STOPPED) {
                return;
            } 
            	           
            audio_app.stopDTMF();
            
            audio_app.startDTMF(fname,m_PBKind,m_packettime);
        }
	}

	private void stopRtpSound() {
        if (audio_app != null) {
			if ( audio_app.isRunning() == UCClientAudioLauncher.UCCLIENT_COMMUNICATION_RECEIVER_RUNNING || audio_app.isRunning() == UCClientAudioLauncher.UCCLIENT_COMMUNICATION_STOPPED) {
                return;
            } 
			audio_app.stopDTMF();
			
		}
	}

	public boolean isTonePlay(){
		return isTonePlay;
	}

	/**
	 * digit must be 0–15, or the table index is out of range.
	 */
	public String getPBToneFileName(int digit){
		String toneFileName = "Tone/"+c_DTMFToneFileTable[digit];
		return toneFileName;
	}  
	
	/**
	 * Installed on each new tonePool. It plays the sample looping and sets the startToneTime and
	 * toneStreamId that stopToneSound waits for.
	 */
	private class TonePoolOnLoadCompleteListener implements SoundPool.OnLoadCompleteListener {
		public TonePoolOnLoadCompleteListener() {
		}
		@Override
		public void onLoadComplete(SoundPool tonePool, int sampleId, int status) {
        	float volume = (float) (UCClientAudioManager.getStreamVolume(UCClientAudioManager.getStreamType()) / UCClientAudioManager.getStreamMaxVolume(UCClientAudioManager.getStreamType()));
        	if (status == 0) {
        		startToneTime = System.currentTimeMillis();
				toneStreamId = tonePool.play(sampleId, volume, volume, 1, -1, 1.0f);
				isTonePlay = toneStreamId != 0;
				CMyLogger.writeTrace("UCClientSoundManager: Start Playing Tone" + System.getProperty("line.separator"));
System.out.println("UCClientSoundManager.setOnLoadCompleteListener toneStreamId:"+toneStreamId);
			} else {
				CMyLogger.writeError("UCClientSoundManager: Fail to Start Tone" + System.getProperty("line.separator"));
				isTonePlay = false;
			}
		}
	}

}
