package com.renvovia.plugins.ntsvr;

import org.apache.log4j.Logger;

/**
 * One protocol line: "[CF|AE,]Service,Verb,InvokeId:ClientId". The type prefix is present only for
 * confirmations and events.
 */
public class NsMessage 
{
	public static final String REQUEST_MSGTYPE = "";           // default for a request w/o an invoke id
	public static final String CONFIRMATION_MSGTYPE = "CF";    // 2 letter indicator of a confirmation
	public static final String ASYNCH_EVENT_MSGTYPE = "AE";    // 2 letter indicator of an asynchronous event

	  public static final char _lSqrBracketSeparator = '[';     // left sqr bracket used in array params
	  public static final char _rSqrBracketSeparator = ']';     // closing sqr bracket used in array params
	  public static final char _tabSeparator  = '\t';            // tab char used as delimeter
	  public static final char _commaSeparator  = ',';           // comma char used as delimeter
	  public static final char _barSeparator    = '|';           // bar char used as delimeter
	  public static final char _equalSeparator  = '=';           // equal char used as delimeter
	  public static final char _colonSeparator  = ':';           // colon char used as delimeter

	private String m_strMsgType;		/// "" -- request (default)
										/// "CF" -- confirmation
										/// "AE" -- asynchronous event
	private static Logger log=Logger.getLogger (Lvl2Subscriber.class);
	  public NsMessage()
	  {
		  m_strMsgType="";
		  m_strService="";
		  m_strVerb="";
		  m_nInvokeId=0;
		  m_nClientId=0;
		  m_strMultiClientIds=null;
	  }

	  /// full constructor
	  public NsMessage(String strMsgType, String strService, String strVerb, int nInvokeId, int nClientId)
	  {
		  m_strMsgType=strMsgType;
		  m_strService=strService;
		  m_strVerb=strVerb;
		  m_nInvokeId=nInvokeId;
		  m_nClientId=nClientId;
		  m_strMultiClientIds=null;
	  }

	  public NsMessage(String strService, String strVerb, int nInvokeId, int nClientId)
	  {
		  m_strMsgType="";
		  m_strService=strService;
		  m_strVerb=strVerb;
		  m_nInvokeId=nInvokeId;
		  m_nClientId=nClientId;
		  m_strMultiClientIds=null;
	  }

	  /// <summary>
	  /// constructor - returns a confirmation
	  /// </summary>
	  public NsMessage(NsMessage reqMsg)
	  {
		  m_strMsgType=CONFIRMATION_MSGTYPE;
		  m_strService=reqMsg.getService();
		  m_strVerb=reqMsg.getVerb();
		  m_nInvokeId=reqMsg.getInvokeID();
		  m_nClientId=reqMsg.getClientID();
		  m_strMultiClientIds=null;
	  }

	  /// <summary>
	  /// constructor - returns an asynchronous event
	  /// </summary>
	  public NsMessage(String strService, String strVerb, int nClientId)
	  {
		  m_strMsgType=ASYNCH_EVENT_MSGTYPE;
		  m_strService=strService;
		  m_strVerb=strVerb;
		  m_nInvokeId=0;
		  m_nClientId=nClientId;
		  m_strMultiClientIds=null;
	  }
	

	// member vars
	  private String m_strService;
	  private String m_strVerb;
	  private int m_nInvokeId;
	  private int m_nClientId;
	  private String m_strMultiClientIds;


	  // Property methods
	  public String getMsgType()
	  {
		return m_strMsgType;
	  }

	  public void setMsgType(String value)
	  {
		m_strMsgType = value;
	  }

	  public String getService()
	  {
		return m_strService;
	  }

	  public void setService(String value)
	  {
		m_strService = value;
	  }

	  public String getVerb()
	  {
		return m_strVerb;
	  }

	  public void setVerb(String value)
	  {
		m_strVerb= value;
	  }

	  /// <summary>
	  /// invoke id (used for matching confirms); 0 means not set
	  /// </summary>
	  public int getInvokeID()
	  {
		return m_nInvokeId;
	  }


	  public void setInvokeID(int value)
	  {
		m_nInvokeId = value;
	  }

	  public int getClientID()
	  {
		return m_nClientId;
	  }


	  public void setClientID(int value)
	  {
		m_nClientId = value;
	  }

	  /// <summary>
	  /// Multiple ClientIDs or UserIds. Exm: [1,2,3]
	  /// </summary>
	  public String getMultiClientIDs()
	  {
		return m_strMultiClientIds;
	  }


	  public void setMultiClientIDs(String value)
	  {
		m_strMultiClientIds = value;
	  }

