package com.renvovia.plugins.ntsvr;

import android.os.Handler;
import android.os.Message;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * License monitor for the COPYKEY service. It reads the product and maintenance expiry keys,
 * derives a RunningMode from them and drives two NsTimer timers: id -3 for periodic rechecks and
 * id -4 for the demo period.
 */
public class NsLicense extends SvcSubscriber
{
	static final Logger log = Logger.getLogger(NsSocket.class);
	public final int LICENSE_EVENT_COPYKEY_CHANGED = 57;
	public static final String ExpiredDateKey = "E_EXP";
	public static final String MaintenanceDateKey = "E_MAN";
	public static final String NoExpirationDate = "999999";
	
	/**
	 * 864 * 100000 = 86,400,000 ms is one day, so this is 1,209,600,000 ms. Each factor is cast to
	 * long so the product is computed in long arithmetic.
	 */
	public static final long DURATION_14_DAYS_IN_MS  = (long)864 * (long)100000 * (long)14;
	public static final int DEMO_MODE_PERIOD = 3600000;           //One hour
	public static final int LONG_CHECK_INTERVAL = 43200000;       // 12 hours
	public static final int SHORT_CHECK_INTERVAL = 10000;         // 10 seconds
	   
	public enum RunningMode
	{
		Zombie,
		Demo,
		Normal,
		Enhanced
	};
	/**
	 * Indexed by RunningMode ordinal order (Zombie, Demo, Normal, Enhanced). Reordering either the
	 * enum or this array breaks getLicenseInfo.
	 */
	public static String[] _StrRunningMode = new String[] { "Demo Expired", "Demo Only", "Running - Normal", "Running - Enhanced" };

	public enum  LicenseStatus
	{
		OK,					// good for a little while
		OK_AlmostExpired,	// about to expire 
		Expired
	};
	
	private boolean m_bDemoStarted;	// flag to attempt to discern if the Demo timer is started
	private boolean m_bLicenseTimerStarted;	// flag to attempt to discern if the license check timer is started

	private String m_strExpirationDate;
	private String m_strMaintenanceDate;
	public Calendar m_dtReleaseDate;					// date when this release was built
	private boolean m_bReleaseTooNew;					// flag to indicate if the current release is newer than the maintenance lease expiration
	protected RunningMode m_eRunningMode;				// current operating mode

	private Calendar m_dtProductExpirationDate;			// system product lease expiration date
	private Calendar m_dtMaintenanceExpirationDate;		// system maintenance lease expiration date
	private LicenseStatus m_eProduct;					// product licese expiration status
	private LicenseStatus m_eMaintenance;				// maintenance license expiration status

	/**
	 * Maps a wire integer to a mode. Any value outside 0..3 falls back to Zombie, the most
	 * restrictive mode.
	 */
	public static RunningMode convertToRunningMode(int pMode)
	{
		RunningMode result;

		switch (pMode)
		{
			case 0:
				result = RunningMode.Zombie;
			break;

			case 1:
				result = RunningMode.Demo;
			break;

			case 2:
				result = RunningMode.Normal;
			break;

			case 3: 
				result = RunningMode.Enhanced;
			break;

			default:
				result = RunningMode.Zombie;
			break;
		}

		return result;
	}
	
	public RunningMode getCurrentMode()
	{
		return m_eRunningMode;
	}	
	
	public LicenseStatus getMaintenanceExpirationStatus()
	{
		return m_eMaintenance;
	}

	
	public LicenseStatus getProductExpirationStatus()
	{
		return m_eProduct;
	}

	/**
	 * Starts in Demo with both licenses Expired and both dates at the same fallback date
	 * ConvertDate uses. Until the first key responses arrive, the mode is Demo.
	 */
	public NsLicense(Calendar dtReleaseDate)
	{
		super();
		strService = "COPYKEY";

		m_dtReleaseDate = dtReleaseDate;	// date when this release was built
		m_bReleaseTooNew = false;			// flag to indicate if the current release is newer than the maintenance lease expiration
		m_eRunningMode = RunningMode.Demo;

		m_dtProductExpirationDate = new GregorianCalendar(2001,11,1);		// system product lease expiration date
		m_dtMaintenanceExpirationDate =new GregorianCalendar(2001,11,1);
		m_eProduct = LicenseStatus.Expired;		// product licese expiration status
		m_eMaintenance = LicenseStatus.Expired;	// maintenance license expiration status

		m_bDemoStarted = false;
		m_bLicenseTimerStarted = false;
		
	}

