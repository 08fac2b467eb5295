/*
 * Request for the DIALPLAN service with the GETDIALNUM verb, carrying one phone number as its only
 * data. It is built locally from a number, or rebuilt by the nested Builder from parsed fields,
 * and toString writes it back as the base text, a comma and the number.
 */
package com.renvovia.plugins.ntsvr;

public class ReqDialPlanGetDialNum extends NsMessage
{
    public static final String VERB = "GETDIALNUM";

    private String phoneNumber;

    public ReqDialPlanGetDialNum(String phoneNumber)
    {
        super("DIALPLAN", VERB, 0, 0);

        this.phoneNumber = phoneNumber;
    }

    public ReqDialPlanGetDialNum(String service, String verb, int invokeId, int clientId, String data)
    {
        // The verb argument is ignored, so the message always takes VERB whatever verb was parsed.
        super(service, VERB, invokeId, clientId);

        this.phoneNumber = data;
    }

    public String getPhoneNumber()
    {
        return this.phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString()
    {
        return super.toString() + "," + this.phoneNumber;
    }

    public static class Builder implements IMessageBuilder
    {
        @Override
        public NsMessage BuildMessage(String messageType, String service, String verb, int invokeId, int clientId, String data)
        {
            return new ReqDialPlanGetDialNum(service, verb, invokeId, clientId, data);
        }
    }
}