	  /// <summary>
	  /// Stringify 
	  /// </summary>
	  /// <returns>A string representation of the NsMessage</returns>
	  public String toString()
	  {
		String strResult = "";

		if (m_strMsgType.length() > 0)
			strResult = strResult + m_strMsgType + "," + m_strService;
		else
			strResult = strResult + m_strService;

		strResult = strResult + "," + m_strVerb;

		strResult = strResult + ",";

		if (m_nInvokeId > 0)
			strResult = strResult + Integer.toString(m_nInvokeId) + ":";

		if (m_nClientId > 0)
			strResult = strResult + Integer.toString(m_nClientId);
		// If Client ID empty, emit a client list.
		else if (m_nClientId == 0 && m_strMultiClientIds != null)
			strResult = strResult + m_strMultiClientIds;

		return strResult;
	  }

	  /**
	   * Convert a string msg to NsMessage piece by piece
	   * @param strMsg -- in format "[CF|AE,]Service,Verb,InvokeId:ClientId", etc: "Service,Verb,24:100"
	   * @param strMsgType -- class strMsgType element
	   * @param strService  -- class strService element
	   * @param strVerb  -- class strVerb element
	   * @param nInvokeId  -- class invokeID element
	   * @param nClientId  -- class clientID element
	   * @param iStart -- indicate current position
	   * @return -1 (wrong format), 1 (COPYKEY), 0 (success)
	   */
	  public static int Parse(String strMsg, String[] strMsgType, String[] strService, String[] strVerb, int []nInvokeId, int [] nClientId, int [] iStart)
	  {
	    // Outputs go through one-element arrays. On a short verb, the id outputs are left
	    // untouched.
	    int nResult = -1;

	    //Start from left to right
	    iStart[0] = 0;

	    //Get MessageType
	    strMsgType[0] = GetToken(strMsg, _commaSeparator, iStart);
	    
	    //Get Service
	    if ((strMsgType[0].compareTo(CONFIRMATION_MSGTYPE) == 0) || (strMsgType[0].compareTo(ASYNCH_EVENT_MSGTYPE) == 0))
	      strService[0] = GetToken(strMsg, _commaSeparator, iStart);
	    else
	    {
	      strService[0] = strMsgType[0];
	      strMsgType[0] = "";
	    }

	    //Get Verb
	    strVerb[0] = GetToken(strMsg, _commaSeparator, iStart);
	    //Valid string? message is "Service,Verb,24:100" --> "Service", "Verb", 24, 100
	    if (strVerb[0].length() != 0)
	    {
	      nInvokeId[0] = 0;
	      nClientId[0] = 0;

	      //Is CopyKey Verb
	      if (strService[0].compareTo("COPYKEY") == 0)
	        nResult = 1;
	      else
	      {
	        //Get InvokeId and ClientId
	        String strInvokeAndClient;

	        strInvokeAndClient = GetToken(strMsg, _commaSeparator, iStart);

	        // A missing id field still succeeds, with both ids 0. A malformed one leaves the
	        // result at -1.
	        if (strInvokeAndClient.length() <= 0)
	          nResult = 0;
	        else if (NsMessage.GetInvokeIdAndClientId(strInvokeAndClient, nInvokeId, nClientId) == true)
	          nResult = 0;
	      }
	    }
	    return nResult;
	  }

	  /**
	   * Get token value by delimiterChars
	   * @param strIn -- input string, like Service,Verb,24:100
	   * @param delimiterChars -- expected delimiterChars char
	   * @param iStart -- indicate current position
	   * @return -- token if any
	   */
	  public static String GetToken(String strIn, char delimiterChars, int [] iStart)
	  {
	    String strToken = "";

	    // we have to have a starting point
	    if (iStart[0] >= 0)
	    {
	      // save beginning of word
	      int iWordBegin = iStart[0];

	      // find separator OR end of string
	      iStart[0] = strIn.indexOf(delimiterChars, iStart[0]);

	      // if no separator found, start stays -1
	      if (iStart[0] < 0)
	          // get substring to end of string
	        strToken = strIn.substring(iWordBegin);
	      else
	      {
	        // get substring from iWordBegin over length of (iStart - iWordBegin)
	        strToken=strIn.substring(iWordBegin,iStart[0]);

	        // step over separator
	        iStart[0]++;

	        if (iStart[0] >= strIn.length())
	          iStart[0] = -1;
	      }
	    }

	    return strToken;
	  }

