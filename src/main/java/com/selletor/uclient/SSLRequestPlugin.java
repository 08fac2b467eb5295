/*
 * Cordova plugin that POSTs a text body to a URL on a Cordova pool thread and returns the response
 * body as a string. execute derives the scheme from the URL, and postUrl builds a client for that
 * scheme with getNewHttpClient, then sends the body and wraps the outcome. The callback gets OK
 * with the body or ERROR with the exception text.
 */
package com.selletor.uclient;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;

public class SSLRequestPlugin extends CordovaPlugin {
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackId)  {
		// Arguments are the URL then the body; a missing argument throws JSONException and yields
		// ERROR "Param errrors".
		if (action.equals("sendSSLRequest")) 
		{
			cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                	try { 
                		PluginResult result = postUrl(args.getString(0), args.getString(1), android.net.Uri.parse(args.getString(0)).getScheme() + "://");
			            callbackId.sendPluginResult(result);                		
                	} catch(Exception e) {
                		callbackId.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Param errrors"));
                	}
                }
            });	
		} else {
            callbackId.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }

        return true;
	}
	
	/*Function to post data and get the response */
	public PluginResult postUrl (String fileUrl,String postdata, String protocolType)
	{
		HttpClient http = getNewHttpClient(protocolType);
		HttpPost post = new HttpPost(fileUrl);

		// Only plain http requests carry an explicit text/plain header.
		if(protocolType!=null && protocolType.equalsIgnoreCase("http://")){
			post.setHeader("Content-Type", "text/plain");
		}
		String result="";
		PluginResult.Status status = PluginResult.Status.OK;
	
		try {
			StringEntity data = new StringEntity(postdata, "utf-8");
			post.setEntity(data);
			// Any HTTP status counts as OK here; only an exception turns the result into ERROR.
			HttpResponse response = http.execute(post);
			BufferedReader rd = new BufferedReader
					(new InputStreamReader(response.getEntity().getContent()));
			String line="";
			while ((line = rd.readLine()) != null) 
			{			
				// Lines are joined without separators, so a body of a, newline, b comes back as
				// ab.
				result=result+line;
			}		

		} catch (Exception ex) {
			result = ex.toString();
			status = PluginResult.Status.ERROR;
		}

		return new PluginResult(status, result);	
	}
	
	/*Function to create the HTTP client.
	 * The https scheme is registered only when protocol type is "https://". */
	public HttpClient getNewHttpClient(String protocolType) {	
		DefaultHttpClient httpClient = null;
		try {
			Logger.log("SSLRequestPlugin.java"," getNewHttpClient "+protocolType);	
		    SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		    HttpParams params = new BasicHttpParams();
		    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		    HttpProtocolParams.setContentCharset(params, "UTF-8");
		    //below line to set connection time out time and socket time out time
		    HttpConnectionParams.setConnectionTimeout(params, 10000);
		    // Connect timeout is 10 s and read timeout 15 s; exceeding either throws, and postUrl
		    // reports ERROR.
		    HttpConnectionParams.setSoTimeout(params, 15000);
		    
		    SchemeRegistry registry = new SchemeRegistry();
		    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    
		    if(protocolType!=null && protocolType.equalsIgnoreCase("https://")){	        
		        registry.register(new Scheme("https", sf, 443));
		    }
		    ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
		    httpClient = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			Logger.log("SSLRequestPlugin","getNewHttpClient "+e.toString());
		    // Fallback client with default settings and schemes when building the configured one
		    // throws.
		    httpClient = new DefaultHttpClient();
		}
		
		return httpClient;
	}
	
}
