package com.selletor.uclient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin holding the chunked voicemail uploads by id, in its folder of the cache directory.
 * Actions are VoicemailUpload's steps: create [id, filePath, mailbox details], upload [id],
 * nextFile [id, server reply, chunk index] and cleanUp [id]. The front end POSTs each chunk that
 * upload hands it (through SSLRequestPlugin) and passes the reply to nextFile.
 */
public class VoicemailUploader extends CordovaPlugin {
	public static final String UPLOADER_DIR = "/VoicemailUploader";

	private final Map<String, VoicemailUpload> uploads = new HashMap<String, VoicemailUpload>();

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		// Other actions return false, which Cordova reports to the caller as an invalid action.
		if (!action.equals("create") && !action.equals("upload") && !action.equals("nextFile")
				&& !action.equals("cleanUp")) {
			return false;
		}
		// Every action carries the id at index 0; a missing or empty id is refused before any
		// upload is looked up.
		String id = args.optString(0, "");
		if (id.isEmpty()) {
			sendError(callbackContext, VoicemailUpload.ERROR.UPLOADER_ERR_INSUFFICIENT_ARGUMENTS);
			return true;
		}
		try {
			if (action.equals("create")) {
				// create needs [id, filePath, mailbox details]; fewer is refused before anything
				// is built or stored.
				if (args.length() < 3) {
					sendError(callbackContext, VoicemailUpload.ERROR.UPLOADER_ERR_INSUFFICIENT_ARGUMENTS);
					return true;
				}
				MailboxDetails mailboxDetails;
				try {
					mailboxDetails = new MailboxDetails(args.getJSONObject(2));
				} catch (JSONException e) {
					sendError(callbackContext, VoicemailUpload.ERROR.UPLOADER_ERR_MAILBOX_INVALID);
					return true;
				}
				VoicemailUpload upload = new VoicemailUpload(id, callbackContext,
						cordova.getActivity().getCacheDir().getAbsolutePath());
				// The map entry is made before create runs, so later actions find this upload even
				// if create fails; a create with an id already held replaces that entry.
				uploads.put(id, upload);
				upload.create(id, args.getString(1), mailboxDetails);
				return true;
			}
			// An id never created, or already cleaned up, gets UPLOADER_ERR_EMPTY for upload,
			// nextFile and cleanUp alike.
			VoicemailUpload upload = uploads.get(id);
			if (upload == null) {
				sendError(callbackContext, VoicemailUpload.ERROR.UPLOADER_ERR_EMPTY);
			} else if (action.equals("upload")) {
				upload.upload(callbackContext);
			} else if (action.equals("nextFile")) {
				upload.nextFile(args.getString(1), args.getString(2));
				// create and upload hand the callback to the upload itself; nextFile and cleanUp
				// are answered here once the call returns.
				callbackContext.success();
			} else {
				// Removed before cleanUp, so the id is gone even when cleanUp throws and the
				// caller gets UPLOADER_ERR_FILE_IO.
				uploads.remove(id);
				upload.cleanUp();
				callbackContext.success();
			}
		} catch (JSONException e) {
			// Also reached when nextFile lacks the reply or chunk index at 1 and 2.
			sendError(callbackContext, VoicemailUpload.ERROR.UPLOADER_ERR_INSUFFICIENT_ARGUMENTS);
		} catch (IOException e) {
			Logger.log("VoicemailUploader", e.toString());
			sendError(callbackContext, VoicemailUpload.ERROR.UPLOADER_ERR_FILE_IO);
		}
		return true;
	}

	private void sendError(CallbackContext callbackContext, VoicemailUpload.ERROR error) {
		// The front end receives the enum ordinal, so reordering or inserting ERROR constants
		// changes the numbers it sees.
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, error.ordinal()));
	}
}
