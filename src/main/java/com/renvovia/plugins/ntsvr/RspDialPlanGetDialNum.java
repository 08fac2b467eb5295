/*
 * Decodes a dial-number reply whose data holds an outcome, a reason between pipes and a response,
 * and writes them back in that layout.
 */
package com.renvovia.plugins.ntsvr;

public class RspDialPlanGetDialNum extends NsMessage {
    public static final String VERB = "GETDIALNUM";

    public static class Builder implements IMessageBuilder {
        public NsMessage BuildMessage(String messageType, String service, String verb, int invokeId, int clientId, String data) {
            return new RspDialPlanGetDialNum(service, verb, invokeId, clientId, data);
        }
    }

    private String outcome;
    private String reason;
    private String response;

    public RspDialPlanGetDialNum(String service, String verb, int invokeId, int clientId, String data) {
        super("CF", service, verb, invokeId, clientId);

        // Splitting on "|," or ",|" turns "0,|no route|,555" into "0", "no route" and "555".
        // String.split drops trailing empty strings, so an empty response such as "0,|r|," leaves
        // only two tokens, and all three fields become empty.
        String[] tokens = data.split("(\\|,)|(,\\|)");
        // Tokens after the third are ignored.
        if (tokens.length >= 3) {
            outcome = tokens[0];
            reason = tokens[1];
            reason = StringHelper.trim(reason, '|');
            response = tokens[2];
        } else {
            outcome = "";
            reason = "";
            response = "";
        }
    }

    /**
     * Fields are set as given, with no pipe handling.
     */
    public RspDialPlanGetDialNum(NsMessage req, String outcome, String reason, String response) {
        super(req);
        this.outcome = outcome;
        this.reason = reason;
        this.response = response;
    }

    public String getOutcome() {
        return outcome;
    }

    public void setOutcome(String value) {
        outcome = value;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String value) {
        reason = value;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String value) {
        response = value;
    }

    @Override
    public String toString() {
        String result = super.toString();
        // The reason is written between pipes, as the constructor reads it.
        result += "," + outcome + ",|" + reason + "|," + response;
        return result;
    }
}
