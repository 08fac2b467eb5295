/*
 * Device query request sent as raw command data: for extension 2001 the first constructor builds
 * _QI,0,2001, while toString adds _QI with the invoke id when an extension is set.
 */
package com.renvovia.plugins.ntsvr;

public class ReqDeviceQuery extends ReqLvl2RawCmd
{

	private String m_strExtension;
	
	public ReqDeviceQuery(String strExtension)
	{
		super(0, 0, String.format("_QI,%d,%s,", 0, strExtension));
		
		m_strExtension = strExtension;
	}
	
	public ReqDeviceQuery(String strService, String strVerb, int nInvokeId, int nClientId, String strData)
	{
		super(nInvokeId, nClientId, strData);
		
		// Here the whole data string is taken as the extension.
		m_strExtension = strData;
	}
	
	public String getExtension()
	{
		return m_strExtension;
	}
	
	public void setExtension(String value)
	{
		m_strExtension = value;
	}
	 
	public String toString()
	{
		String strResult = super.toString();
		
	    if ( (m_strExtension != null) && (m_strExtension.length() > 0) )
	        strResult += String.format(",_QI,%d,%s,", getInvokeID(), m_strExtension);
	
		return strResult;
		
	}	

	
	
}