	public void subscribe(NsClient Sc)
	{
		this.ns = Sc;
	}

	/**
	 * ns must already be set by subscribe, or this dereferences null. The handler is kept for
	 * expiry notices sent from the response callbacks, so call this before ReadLicenses.
	 */
	public void registerMonitor(final Handler handler)
	{
		hdlexp = handler;
		this.ns.RegisterEventHandler("COPYKEYCHANGED", new IMessageHandler() 
			{
				public void OnMessageReceived(NsMessage objMsg) 
				{
					onCopyKeyChangedEvt(objMsg);
				}
			});
			
		this.ns.RegisterEventHandler("SRVSTATUSEVT", new IMessageHandler() 
			{
				public void OnMessageReceived(NsMessage objMsg) 
				{
					onNsLicenseStatusEvt(objMsg);
				}
			});
			
	}
	private Handler hdlexp;
	// notify the operating mode has changed
	public void OnModeChanged(RunningMode eNewMode)
	{
	}

	/**
	 * The recheck timer is removed and its flag cleared before ReadLicenses. This lets the next
	 * UpdateMode start a fresh timer with an interval chosen for the new mode, instead of keeping
	 * the old interval.
	 */
	private void onCopyKeyChangedEvt(NsMessage msg)
	{
		//clear the existing license status information and fire another event.
		NsTimer.getInstance().removeTimer(-3);
		NTServerPlugin.LicenseNotifyEvent(LICENSE_EVENT_COPYKEY_CHANGED, "","");
		m_bLicenseTimerStarted = false;
		ReadLicenses();
	}

	/**
	 * Only EvtNsLicenseStatus messages change the mode. It is set directly, without the Zombie
	 * guard or timer handling in UpdateMode.
	 */
	public void onNsLicenseStatusEvt(NsMessage msg)
	{
		if (msg == null) return;
		if (msg instanceof EvtNsLicenseStatus)
		{
			EvtNsLicenseStatus rsp = (EvtNsLicenseStatus)msg;
			m_eRunningMode = rsp.getRunningMode();
			
		}
	}

	// read and process the NTSVR expiration and maintenance keys
	public void ReadLicenses()
	{
		if (log.isTraceEnabled())
		{
			log.trace(String.format("Start monitoring license"));
		}

		CheckKey(ExpiredDateKey, new IMessageHandler()
		{
			public void OnMessageReceived(NsMessage objMsg)
			{
				OnExpirationDateRsp(objMsg);
			}
		});

		CheckKey(MaintenanceDateKey, new IMessageHandler()
		{
			public void OnMessageReceived(NsMessage objMsg) 
			{
				OnMaintenanceDateRsp(objMsg);
			}
		});
	}

	public static class LicenseInfo
	{
		String message;
		String licenseMode;
		String expireDate;
		String maintDate;
		String prodStatus;
		String maintStatus;
	}
	
	/**
	 * Dates are formatted with month, day and year, each without zero padding. m_eRunningMode must
	 * not be null, or the switch throws.
	 */
	public LicenseInfo getLicenseInfo()
	{
		SimpleDateFormat dtformatter = new SimpleDateFormat("M-d-y");
		LicenseInfo lic = new LicenseInfo();

		switch (m_eRunningMode)
		{
		case  Zombie:
			lic.licenseMode =  _StrRunningMode[0];
			break;
		case Demo: 
			lic.licenseMode = _StrRunningMode[1];
			break;
		case Normal: 
			lic.licenseMode = _StrRunningMode[2];
			break;
		case Enhanced: 
			lic.licenseMode = _StrRunningMode[3];
			break;
		}

		lic.expireDate = dtformatter.format(m_dtProductExpirationDate.getTime());
		lic.maintDate = dtformatter.format(m_dtMaintenanceExpirationDate.getTime());
		lic.prodStatus = m_eProduct.toString();
		lic.maintStatus = m_eMaintenance.toString();
		return lic;
	}

	// return a printable message for the product expiration status
	public String getProductExpirationMessage()
	{
		String strResult = "";
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");

		// A product license that is OK yields an empty string, unlike the maintenance message.
		switch (getProductExpirationStatus())
		{
			case Expired:
					strResult = "EXPIRED on: " + sdf.format(m_dtProductExpirationDate.getTime());
					break;
				case OK_AlmostExpired: 
					strResult = "will expire on: " + sdf.format(m_dtProductExpirationDate.getTime());
					break;
				default: 
					break;
		}

		if (log.isDebugEnabled())
			log.debug(strResult);

		return strResult;
	}