	  /**
	   * Get token value by delimiterChars
	   * @param strIn -- input string, like Service,Verb,24:100
	   * @param delimiterChars -- expected delimiterChars char
	   * @param iStart -- indicate current position
	   * @param beginBracketChars --begin bracket
	   * @param endBracketChars --end bracket
	   * @return -- token if any
	   */
	  public static String GetToken(String strIn, char delimiterChars, int[] iStart, char beginBracketChars, char endBracketChars)
	  {
	    String strToken = "";

	    //we have to have a starting point
	    if (iStart[0] >= 0)
	    {
	      // find next delimiter
	      int nPos = strIn.indexOf(delimiterChars, iStart[0]);


	      // do same thing as 1st GetToken, then wrap up if there is a beginBracketChars
	      if (nPos > iStart[0])
	      {
	        // look for any beginBracketChars, stop at delimiterChars AFTER bracket
	        int nBracketPos;

	        nBracketPos = strIn.indexOf(beginBracketChars, iStart[0]);

	        if ((nBracketPos >= 0) && (nBracketPos < nPos))
	        {
	          //check there is nothing valid after right-brackets
	          iStart[0] = nBracketPos;
	          
	          //iStart after left bracket
	          iStart[0]++;

	          if (iStart[0] >= strIn.length())
	            iStart[0] = -1;
	          else
	          {
	            int iWordBegin;

	            // save beginning of word
	            iWordBegin = iStart[0];

	            //what is behind right-brackets
	            iStart[0] = strIn.indexOf(endBracketChars, iStart[0]);

	            //if not right brackets
	            if (iStart[0] <= 0)
	            {
	              iStart[0] = -1;
	            }
	            else
	            {
	              // get substring from iWordBegin over length of (iStart - iWordBegin)
	              strToken=strIn.substring(iWordBegin,iStart[0]);

	              // find the next delimiter after the right bracket
	              iStart[0] = strIn.indexOf(delimiterChars, iStart[0]);
	              //if not delimiterChars
	              if (iStart[0] <= 0)
	            	iStart[0]=-1;
	              else
	              {
	                iStart[0]++;
	                if (iStart[0] >= strIn.length())
	                  iStart[0] = -1;
	              }
	            }
	          }
	        }
	        else
	        {
	          //no left brackets found
	          // get substring from iStart over length of (nPos - iStart)
	          strToken = strIn.substring(iStart[0], nPos);

	          // step over separator
	          iStart[0] = nPos + 1;

	          //no more tokens
	          if (iStart[0] >= strIn.length())
	            iStart[0] = -1;
	        }
	      }
	      else if (nPos == iStart[0])
	      {
	        // no token, but step over separator
	        iStart[0]++;
	        // no more tokens
	        if (iStart[0] >= strIn.length())
	          iStart[0] = -1;
	      }
	      //else if last token
	      else
	      {
	        // get last token, trimming off any [ or ]
	        strToken = StringHelper.trimRight(StringHelper.trimLeft(strIn.substring(iStart[0]), beginBracketChars), endBracketChars);

	        // no more tokens
	        iStart[0] = -1;
	      }
	    }

	    return strToken;
	  }

	  /**
	   * Get Invoke id and client id
	   * @param strInvokeAndClient -- given string, like 24:100
	   * @param nInvokeId -- output int buf for invoke id
	   * @param nClientId -- output int buf for client id
	   * @return the sign if get successfully
	   */
	  public static boolean GetInvokeIdAndClientId(String strInvokeAndClient, int []nInvokeId, int []nClientId)
	  {
	    boolean bResult = false;

	    int []jStart = new int[1];
	    // Without a ':' the whole string comes back, so it is taken as a client id alone. Example:
	    // "100" sets only the client id; "24:100" sets both.
	    String strId=GetToken(strInvokeAndClient, ':', jStart);

	    // maybe there's an InvokeId
	    if ((strId.compareTo(strInvokeAndClient) != 0) 
	        && strId.length() > 0)
	    {
	    	try{
	    			nInvokeId[0]= Integer.parseInt(strId.trim());;
	    	   }
			catch(java.lang.NumberFormatException e)
	    		{	    	
	    			return bResult;
	    		}

	      // now  get ClientId token
	      strId = GetToken(strInvokeAndClient, ':', jStart);
	    }
	    if (strId.length() > 0)
	    {
	    	try{
	    		nClientId[0]= Integer.parseInt(strId.trim());;
	    	}
			catch(java.lang.NumberFormatException e)
	    	{	    		
	    		return bResult;
	    	}
	    }
	    bResult = true;
	    return bResult;
	  }
	  public static int ConvertToInt(String strInput, int defaultValue)
	  {
	    int result = defaultValue;
	    try
	    {
	      // A null input throws and is caught, so it also returns the default.
	      if (!strInput.isEmpty()) 
	        result = Integer.parseInt(strInput);
	    }
	    catch (Exception ex)
	    {
	    }
	    return result;
	  }
}
