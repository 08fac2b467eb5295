/*
 * Request message for an ACD command, kept whole for toString and split into a command type and up
 * to MAX_FIELDS further fields, with the second field skipped.
 */
package com.renvovia.plugins.ntsvr;

public class ReqAcdCmd extends NsMessage
{
	public static final String VERB = "ACDCMD";
	public static final int MAX_FIELDS = 16;
	
	private String strCmdType;
	
	private String strData = "";
	private String[] m_strRawCmdFields = new String[MAX_FIELDS];
	
	// Constructors
	
	public ReqAcdCmd(int nInvokeId, int nClientId, String strData)
	{
		super("ACD", ReqAcdCmd.VERB, nInvokeId, nClientId);
		
		this.strData = strData;
		parseData(strData);
		return;
	}
	
    public String getRawCmdType()
	{
		return strCmdType;
	}
	
	public String toString()
	{
		return super.toString() + "," + strData;
	}  
	
	
    /**
     * iStart is a one-element array so GetToken can advance the read position between calls, and
     * parsing goes on only while that position stays above zero.
     */
    private void parseData(String strData)
	{
		int[] iStart = {0};
		
		strCmdType = NsMessage.GetToken(strData, ',', iStart);
		
		if (iStart[0] > 0)
		{
	      // Skip the second field
	      NsMessage.GetToken(strData, ',', iStart);
	    if (iStart[0] > 0)
	    {
	        for (int ii = 0; ii < MAX_FIELDS; ii++)
	        {
	              if (iStart[0] > 0)
	                    m_strRawCmdFields[ii] = NsMessage.GetToken(strData, ',', iStart, '|', '|');
	              else
	                 break;
	        }
	    }
	  }
	}
   
}