	// return a printable message for the maintenance expiration status
	public String getMaintenanceExpirationMessage()
	{
		String strResult = "";

		// When the release is newer than the maintenance date, the message is always empty,
		// whatever the status.
		if (!m_bReleaseTooNew)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");

			switch (getMaintenanceExpirationStatus())
			{
				case Expired:
					strResult = "EXPIRED on: " + sdf.format(m_dtMaintenanceExpirationDate.getTime());
					break;
				case OK_AlmostExpired:
					strResult = "will Expire on: " + sdf.format(m_dtMaintenanceExpirationDate.getTime());
					break;
				default:
					strResult = "is good through: " + sdf.format(m_dtMaintenanceExpirationDate.getTime());
					break;
			}
		}

		if (log.isDebugEnabled())
			log.debug(strResult);

		return strResult;
	}

	// attempt to update the operating mode
	protected void UpdateMode(RunningMode eNewMode)
	{
		if (log.isInfoEnabled())
			log.info("Update mode =" + eNewMode.toString());

		if (m_eRunningMode != eNewMode)
		{
			// Zombie never returns to Demo. Only a non-Demo mode such as Normal can replace it.
			if ((eNewMode == RunningMode.Demo) && (m_eRunningMode == RunningMode.Zombie))
			{
				// Can't leave a Zombie state
				return;
			}

			m_eRunningMode = eNewMode;
			OnModeChanged(m_eRunningMode);
		}

		// The interval is fixed when the timer is first added. A later mode change does not alter
		// it until the timer is removed and the flag is cleared.
		if (!m_bLicenseTimerStarted)
		{
			m_bLicenseTimerStarted = true;
			// start the license check timer: short interval unless licensed, 12 hours otherwise
			NsTimer.getInstance().addTimer(-3, 
				((m_eRunningMode != RunningMode.Normal) && (m_eRunningMode != RunningMode.Enhanced)) ? SHORT_CHECK_INTERVAL : LONG_CHECK_INTERVAL, null,new ITimeoutListener()
				{
					public void OnTimeout(int nInvokeId, Object obj) {
	                    OnLicenseCheckTimeout(obj);
					}
				});
		}

		// m_bDemoStarted keeps a second demo timer from being added while one is pending. Leaving
		// Demo removes the timer, so a later return to Demo starts a new full hour.
		if (m_eRunningMode == RunningMode.Demo)
		{
			// start the demo timer
			if (!m_bDemoStarted)
			{
				m_bDemoStarted = true;
				NsTimer.getInstance().addTimer(-4, DEMO_MODE_PERIOD,  null, new ITimeoutListener() {
					
					@Override
					public void OnTimeout(int Id, Object obj) {
						OnDemoTimeout(obj);
						
					}
				});
			}
		}
		else if (m_bDemoStarted)
		{
			NsTimer.getInstance().removeTimer(-4); // Stop the demo timer, it is not in demo mode
			m_bDemoStarted = false;
		}
	}

	// check the current operating mode
	protected RunningMode CheckMode()
	{
		RunningMode eNewMode = RunningMode.Normal;

		if (m_bReleaseTooNew || (m_eProduct == LicenseStatus.Expired))
			eNewMode = RunningMode.Demo;

		return eNewMode;
	}

	// update the license information from the specified message
	protected boolean CheckKey(String strKey, IMessageHandler listener)
	{
		boolean bResult = false;

		// The request object is freshly constructed, so the null check below always passes. The
		// result is whatever SendRequest reports.
		ReqNsCheckKey req = new ReqNsCheckKey(strKey, "", 0, true);
		if (req != null)
		{
			// send the message
			bResult = ns.SendRequest(req, listener);
		}

		return bResult;
	}

	public void OnExpirationDateRsp(NsMessage msg)
	{
		if (msg == null) return;
		if (msg instanceof RspNsCheckKey)
		{
			RspNsCheckKey rsp = (RspNsCheckKey)msg;

			if (log.isDebugEnabled())
				log.debug("Outcome=" + rsp.getOutcome() + " desc=" + rsp.getDescription());

			// Only outcome "0" is parsed. Any other outcome is treated like no expiration: a
			// far-future date and status OK.
			if (rsp.getOutcome().compareTo("0")==0)
			{
				m_strExpirationDate = rsp.getDescription();

				Calendar dtExpire = new GregorianCalendar();
				// dtExpire is a separate calendar, so a failed parse never overwrites the stored
				// product date with the fallback date.
				switch (ConvertDate(rsp.getDescription(), dtExpire))
				{
				case -1:
				case 0:
					// bogus date or no expiration date
					m_dtProductExpirationDate = new GregorianCalendar(9999,9,9);
					m_eProduct = LicenseStatus.OK;
					break;
				default:
					m_dtProductExpirationDate = dtExpire;
					// A negative span means the date has passed. Example: expiry 10 days ahead
					// gives about 864,000,000 ms, which is at most 14 days, so the status is
					// OK_AlmostExpired.
					long timeSpan = dtExpire.getTimeInMillis() - System.currentTimeMillis();

					// within two weeks return OK_AlmostExpired 
					if (timeSpan >= 0)
					{
						if (timeSpan <= DURATION_14_DAYS_IN_MS)
						{
							m_eProduct = LicenseStatus.OK_AlmostExpired;
							// hdlexp must have been set by registerMonitor, or this throws. A
							// notice is posted on every check that finds the license near expiry
							// or expired, including each timer recheck.
							Message message=Message.obtain();
							LicenseInfo lic = new LicenseInfo();
							lic.prodStatus = m_eProduct.toString();
							lic.expireDate = "";
							lic.message = getProductExpirationMessage();
							message.obj = lic;
							hdlexp.sendMessage(message);
							
						}
						else
							m_eProduct = LicenseStatus.OK;
					}
					else
					{
						m_eProduct = LicenseStatus.Expired;
						Message message=Message.obtain();
						LicenseInfo lic = new LicenseInfo();
						lic.prodStatus = m_eProduct.toString();
						lic.expireDate = m_strExpirationDate;
						lic.message = getProductExpirationMessage();
						message.obj = lic;
						hdlexp.sendMessage(message);
					}

					break;
				}
			}
			else
			{
				m_dtProductExpirationDate = new GregorianCalendar(9999,9,9);
				m_eProduct = LicenseStatus.OK;
			}
			RunningMode eNewMode = CheckMode();
			// update the operating mode
			UpdateMode(eNewMode);
		}


	}

	public void OnMaintenanceDateRsp(NsMessage msg)
	{
		if (msg == null) return;
		if (msg instanceof RspNsCheckKey)
		{
			RspNsCheckKey rsp = (RspNsCheckKey)msg;

			if (log.isDebugEnabled())
				log.debug("Outcome=" + rsp.getOutcome() + " desc=" + rsp.getDescription());

			if (rsp.getOutcome().compareTo("0")==0)
			{
				m_strMaintenanceDate = rsp.getDescription();

				// Unlike the product path, this parses straight into the stored maintenance
				// calendar. A -1 result therefore leaves the fallback date in place and goes to
				// the default branch.
				switch (ConvertDate(rsp.getDescription(), m_dtMaintenanceExpirationDate))
				{
					case 0:
						// no expiration date
						m_bReleaseTooNew = false;
						m_eMaintenance = LicenseStatus.OK;
						break;

					default:
						// The release-too-new flag is computed before the expiry status. A release
						// built after the maintenance date forces Demo via CheckMode even while
						// maintenance is still OK.
						m_bReleaseTooNew = m_dtMaintenanceExpirationDate.before(m_dtReleaseDate);
						long timeSpan = m_dtMaintenanceExpirationDate.getTimeInMillis() - System.currentTimeMillis();

						// within two weeks return OK_AlmostExpired
						if (timeSpan >= 0)
						{
							if (timeSpan <= DURATION_14_DAYS_IN_MS)
							{
								m_eMaintenance = LicenseStatus.OK_AlmostExpired;
								Message message=Message.obtain();
								LicenseInfo lic = new LicenseInfo();
								lic.maintStatus = m_eMaintenance.toString();
								lic.maintDate = m_strMaintenanceDate;
								lic.message = getMaintenanceExpirationMessage();
								message.obj = lic;
								hdlexp.sendMessage(message);
								
							}
							else
								m_eMaintenance = LicenseStatus.OK;
						}
						else
						{
							m_eMaintenance = LicenseStatus.Expired;
							Message message=Message.obtain();
							LicenseInfo lic = new LicenseInfo();
							lic.maintStatus = m_eMaintenance.toString();
							lic.maintDate = m_strMaintenanceDate;
							lic.message = getMaintenanceExpirationMessage();
							message.obj = lic;
							hdlexp.sendMessage(message);
						}
						break;
					}
				}
				else
				{
					// A failed maintenance lookup is the strict case: release too new, maintenance
					// expired, and therefore Demo mode.
					m_bReleaseTooNew = true;
					m_dtMaintenanceExpirationDate =new GregorianCalendar(2001,11,1);
					m_eMaintenance = LicenseStatus.Expired;
				}

				RunningMode eNewMode = CheckMode();
				// update the operating mode
				UpdateMode(eNewMode);

			}
	}

	// record the use of a license
	protected boolean UseKey(String strKey, String appName, int point, IMessageHandler listener)
	{

		boolean bResult = false;

		ReqNsUseKey req = new ReqNsUseKey(strKey, appName, point, true);
		if (req != null)
		{
			bResult = ns.SendRequest(req, listener);
		}

		return bResult;
	}

	// convert a raw license date string into a calendar date;
	// returns -1 for a bogus date, 0 for no expiration, 1 for a parsed date
	protected int ConvertDate(String strDate, Calendar dtDate)
	{
		int nResult = -1;


		dtDate.set(2001,11,1);

		if ((strDate != null) && (strDate.length() >= 6))
		{
			if (strDate.compareTo(NoExpirationDate)==0)
			{
				dtDate.set(9999,9,9);
				return 0;
			}
			else
			{
				// Layout is MMDD followed by the year. Example: "031525" gives month "03", day
				// "15", year "25", so nYear is 2025.
				String strMonth = strDate.substring(0, 2);
				String strDay = strDate.substring(2, 4);

				// parse the year string contained in the license key to return the year
				int nLen = 6;
				// A space at index 5..8 ends the year, allowing up to 4 year digits. Otherwise the
				// year is the two characters at 4..5.
				int nPos = strDate.indexOf(' ', 4);
				if ((nPos > 4) && (nPos <= 8))
					nLen = nPos;

				String strYear = strDate.substring(4, nLen);

				// An unparsable year becomes 2001, and then 4001 after the 2000 offset below.
				int nYear = StringHelper.convertToInt(strYear, 2001);

				// since year is not necessarily specified with 4 digits, assume all 2-digit years are
				//   in the 21st century     
				if (strYear.length() < 4)
					nYear += 2000;

				// Calendar months are zero-based.
				dtDate.set(nYear, StringHelper.convertToInt(strMonth, 12) - 1, StringHelper.convertToInt(strDay, 1));
				nResult = 1;
			}
		}

		return nResult;

		}

	protected void OnLicenseCheckTimeout(Object stateInfo)
	{
		// check the integrity of all licenses; the next UpdateMode arms the timer again
		m_bLicenseTimerStarted = false;
		ReadLicenses();
	}

	// enter this only if it hasn't been determined that the demo is expired
	protected void OnDemoTimeout(Object stateInfo)
	{
		m_bDemoStarted = false;

		if (getCurrentMode() == RunningMode.Demo)
		{
			UpdateMode(RunningMode.Zombie);
		}
	}
	
	/**
	 * The reply always carries outcome "0"/"Success". Only ReqNsLicenseStatus requests are
	 * answered.
	 */
	public void HandleLicenseStatusReq(NsMessage msg)
	{
		if (msg == null) return;
		if (msg instanceof ReqNsLicenseStatus)
		{
			RspNsLicenseStatus rsp = new RspNsLicenseStatus(msg, "0", "Success");
            
            if (rsp != null)
            {
			    rsp.setRunningMode(getCurrentMode());
                rsp.setProductLicenseMessage(getProductExpirationMessage());
                rsp.setMaintenanceLicenseMessage(getMaintenanceExpirationMessage());
	            rsp.setAdditionalInfo("");
	            this.ns.Send(rsp);
            }
		}              
	}

	// generic termination cleanup for diposer.
	public void close()
	{
		NsTimer.getInstance().removeTimer(-3); 
		m_bLicenseTimerStarted = false;
		NsTimer.getInstance().removeTimer(-4); // Stop the demo timer
		m_bDemoStarted = false;
	}
}
