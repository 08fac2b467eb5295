package com.renvovia.plugins.ntsvr;

/// <summary>
/// Class containing description of available product keys
/// </summary>
public class KeyData
{
    /// <summary>
    /// Name of the key(DLL name, etc.)
    /// </summary>
    private String m_strKeyName;

    /// <summary>
    /// Total number of available copies of the key.
    /// </summary>
    private String m_strTotalAvailableCount;

    /// <summary>
    /// Number of TONet keys currently in use
    /// </summary>
    private String m_strUsedCount;

    //---- -Properties

    /// <summary>
    /// Get/Set Name of the key(DLL name, etc.)
    /// </summary>
    public String getKeyName(){
        return this.m_strKeyName;
    }
    public void setKeyName(String value) {
        this.m_strKeyName = value;
    }

    /// <summary>
    /// Get/Set Total number of available copies of the key.
    /// </summary>
    public String getTotalAvailableCount(){
        return this.m_strTotalAvailableCount;
    }
    public void setTotalAvailableCount(String value) {
        this.m_strTotalAvailableCount = value;
    }

    /// <summary>
    /// Get/Set Number of TONet keys currently in use
    /// </summary>
    public String getUsedCount(){
        return this.m_strUsedCount;
    }
    public void setUsedCount(String value) {
        this.m_strUsedCount = value;
    }

    //---- -Functions

    /// <summary>
    /// Override to output useful text for debugging
    /// </summary>
    public String toString()
    {
        // With a used count the entry is reported as a total/used pair. Without one, the total
        // field is shown as a single value.
        String strResult;

        if (m_strUsedCount != null && m_strUsedCount.length()>0)
            strResult = String.format("%s, Total=%s, Used=%s", m_strKeyName, m_strTotalAvailableCount, m_strUsedCount);
        else
            strResult = String.format("%s, Value=%s", m_strKeyName, m_strTotalAvailableCount);

        return strResult;
    }
}
