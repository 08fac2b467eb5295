/*
 * Runs one background thread that fires timeout callbacks for timers keyed by integer invoke ids.
 * Callers add, reset, remove or pop timers in a list kept in ascending order of expiry time,
 * guarded by the instance lock. The clock thread takes each expired head entry under the lock,
 * fires it outside the lock, then waits until the next head expires or until insertNode or
 * stopClock notifies it. getInstance creates the instance and starts its thread on the first call.
 */
package com.renvovia.plugins.ntsvr;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class NsTimer implements Runnable {
	public final static int NSSOCKET_KEEP_ALIVE_TIMER_ID = -1;
	public final static int NSSOCKET_RECONNECT_TIMER_ID = -2;
	public final static int NSLICENSE_LICENSE_TIMER_ID = -3;
	public final static int NSLICENSE_DEMO_TIMER_ID = -4;
	public final static int LOGIN_TIMEOUT = -5;

	static final Logger log = org.apache.log4j.Logger.getLogger(NsSocket.class);

	private boolean m_bKeepRunning = true;
	private List<TimerNode> m_timerList = new LinkedList<TimerNode>();
	private static NsTimer _instance;
	private Thread m_thread;
	// Set when a new head is inserted, so a notify sent before the clock thread waits is not lost.
	private boolean m_bHeadInserted;
	
	/**
	 * One pending timer with an absolute expiry taken from the clock at construction or reset, so
	 * a duration of 5000 ms set at time 1000 expires at 6000.
	 */
	class TimerNode {
		private int m_nInvokeId;
		private long m_lExpiredTime;
		private Object m_extraInfo;
		private ITimeoutListener m_listener;
		
		public TimerNode(int nInvokeId, int nDuration, Object extraInfo, ITimeoutListener listener) {
			m_nInvokeId = nInvokeId;
			m_lExpiredTime = System.currentTimeMillis() + nDuration;
			m_extraInfo = extraInfo;
			m_listener = listener;
		}
		
		public int getInvokeID() {
			return m_nInvokeId;
		}
		
		public long getExpiredTime() {
			return m_lExpiredTime;
		}
		
		public Object getExtraInfo() {
			return m_extraInfo;
		}
		
		public void resetTime(int nDuration) {
			m_lExpiredTime = System.currentTimeMillis() + nDuration;
		}
		
		/**
		 * Called on the clock thread without the NsTimer lock held; a null listener lets the timer
		 * expire with no callback.
		 */
		public void fireTimer() {
			if (m_listener != null) {
				m_listener.OnTimeout(m_nInvokeId, m_extraInfo);
			}
		}
	}
	
	private NsTimer() {}
	
	/**
	 * Synchronized so concurrent first calls create and start only one clock thread.
	 */
	public static synchronized NsTimer getInstance() {
		if (_instance == null) {
			_instance = new NsTimer();
			_instance.startClock();
		}
		
		return _instance;
	}
	
	/**
	 * Always returns true; a duplicate id becomes a separate entry.
	 */
	public boolean addTimer(int nInvokeId, int nDuration, Object extraInfo, ITimeoutListener listener) {
		boolean bResult = false;
		TimerNode node = new TimerNode(nInvokeId, nDuration, extraInfo, listener);
		if (node != null) {
			this.insertNode(node);
			bResult = true;
		}
		return bResult;
	}
	
	/**
	 * Removes only the first match, which is the one expiring soonest; returns false if no timer
	 * with this id is pending, including one that has already fired.
	 */
	public boolean removeTimer(int nInvokeId) {
		synchronized (this) {
			boolean bResult = false;
			for (int ii = 0; ii < m_timerList.size(); ++ii) {
				if (m_timerList.get(ii).getInvokeID() == nInvokeId) {
					m_timerList.remove(ii);
					bResult = true;
					break;
				}
			}
			return bResult;
		}
	}
	
	/**
	 * Returns null both when no timer matches and when the matching timer's extra info is null.
	 */
	public Object popTimer(int nInvokeId) {
		synchronized (this) {
			Object extraInfo = null;
			for (int ii = 0; ii < m_timerList.size(); ++ii) {
				if (m_timerList.get(ii).getInvokeID() == nInvokeId) {
					extraInfo = m_timerList.get(ii).m_extraInfo;
					m_timerList.remove(ii);
					break;
				}
			}
			return extraInfo;
		}
	}
	
	// Keeps the list sorted by expiry time; wakes the clock thread when the head changes.
	private void insertNode(TimerNode node) {
		synchronized (this) {
			int ii;
			// Scans from the tail, so equal expiry times go after existing ones; for expiries 100
			// and 200, a new 150 stops at 100 and goes in at index 1.
			for (ii = m_timerList.size() - 1; ii >= 0; --ii) {
				if (m_timerList.get(ii).getExpiredTime() <= node.getExpiredTime()) {
					m_timerList.add(ii+1, node);
					break;
				}
			}
			// Nothing expires at or before the new node, so it becomes the head and the clock
			// thread's current wait may be too long.
			if (ii < 0) {
				m_timerList.add(0, node);
				m_bHeadInserted = true;
				notify();
			}
		}
	}
	
	public void resetTimer(int nInvokeId, int nDuration) {
		synchronized (this) {
			int ii = 0;
			for (ii = 0; ii < m_timerList.size(); ++ii) {
				if (m_timerList.get(ii).getInvokeID() == nInvokeId) {
					TimerNode node = m_timerList.get(ii);
					// Re-inserted rather than updated in place because the new expiry can move the
					// node anywhere in the sorted order; insertNode re-enters the same lock.
					m_timerList.remove(ii);
					
					if (node != null) {
						node.resetTime(nDuration);
						this.insertNode(node);
					}
					break;	
				}
			}
		}
	}
	
	public void startClock() {
		m_bKeepRunning = true;
		m_thread = new Thread(this);
		m_thread.start();
	}
	
	public void stopClock() {
		m_bKeepRunning = false;
		synchronized (this) {
			this.notify();
		}
		if (m_thread != null) {
			m_thread = null;
		}
	}
	
	@Override
	public void run() {
		if (log.isInfoEnabled()) {
			log.info("Timer Thread is running");
		}
		while (m_bKeepRunning) {
			try {
				long lWaitTime = checkTimers();
				
				synchronized (this) {
					// A wait time of 0 blocks until notified by insertNode or stopClock. A head
					// inserted since the last wait, whose notify may have come before this wait, is
					// taken up by the loop at once.
					if (!m_bHeadInserted) {
						this.wait(lWaitTime);
					}
					m_bHeadInserted = false;
				}
				
			} catch (InterruptedException e) {
				
			}
		}
		if (log.isInfoEnabled()) {
			log.info("Timer Thread exited");
		}
	}
	
	private long checkTimers() {
		long lResult = 0;
		
		long lCurrTime = System.currentTimeMillis();
		
		TimerNode node = null;
		// Takes expired nodes one at a time so that listeners run without the lock and can add or
		// remove timers.
		while ((node = getExpiredTimer(lCurrTime)) != null) {
			node.fireTimer();
		}
		
		synchronized (this) {
			if (m_timerList.size() > 0) {
				node = m_timerList.get(0);
				if (node != null) {
					// Can be zero or negative only when a timer was inserted at the head after
					// getExpiredTimer ran; insertNode then set m_bHeadInserted, so run() does not wait.
					lResult = node.getExpiredTime() - lCurrTime;	
				}
			}
		}
		return lResult;
	}
	
	/**
	 * Uses one timestamp for the whole pass, so a timer that expires during the callbacks is
	 * handled on the next loop.
	 */
	private TimerNode getExpiredTimer(long lCurrTime) {
		synchronized (this) {
			while (m_timerList.size() > 0) {
				TimerNode node = m_timerList.get(0);
				if (node == null) {
					m_timerList.remove(0);
					continue;
				}
				
				if (node.getExpiredTime() <= lCurrTime) {
					m_timerList.remove(0);
					return node;
				}
				break;
			}
			return null;
		}
	}
}
