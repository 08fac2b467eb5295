package com.renvovia.plugins.ntsvr;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

// Singleton
public class MsgFactory {

    static final Logger log = Logger.getLogger (MsgFactory.class);
    /**
     * Created eagerly during class initialisation, so the constructor's registrations are complete
     * before any caller can reach getInstance.
     */
    private static MsgFactory _instance = new MsgFactory ( );

    private Map <String, IMessageBuilder> m_requestBuilders;
    private Map<String, IMessageBuilder> m_eventBuilders;
    private Map<String, IMessageBuilder> m_confirmBuilders;

    private IMessageBuilder m_genericReqBuilder;
    private IMessageBuilder m_genericRspBuilder;
    private IMessageBuilder m_genericEvtBuilder;

    /**
     * The instance is already built, so the synchronized keyword only serialises callers and adds
     * no extra initialisation guarantee.
     */
    synchronized public static MsgFactory getInstance ( ) { return _instance; }

    private MsgFactory ( ) {
        //
        //  Register the special builder parsers.
        //
        m_requestBuilders = new HashMap<String, IMessageBuilder> ( );
        m_eventBuilders = new HashMap<String, IMessageBuilder> ( );
        m_confirmBuilders = new HashMap<String, IMessageBuilder> ( );
        m_genericReqBuilder = new ReqGeneric.Builder ( );
        m_genericRspBuilder = new RspGeneric.Builder ( );
        m_genericEvtBuilder = new EvtGeneric.Builder ( );

        //
        //  Confirm Types:
        //      What we're registering here are parsers for a given message confirm verb (e.g.,
        //  'LOGIN', 'STATUS', etc.) so that the correct sub-classing can be passed, as necessary.
        //
        RegisterConfirmBuilder ("GETDIALNUM", new RspDialPlanGetDialNum.Builder ( ));
        RegisterConfirmBuilder ("LOGIN", new RspNsLogin.Builder ( ));
        RegisterConfirmBuilder ("NOTIFY_AVAILABLE_SERVICES", new RspNotifyAvailableServices.Builder ( ));

        // NS family
        RegisterConfirmBuilder ("CK_KEY", new RspNsCheckKey.Builder ( ));
        RegisterConfirmBuilder ("GET_SERIAL_NUMBERS", new RspNsGetSerialNumber.Builder ( ));
        RegisterConfirmBuilder ("SRVSTATUS", new RspNsLicenseStatus.Builder ( ));
        RegisterConfirmBuilder ("NEWUSER", new RspNsNewUser.Builder ( ));
        RegisterConfirmBuilder ("REQUESTLOGIN", new RspNsSecureLogin.Builder ( ));
        RegisterConfirmBuilder ("USE_KEY", new RspNsUseKey.Builder ( ));
        // NCFG family
        RegisterConfirmBuilder ("GETEVENTOPTIONS", new RspLvl2GetEventOptions.Builder ( ));
        RegisterConfirmBuilder ("GETMONITORS", new RspLvl2GetMonitors.Builder ( ));
        RegisterConfirmBuilder ("GETPORTSETUP", new RspLvl2GetPortSetup.Builder ( ));

        RegisterConfirmBuilder ("APPLYENABLER", new RspNsCfgApplyEnabler.Builder ( ));
        RegisterConfirmBuilder ("GETCOPYKEYINFO", new RspNsCfgGetCopyKeyInfo.Builder ( ));
        RegisterConfirmBuilder ("SETPORTS", new RspNsCfgSetPorts.Builder ( ));
        RegisterConfirmBuilder ("STARTZIPLOGS", new RspNsCfgStartZipLogs.Builder ( ));

        // DEVICE family
        RegisterConfirmBuilder ("DEVQRYRESYNCH", new RspDeviceQueryResynch.Builder ( ));

        // RAW: a RAWCMD confirm is told apart by its command type, the first token of its data,
        // so these are registered as "RAWCMD,<type>" (see GetConfirmBuilder)
        RegisterConfirmBuilder ("RAWCMD,_MC", new RspLvl2MakeCall.Builder ( ));
        RegisterConfirmBuilder ("RAWCMD,_HC", new RspLvl2HoldCall.Builder ( ));
        RegisterConfirmBuilder ("RAWCMD,_RV", new RspLvl2RetrieveCall.Builder ( ));
        RegisterConfirmBuilder ("RAWCMD,_TR", new RspLvl2XferCall.Builder ( ));
        RegisterConfirmBuilder ("RAWCMD,_TO", new RspLvl2BXferCall.Builder ( ));
        RegisterConfirmBuilder ("RAWCMD,_CS", new RspLvl2CSCall.Builder ( ));
        RegisterConfirmBuilder ("RAWCMD,_CN", new RspLvl2ConfCall.Builder ( ));

        // LDAP
        RegisterConfirmBuilder (RspUserExist.VERB, new RspUserExist.Builder ( ));
        RegisterConfirmBuilder ("USER_INFO", new RspUserInfo.Builder ( ));

        // every other RAWCMD confirm
        RegisterConfirmBuilder ("RAWCMD", new RspLvl2DevSnapshot.Builder ( ));

        //  Util
        RegisterConfirmBuilder("GET_FILE", new RspGetFile.Builder ( ));
        RegisterConfirmBuilder("PUT_FILE", new RspPutFile.Builder ( ));

        //  RANS
        RegisterConfirmBuilder("ACDCMD", new RspAcdCmd.Builder ( ));

        //
        //  Event Types:
        //      Parsers for a given event verb; unregistered verbs fall back to the generic builder.
        //
        RegisterEventBuilder ("AVAILABLE", new EvtAvailableServices.Builder ( ));
        RegisterEventBuilder ("UNAVAILABLE", new EvtUnAvailableServices.Builder ( ));

        //
        //  NS family
        //
        RegisterEventBuilder ("COPYKEYCHANGED", new EvtNsCopyKeyChanged.Builder ( ));
        RegisterEventBuilder ("SRVSTATUSEVT", new EvtNsLicenseStatus.Builder ( ));
        RegisterEventBuilder ("LOGOUT", new EvtServiceLogout.Builder ( ));
        //
        //  NCFG family
        //
        RegisterEventBuilder ("EVENT_CLIENTSTATS", new EvtLvl2ClientStats.Builder ( ));
        RegisterEventBuilder ("EVENT_CONFIGCHANGE", new EvtLvl2ConfigChange.Builder ( ));
        RegisterEventBuilder ("EVENT_NETSERVER", new EvtLvl2NetServerStatus.Builder ( ));
        RegisterEventBuilder ("EVENT_OAI", new EvtLvl2OAIStatus.Builder ( ));
        RegisterEventBuilder ("CLIENTREMOVED", new EvtNsCfgClientRemoved.Builder ( ));
        RegisterEventBuilder ("CLIENTUPDATED", new EvtNsCfgClientUpdated.Builder ( ));
        RegisterEventBuilder ("SERVICEREMOVED", new EvtNsCfgServiceRemoved.Builder ( ));
        RegisterEventBuilder ("SERVICEUPDATED", new EvtNsCfgServiceUpdated.Builder ( ));
        RegisterEventBuilder ("COPYKEYINFO", new EvtNsCfgCopyKeyInfo.Builder ( ));
        //
        // DEVICE family
        //
        RegisterEventBuilder ("DEVQRYDBUPDATED", new EvtDeviceQueryDbUpdated.Builder ( ));

        //
        // DSS
        //
        RegisterEventBuilder ("DSSMON", new EvtDssMonitor.Builder ( ));
        // Two verbs share one parser class; each gets its own builder instance, so no builder
        // state is shared between them.
        RegisterEventBuilder ("INDSSMON", new EvtDssMonitor.Builder ( ));
        RegisterEventBuilder ("INDSSNODELIST", new EvtDssNodeList.Builder ( ));

        //
        // RAW
        //
        RegisterEventBuilder ("RAWCMD", new EvtLvl2RawCmd.Builder ( ));

        // RANS
        RegisterEventBuilder ("ACDCMD", new EvtAcdCmd.Builder ( ));

        // CTI
        RegisterEventBuilder ("AGT_MONITOR_STATUS", new EvtTkiCmd.Builder ( ));
        RegisterEventBuilder ("INFO_MSG", new EvtTkiCmd.Builder ( ));
        RegisterEventBuilder ("PROMPT", new EvtTkiCmd.Builder ( ));
    }

