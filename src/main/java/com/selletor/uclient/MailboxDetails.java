package com.selletor.uclient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The voicemail-box server and credentials of one upload. protocolType holds the scheme with its
 * separator ("http://" or "https://"); an empty recordAudio uploads a message named messageName,
 * otherwise the mailbox recording named by recordAudio.
 */
public class MailboxDetails {
	String protocolType;
	String domainAddress;
	String portNumber;
	String mailbox;
	String password;
	String messageName;
	String recordAudio;

	public MailboxDetails(JSONObject details) throws JSONException {
		// getString throws JSONException when a required key is missing, so no object is built;
		// only messageName and recordAudio may be absent.
		protocolType = details.getString("protocolType");
		domainAddress = details.getString("domainAddress");
		portNumber = details.getString("portNumber");
		mailbox = details.getString("mailbox");
		password = details.getString("password");
		messageName = details.optString("messageName", "");
		recordAudio = details.optString("recordAudio", "");
	}
}
