/*
 * Prepares one voicemail recording for upload and tracks the job as a Cordova plugin task. create
 * copies the source audio into a per-id temporary directory, cuts it into 1 MB pieces and writes
 * each piece as a Base64 XML request file. upload hands the pending piece and its target URL to
 * the JavaScript side through uploadCallback. nextFile, called with the server reply for a piece,
 * advances to the next piece and deletes the one already sent. State changes go to callbackContext
 * as enum ordinals, and cleanUp removes the temporary files and resets the per-upload fields so
 * the object can be reused.
 */
package com.selletor.uclient;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class VoicemailUpload
{
	
	/**
	 * Only the ordinal of the chosen value reaches the JavaScript side (see sendCallbackResponse),
	 * so inserting or reordering constants changes the numbers the caller receives.
	 */
	public static enum ERROR {
		UPLOADER_ERR_EMPTY,
		UPLOADER_ERR_ABORTED,
		UPLOADER_ERR_NETWORK,
		UPLOADER_ERR_CREATE,
		UPLOADER_ERR_NONE_SUPPORTED,
		UPLOADER_ERR_NETWORK_TIMEOUT,
		UPLOADER_ERR_INSUFFICIENT_ARGUMENTS,
		UPLOADER_ERR_ORIGINAL_FILE_NOT_EXIST,
		UPLOADER_ERR_FILE_IO,
		UPLOADER_ERR_UPLOAD_FILE_ERR,
		UPLOADER_ERR_UPLOAD_NETWORK_UNAVAILABLE,
		UPLOADER_ERR_UPLOAD_NO_CHUNK,
		UPLOADER_ERR_MAILBOX_INVALID,
		UPLOADER_ERR_INVALID_CREDENTIAL,
	} ;
	
	
	/**
	 * Ordinals are sent as the second element of state responses; UPLOADING is reported as
	 * progress instead.
	 */
	public enum STATE
	{
		INITIALIZE,
		CREATE,
		UPLOAD,
		UPLOADING,
		UPLOADED,
		ERROR,
		CLEAN,
		DESTROY
	} ;
	
	/**
	 * Its ordinal is the first element of each non-error response and tells the caller how to read
	 * the rest: 1 for STATE, 2 for PROGRESS.
	 */
	public enum RESPONSE
	{
		NONE,
		STATE,
		PROGRESS
	}
	
	private static final String LOG_TAG = "VoicemailUploader :: ";
	private static String FILE_EXTENSION = ".upload";
	private static String FILE_NAME = "temp";
	/**
	 * Held as a double so that the size division in calculateNumberOfChunks is not truncated
	 * before Math.ceil rounds up.
	 */
	private static double MAX_CHUNK_SIZE = 1048576.0; // 1MB
	/**
	 * Length of the pieces in which the Base64 text is written to a chunk file.
	 */
	private static int MAX_WRITE_LENGTH = 100;
	
	
	private String tempFileDir = "";
	private String audioFilePath = null;
	/**
	 * Absolute paths of the .upload chunk files, indexed by chunk number; null before create and
	 * after cleanUp.
	 */
	private String[] fileArray = null;
	private int numberOfChunks = 0;
	/**
	 * Index of the chunk being sent; upload resumes from it, and an error reply in nextFile resets
	 * it to 0.
	 */
	private int currentChunk = 0;
	private MailboxDetails mailboxDetails = null;
	
	private String id;
	public STATE state = STATE.INITIALIZE;
	public ERROR errorNum = null;
	public CallbackContext callbackContext = null;
	/**
	 * Receives the chunk payloads from uploadVoicemail, while callbackContext gets state and
	 * progress.
	 */
	public CallbackContext uploadCallback = null;
	
	public VoicemailUpload(String id, CallbackContext callbackContext, String tempFileDir)
	{
		this.id = id;
		this.callbackContext = callbackContext;
		this.tempFileDir = tempFileDir;
	}
	
	/**
	 * mailboxDetails must be stored before splitAndSaveChunks runs, since each chunk file embeds
	 * its mailbox, password and target name. numberOfChunks must likewise be set first because it
	 * sizes the chunk array. A missing source or a directory path ends in ERROR with
	 * UPLOADER_ERR_ORIGINAL_FILE_NOT_EXIST, and a final response is sent on each path.
	 */
	public void create(String id, String filePath, MailboxDetails mailboxDetails) throws JSONException
	{
		
		Status status = Status.OK;
		this.id = id;
		System.out.println(LOG_TAG +"id : "+this.id);
		this.mailboxDetails = mailboxDetails;
		System.out.println(LOG_TAG +"filePath : "+filePath);
		File source = new File(filePath);
		System.out.println(LOG_TAG +"source : "+source.getAbsolutePath());
		if( source.exists() && !source.isDirectory())
		{
			this.state = STATE.CREATE;
			// Example: a 2,500,000-byte recording gives ceil(2.38) = 3 chunks; an empty one gives
			// 0.
			numberOfChunks = calculateNumberOfChunks(source);
			
			File destnDir = new File(this.tempFileDir+VoicemailUploader.UPLOADER_DIR+"/"+this.id);
			
			if(getOrCreateDirectory(destnDir,this.callbackContext))
			{
				try 
				{
					// Chunks are read from this temp.wav copy inside the id directory, so the
					// source recording is left untouched.
					File destn = new File(this.tempFileDir+VoicemailUploader.UPLOADER_DIR+"/"+this.id+"/"+FILE_NAME+".wav");
					FileUtils.copyFile(source, destn);
					audioFilePath = destn.getAbsolutePath();
					System.out.println(LOG_TAG +"audioFilePath : "+audioFilePath);
					fileArray = splitAndSaveChunks(destn);
					if(fileArray.length> 0)
					{
						System.out.println(LOG_TAG+"Create Success");
					}
				} 
				catch (IOException e) 
				{
					status = Status.ERROR;
					this.state = STATE.ERROR;
					this.errorNum = ERROR.UPLOADER_ERR_CREATE;
				}
				
			}
		}
		else
		{
			status = Status.ERROR;
			this.state = STATE.ERROR;
			this.errorNum = ERROR.UPLOADER_ERR_ORIGINAL_FILE_NOT_EXIST;
		}
		sendCallbackResponse(status);
	}
	
	/**
	 * Sends the UPLOAD state first. If chunks exist and currentChunk is within range, it switches
	 * to UPLOADING and passes that chunk to uploadCallback; later chunks are driven by nextFile
	 * calls. With no chunks, for example after an empty recording, it reports
	 * UPLOADER_ERR_UPLOAD_NO_CHUNK.
	 */
	public void upload(CallbackContext uploadCallback) throws IOException
	{
		Status status = Status.OK;
		int iter = this.currentChunk;
		
		this.state = STATE.UPLOAD;
		sendCallbackResponse(status);
		if(fileArray != null && fileArray.length > 0)
		{
			if(iter<fileArray.length )
			{
				this.currentChunk = iter;
				System.out.println(LOG_TAG+"Uploading :: " + iter);
				this.state = STATE.UPLOADING;
				
				this.uploadCallback = uploadCallback;
				
				uploadVoicemail(iter);
			
			}
		}
		else
		{
			Status errorStatus = Status.ERROR;
			this.state = STATE.ERROR;
			this.errorNum= ERROR.UPLOADER_ERR_UPLOAD_NO_CHUNK;
			sendCallbackResponse(errorStatus);
		}
		
	}
	
	/**
	 * The response is sent before the fields are reset, so it still carries the chunk count of the
	 * finished job. The directory is deleted only after deleteAllFiles has removed each chunk file
	 * and temp.wav.
	 */
	public void cleanUp() throws IOException
	{
		Status status = Status.OK;
		if(deleteAllFiles())
		{
			File destnDir = new File(this.tempFileDir+VoicemailUploader.UPLOADER_DIR+"/"+this.id);
			if( destnDir.exists() && destnDir.isDirectory())
			{
				FileUtils.deleteDirectory(destnDir);
			}
			else
			{
				System.out.println(LOG_TAG+destnDir.getAbsolutePath() + " is invalid");
				
			}
			if(fileArray != null)
			{
		    	for (int iter = 0; iter<fileArray.length;iter++)
				{
		    		fileArray[iter] = null;
				}
			}
			this.state = STATE.CLEAN;
			System.out.println(LOG_TAG+"Cleanup Success");
		}
		else
		{
			status = Status.ERROR;
			this.state = STATE.ERROR;
			this.errorNum = ERROR.UPLOADER_ERR_ABORTED;
			System.out.println(LOG_TAG+"Clean Up Error");
		}
		sendCallbackResponse(status);
		audioFilePath = null;
		fileArray = null;
		mailboxDetails = null;
		numberOfChunks = 0;
		currentChunk = 0;
	}
		
	
	/**
	 * Does no network transfer itself: it reads the whole chunk file as text and sends [file
	 * contents, URL, chunk index] to uploadCallback with keepCallback set, leaving the request to
	 * the caller. The URL is protocolType + domainAddress + ":" + portNumber + "/putFile", so any
	 * separator between scheme and host must already be in those fields. On any exception an
	 * ERROR-status response goes to callbackContext and null is returned.
	 */
	private PluginResult uploadVoicemail(int iter) throws IOException
	{
		JSONArray response;
		PluginResult result = null;
		
		try 
		{
			SSLRequestPlugin helper = new SSLRequestPlugin();
			String restUrl = this.mailboxDetails.protocolType+this.mailboxDetails.domainAddress+":"+this.mailboxDetails.portNumber+"/putFile";
			System.out.println(LOG_TAG+"RESTURL:"+restUrl);
			
			File uploadFile = new File(fileArray[iter]);
			String fileData = FileUtils.readFileToString(uploadFile);
			
			System.out.println(LOG_TAG+"fileData :: "+fileData.substring(0,50));
			System.out.println(LOG_TAG+"fileData Length:: "+fileData.length()); 
			response = new JSONArray();
			response.put(fileData);
			response.put(restUrl);
			response.put(iter);
			
			result = new PluginResult(Status.OK, response);
			result.setKeepCallback(true);
			if (this.uploadCallback != null) 
			{
				this.uploadCallback.sendPluginResult(result);
			}
		} 
		catch (Exception e) 
		{
			System.out.println(LOG_TAG+"uploadVoicemail Exception :" + e.toString());
			sendCallbackResponse(Status.ERROR);
		}
		return result;
	}
	
	/**
	 * chunkIndexText is the index of the chunk the reply belongs to. With 3 chunks, ("OK", "0")
	 * sends chunk 1 and deletes chunk 0, while ("OK", "2") gives iter 3, equal to the length, so
	 * the state becomes UPLOADED and chunk 2 is deleted. A reply containing "ERR" maps to
	 * UPLOADER_ERR_INVALID_CREDENTIAL and any other reply, null included, to UPLOADER_ERR_NETWORK.
	 * Both reset currentChunk to 0, so a later upload starts over.
	 */
	public void nextFile(String message, String chunkIndexText) throws IOException
	{
		System.out.println(LOG_TAG+"nextFile :: "+message +" "+chunkIndexText);
		Status status = Status.OK;
		int iter = Integer.parseInt(chunkIndexText);
		iter = iter+1;
		// "OK" is tested first, so a reply containing both "OK" and "ERR" counts as success.
		if (message != null && message.contains("OK"))
		{
			System.out.println(LOG_TAG+"FileArray.length :"+fileArray.length + " Iter :: "+ iter);
			if (iter == fileArray.length)
			{
				this.state = STATE.UPLOADED;
				
			}
			else if (iter<fileArray.length )
			{
				this.currentChunk = iter;
				System.out.println(LOG_TAG+"Uploading :: " + iter);
				this.state = STATE.UPLOADING;
				uploadVoicemail(iter);
			}
			// Deleting index 0 also removes the temp.wav copy, so the copy goes once the first
			// chunk is acknowledged.
			deleteFile(iter-1);	
			
		}
		else if (message != null && message.contains("ERR"))
		{
			this.currentChunk = 0;
			status = Status.ERROR;
			this.state = STATE.ERROR;
			this.errorNum = ERROR.UPLOADER_ERR_INVALID_CREDENTIAL;
		}
		else
		{
			this.currentChunk = 0;
			status = Status.ERROR;
			this.state = STATE.ERROR;
			this.errorNum = ERROR.UPLOADER_ERR_NETWORK;
		}
		sendCallbackResponse(status);
		System.gc();
	}
	
	@SuppressLint("NewApi")
	private String encodeToBase64(byte[] bytes)
	{
		System.out.println(LOG_TAG+"Encoding to base64 String..");
		// Base64.DEFAULT inserts line breaks, which splitAndSaveChunks strips while writing.
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}
	
	/**
	 * XORs each character with ((index*97)*index + index*98 + 99) % 255, keeps the low byte and
	 * Base64-encodes the result with line breaks removed. Index 0 uses 99, and index 1 uses 294 %
	 * 255 = 39.
	 */
	private String encryptData(String data)
	{
		
		byte[] dataArray = new byte[data.length()];
		for (int index =0; index < data.length(); index++)
		{
			int num = ((index * 97) * index) + (index * 98) + 99;
			num %= 255;
			int oldChar = (int)data.charAt(index);
			int newChar = oldChar ^ num;
			dataArray[index] = (byte)newChar;
		}
		String encodedData = Base64.encodeToString(dataArray, Base64.DEFAULT).replace("\n","").replace("\r","");
		return encodedData;		
	}
	
	/**
	 * Reverses encryptData with the same index-based values: it Base64-decodes, masks each byte to
	 * 0..255, XORs it and appends it as a char.
	 */
	private String decryptData(String data)
	{
		String decryptedData = "";
		// decrypt
		byte[] decodedBytes = Base64.decode(data, Base64.DEFAULT);
		for (int index =0; index<decodedBytes.length; index++)
		{
			int num = ((index * 97) * index) + (index * 98) + 99;
			num %=255;
			int oldChar = (int)(decodedBytes[index] & 0x000000ff);
			int newChar = oldChar ^ num;
			decryptedData = decryptedData + (char)newChar;
		}
		return decryptedData;
	}
	
	
	
	private int calculateNumberOfChunks(File source)
	{
		double chunkCount = 0;
		
		if(source.isFile())
		{
			chunkCount = Math.ceil(source.length()/MAX_CHUNK_SIZE);
			System.out.println(LOG_TAG+"numberOf Chunks :: "+ chunkCount);
		}
		
		return (int) chunkCount;
		
	}
	@SuppressLint("NewApi")
	private String[] splitAndSaveChunks(File destn) throws IOException 
	{
		System.out.println(LOG_TAG+"Split and Save...");
		// This local array shadows the field; create stores the returned array in the field.
		String fileArray[] = new String[numberOfChunks];
		
		for (int iter = 0; iter < numberOfChunks; iter ++)
		{
			// For .../temp.wav, chunk 0 is written to .../temp_0.upload.
			String uploadFilePath = destn.getAbsolutePath().replace(".wav", "_")+iter+FILE_EXTENSION;
			PrintWriter uploadFile = new PrintWriter(uploadFilePath);
			System.out.println(LOG_TAG+".upload File :"+uploadFilePath);
			String param1, param2, param3;
			
			byte[] bytes = readFileToByteArray(destn,iter);
			
			String encodedAudio = encodeToBase64(bytes);
			
			
			// With an empty recordAudio the target is messages_wav/ plus messageName; otherwise it
			// is mailbox/<recordAudio>_wav.
			if(mailboxDetails.recordAudio.isEmpty())
			{
				param1 = "messages_wav/" +mailboxDetails.messageName;
			}
			else
			{
				param1 = "mailbox/"+mailboxDetails.recordAudio+"_wav";
			}
			
			param3 ="";
			// With 3 chunks the markers are file_begin, file_chunk1 and file_end, and with 2 they
			// are file_begin and file_end. A single chunk gets an empty marker because iter 0
			// matches no branch.
			if(iter == 0 && numberOfChunks > 1)
			{
				param3 ="file_begin";
			}
			else if(iter != 0 && (iter+1) == numberOfChunks)
			{
				param3 = "file_end";
			}
			else if(iter!=0)
			{
				param3 = "file_chunk"+iter;
			}
			
			
			param2 = encodedAudio;
			
			
			System.out.println(LOG_TAG+"param1 :" + param1 + "param3 :"+ param3);
			System.out.println(LOG_TAG+"param2 :" + param2.length());
			
			
			// The parameters element holds mailbox, password, the param1 target, the param2 audio
			// and the param3 marker. Everything except the Base64 audio goes through escapeXml.
			uploadFile.write("<?xml version='1.0'?><parameters> <mailbox>"+escapeXml(mailboxDetails.mailbox)+"</mailbox><password>"+escapeXml(mailboxDetails.password)+"</password><param1>"+escapeXml(param1)+"</param1><param2>");
			
			//Write EncodedAudio string to file in pieces of MAX_WRITE_LENGTH
			for (int i =0; i<encodedAudio.length(); i+=MAX_WRITE_LENGTH)
			{
				int end = i+MAX_WRITE_LENGTH;
				if(end>= encodedAudio.length())
				{
					end = encodedAudio.length();
				}
				
				// CR and LF are removed from each piece, so param2 holds one unbroken Base64
				// string.
				uploadFile.write(encodedAudio.substring(i,end).replace("\n", "").replace("\r", ""));
				uploadFile.flush();
	        }
			fileArray[iter] = uploadFilePath;
			uploadFile.write("</param2><param3>"+escapeXml(param3)+"</param3></parameters>");
			
			
			uploadFile.close();
			bytes = null;
			encodedAudio = null;
			param3 = null;
			param1 = null;
			System.gc();
		}
		
		return fileArray;
	}
	
	/**
	 * String.valueOf turns null into the text "null"; for example a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escapeXml(Object value)
	{
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		for (int index = 0; index < text.length(); index++)
		{
			char c = text.charAt(index);
			switch (c)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&apos;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Non-error responses are [1, state ordinal, numberOfChunks], or [2, currentChunk + 1] while
	 * UPLOADING, so after chunk 0 of 3 is handed over the caller sees [2, 1]. In ERROR state only
	 * errorNum's ordinal is sent. keepCallback keeps the JavaScript callback open for later
	 * results of the same job.
	 */
	private void sendCallbackResponse(Status status)
	{
		JSONArray response = new JSONArray();
		PluginResult result ;
		if(state == STATE.UPLOADING)
		{
			response.put(RESPONSE.PROGRESS.ordinal());
			response.put((this.currentChunk+1));
		}
		else
		{
			response.put(RESPONSE.STATE.ordinal());
			response.put(this.state.ordinal());
			response.put(numberOfChunks);
			
		}
		
		if(state != STATE.ERROR)
		{
			System.out.println(LOG_TAG + "response"+response.toString());
			result = new PluginResult(status, response);
		}
		else
		{
			System.out.println(LOG_TAG + "Error:: "+this.errorNum.ordinal());
			result = new PluginResult(status, this.errorNum.ordinal());
		}	
		
		result.setKeepCallback(true);
		
		if (callbackContext != null) 
	    {
			callbackContext.sendPluginResult(result);
	    }
		
		response = null;
		result  = null;
	}
	
	/**
	 * Returns true when the directory already exists or mkdirs runs without a SecurityException.
	 * Only a SecurityException sets UPLOADER_ERR_CREATE, sends an error response and returns
	 * false.
	 */
	private boolean getOrCreateDirectory(File f, CallbackContext callbackContext)
    {
        if (f.exists() && f.isDirectory())
        {
            System.out.println(LOG_TAG+f.getAbsolutePath() + "exists");
        }
        else
        {
            System.out.println(LOG_TAG+"creating.." +f.getAbsolutePath());
            try
            {
                f.mkdirs();
            }
            catch(SecurityException e)
            {
            	System.out.println(LOG_TAG+f.getAbsolutePath() + "cannot be created");
            	errorNum = ERROR.UPLOADER_ERR_CREATE;
            	sendCallbackResponse(Status.ERROR);
            	return false;
            }
        }
        return true;
    }
	
	/**
	 * A chunk file that no longer exists is skipped, so repeated deletion, as cleanUp does after
	 * an upload, does no harm.
	 */
	@SuppressLint("NewApi")
	private boolean deleteFile(int fileNumber)
	{
    	File f = new File(fileArray[fileNumber]);
    	  	
		if(f.exists())
		{
			f.delete();
			f = null;
		}
		
		if(fileNumber == 0 )
		{
			
			if(!audioFilePath.isEmpty())
			{
				File audioFile = new File(audioFilePath);
				if(audioFile.exists())
				{
					audioFile.delete();
					audioFile = null;
				}
				
				System.out.println(LOG_TAG +"Deleted File and Source audio..");
			}
		}
		
		f = null;
		return true;
	}
	
	private boolean deleteAllFiles()
	{
		if(fileArray != null)
		{
			for (int iter = 0; iter<fileArray.length;iter++)
			{
				deleteFile(iter);
	        }
			
			System.out.println(LOG_TAG +"Deleted All Files");
		}
		return true;
	}
	
	/**
	 * Seeks to the chunk offset and reads at most one chunk. For chunk 2 of a 2,500,000-byte file
	 * the offset is 2,097,152 and the length is min(1,048,576, 402,848) = 402,848 bytes.
	 */
	private byte[] readFileToByteArray(File sourceFile,int iter) 
	{
		int offset = iter*(int)MAX_CHUNK_SIZE;
		double chunkLength = Math.min(MAX_CHUNK_SIZE, (sourceFile.length()-offset));
		byte[] bFile = new byte[(int)chunkLength];
		 
		try 
		{
			System.out.println(LOG_TAG+"Original File Length"+sourceFile.length());
			
			System.out.println(LOG_TAG+"byte Array for Chunk-" + iter + " of Length "+chunkLength);
			//reading the data in a byte Array
			RandomAccessFile raf = new RandomAccessFile(sourceFile, "r");
			raf.seek(offset);
			raf.read(bFile,0,(int)chunkLength);
			
			raf.close(); 
			raf = null;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return bFile;
	}

}