    //
    // Use this to register a confirmation verb with a verb specific parser. Note that
    // this isn't internally synchronized, so this should be done very carefully and on one
    // thread anywhere (preferably singular) to avoid threading problems.
    //
    public void RegisterConfirmBuilder (String strVerb, IMessageBuilder builder) {
        // A later put with the same verb silently replaces the earlier builder; the maps are plain
        // HashMaps with no locking.
        m_confirmBuilders.put (strVerb, builder);
    }

    //
    // Look up the parser registered for a confirm verb and the first token of its data (a RAWCMD
    // confirm's command type), else for the verb alone, default to the generic if none is registered.
    //
    IMessageBuilder GetConfirmBuilder (String strVerb, String strData) {
        // A null or unknown verb finds nothing in the map and falls through to the generic
        // response builder, so this never returns null.
        IMessageBuilder result = m_confirmBuilders.get (strVerb + "," + NsMessage.GetToken (strData, ',', new int[1]));
        if (result == null) {
            result = m_confirmBuilders.get (strVerb);
        }
        if (result == null) {
            result = m_genericRspBuilder;
        }
        return result;
    }

    // Use this to register an event type with a specific parser. Note that
    // this isn't internally synchronized, so this should be done very carefully and on one
    // thread anywhere (preferably singular) to avoid threading problems.
    //
    public void RegisterEventBuilder (String strVerb, IMessageBuilder builder) {
        m_eventBuilders.put (strVerb, builder);
    }

    //
    // Given an event type, look up the correct parser, default to the generic if no lookup is made.
    //
    IMessageBuilder GetEventBuilder (String strVerb) {
        // Unregistered or null event verbs get the generic event builder, so this never returns
        // null.
        IMessageBuilder result = m_eventBuilders.get (strVerb);
        if (result == null) {
            result = m_genericEvtBuilder;
        }
        return result;
    }

