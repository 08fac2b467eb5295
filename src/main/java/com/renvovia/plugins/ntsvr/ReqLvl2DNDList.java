/*
 * Request for the LVL2OAI service with the GETDNDLIST verb, built through ReqGeneric with null
 * data, so toString adds no data part.
 */
package com.renvovia.plugins.ntsvr;

public class ReqLvl2DNDList extends ReqGeneric
{
    public static final String VERB = "GETDNDLIST";
    public static final int MAX_FIELDS = 16;

    private String[] m_strRawCmdFields = new String[MAX_FIELDS];

    private String strCmdType;

    public ReqLvl2DNDList()
    {
        super("LVL2OAI", VERB);

    }

    public String getRawCmdType()
    {
        return strCmdType;
    }
}