    // Use this to register a request verb with a specific parser. Note that
    // this isn't internally synchronized, so this should be done very carefully and on one
    // thread anywhere (preferably singular) to avoid threading problems.
    //
    public void RegisterRequestBuilder (String strService, IMessageBuilder builder) {
        m_requestBuilders.put (strService, builder);
    }

    //
    // Given a request's service, look up the correct parser, default to the generic if no lookup is made.
    //
    IMessageBuilder GetRequestBuilder (String strService) {
        // Keyed by service name rather than verb; no request builders are registered in the
        // constructor, so every request uses the generic builder unless one is added later.
        IMessageBuilder result = m_requestBuilders.get (strService);
        if (result == null) {
            result = m_genericReqBuilder;
        }
        return result;
    }

    public NsMessage Parse (String strMsg) {
        if (log.isInfoEnabled ( )) {
            log.info ("Parse(" + strMsg + ")");
        }

        // Single-element arrays act as out parameters that NsMessage.Parse and ParseCopyKeyMsg
        // fill in.
        String strService[] = {""};
        String strVerb[] = {""};
        String strData[] = {""};
        int nInvokeId[] = {0};
        int nClientId[] = {0};
        String strMsgType[] = {""};
        int[] iStart = {0};
        IMessageBuilder builder;

        // A negative result abandons the message and Parse returns null; zero means standard
        // layout, a positive value means the comma-delimited copy-key layout.
        int nRet = NsMessage.Parse (strMsg, strMsgType, strService, strVerb, nInvokeId, nClientId, iStart);
        if (nRet >= 0) {
            if (nRet == 0) {
                // Data is taken only when a start offset past zero was found; otherwise it stays
                // the empty string.
                if (iStart[0] > 0)
                    strData[0] = strMsg.substring (iStart[0]);
            } else {
                ParseCopyKeyMsg (strMsg, strMsgType, strVerb, nInvokeId, nClientId, strData, iStart);
            }
            // confirm messages
            if ((strMsgType[0]).compareTo ("CF") == 0) {
                builder = GetConfirmBuilder (strVerb[0], strData[0]);
            } // event messages
            else if ((strMsgType[0]).compareTo ("AE") == 0) {
                builder = GetEventBuilder (strVerb[0]);
            } else {
                builder = GetRequestBuilder (strService[0]);
            }
            // The Get*Builder methods never return null, so this guard only matters if a
            // registered builder was itself null.
            if (builder != null) {
                return builder.BuildMessage (strMsgType[0], strService[0], strVerb[0], nInvokeId[0], nClientId[0], strData[0]);
            }
        }
        return null;
    }

    //
    // Utility function to parse out special Copy Key related messages that do not conform to the
    // Ast/Nats/Hipath XML structure but instead consist of comma delimited data.
    //
    private void ParseCopyKeyMsg (String strMsg, String[] strMsgType, String[] strVerb, int[] nInvokeId, int[] nClientId,
        String[] strData, int[] iStart) {
        //
        // The "GET_SERIAL_NUMBERS" response as well as Copy Key Change events
        // are not treated as obfuscated, so only other verbs are deobfuscated here.
        //
        if (iStart[0] < 0) {
            // For a negative start, the verb field holds an encoded string that decodes to
            // "verb,data"; the two listed verbs are left as they are.
            if ((strVerb[0].compareTo ("GET_SERIAL_NUMBERS") != 0) && (strVerb[0].compareTo ("COPYKEYCHANGED") != 0)) {
                //
                // Not a serial number message, so check if it is an obfuscated string and deobfuscate.
                ObfuscationHelper obfuscator = new ObfuscationHelper ( );
                String strTemp = obfuscator.DeObfuscateString (strVerb[0]);

                int[] jStart = {0};
                // jStart is advanced past the first comma, so e.g. a decoded "LOGIN,abc" gives
                // verb "LOGIN" and data "abc".
                strVerb[0] = NsMessage.GetToken (strTemp, ',', jStart);
                if (jStart[0] > 0)
                    strData[0] = strTemp.substring (jStart[0]);
            }
        } //
        //  We need the data as well, so lets pull this from here.
        //
        //  Confirms and "GET_SERIAL_NUMBERS" carry the invoke and client ids before
        //  the data, so those are parsed out first.
        //
        else if ((strMsgType[0].compareTo ("CF") != 0) && (strVerb[0].compareTo ("GET_SERIAL_NUMBERS") != 0)) {
            // Non-confirm messages other than serial numbers keep everything from iStart onward as
            // data, with ids left as parsed.
            strData[0] = strMsg.substring (iStart[0]);
            log.info (strVerb[0] + " Msg:" + strMsg + " strData:" + strData[0]);
        } else {
            // Reads the next comma token, which holds the ids, and advances iStart to the data
            // that follows it.
            String strTemp = NsMessage.GetToken (strMsg, ',', iStart);
            NsMessage.GetInvokeIdAndClientId (strTemp, nInvokeId, nClientId);

            if (iStart[0] > 0)
                strData[0] = strMsg.substring (iStart[0]);
        }
    }
}
