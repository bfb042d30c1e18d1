/*
 * Sends REST API calls either in process through a PluginContext or over HTTP to a host and port,
 * depending on which constructor was used. Both routes serialise any request body to JSON. When
 * decoding is asked for, they read a reply envelope whose "status" must be "OK" for its "data" to
 * be returned. Other statuses become RestAPIException or its auth, in-use or modified subclass.
 * Over HTTP, stored headers go with every request, and a set session ID is embedded in each path
 * built by getURL.
 */
package telvabex.plugins.shared.rest.client;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import telvabex.plugins.service.PluginContext;
import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONDeserializer;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.rest.serialization.JSONSerializer;

/**
 * Encapsulate the HTTP transport to be used for communication with the CatDV server's REST web API.
 */
class ServerConnection {

	private String hostname;
	private int port;
	private int apiVersion;
	private String jSessionID;
	/**
	 * Headers added here are applied to every later HTTP request; in-process calls do not use
	 * them.
	 */
	private Map<String, String> requestHeaders = new HashMap<String, String>();
	private PluginContext pluginContext = null;
	
	// Construct an external ServerConnection
	public ServerConnection(String hostname, int port, int apiVersion, String jSessionID) {
		this.hostname = hostname;
		this.port = port;
		this.apiVersion = apiVersion;
		this.jSessionID = jSessionID;
	}
		
	// Construct an internal - in-process server connection
	public ServerConnection(PluginContext pluginContext) {
		// Leaves hostname, port and session unset, and isInprocess then routes every request to
		// the plugin context.
		this.pluginContext = pluginContext;
	}
	
	public void setSessionID(String jSessionID) {
		this.jSessionID = jSessionID;
	}
	
	public void setRequestHeader(String name, String value) {
		this.requestHeaders.put(name, value);
	}
	
	public boolean isInprocess() {
		return pluginContext != null;
	}
	
	/**
	 * The info endpoint URL is built without the API version or session ID, unlike paths built by
	 * getURL.
	 */
	public Object doGetInfoRequest() throws Exception {
		if(pluginContext != null)
			return doInProcessRequest("GET", "info", null, true);
		else {
		URL url = new URL("http://" + hostname + ":" + port + "/catdv/api/info");
		return doHttpRequest("GET", url, null, true);
		}
	}
	
	public Object doGetRequest(String path) throws Exception {
		return isInprocess() 
				? doInProcessRequest("GET", path, null, true)
				: doHttpRequest("GET", getURL(path), null, true);
	}
	
	public Object doRequest(String method, String path, Object postData) throws Exception {
		return isInprocess() 
				? doInProcessRequest(method, path, postData, true)
				: doHttpRequest(method, getURL(path), postData, true);
	}
	
	/**
	 * With decoding off both routes return the reply text unchanged, so the cast to String holds
	 * either way.
	 */
	public String doRawGetRequest(String path) throws Exception {
		return isInprocess() 
				? (String)doInProcessRequest("GET", path, null, false)
				: (String)doHttpRequest("GET", getURL(path), null, false);
	}

	/**
	 * Call a queryString on the server
	 * @param method Method (GET, POST, DELETE, PUT)
	 * @param queryString query API method query string
	 * @param objPostData data to be sent in POST or PUT
	 * @param decodeResults true if decode JSON Results, else return raw response
	 * @return JSON Object with response
	 */
	private Object doInProcessRequest(String method, String queryString, Object objPostData, boolean decodeResults) throws Exception {
		String jsonPostData = objPostData != null ? JSONSerializer.serialise(objPostData) : null;
		String reply = pluginContext.callRESTAPI(method, queryString, jsonPostData);
		
		if(decodeResults) {
			// The reply must parse to a JSON object; a missing status falls through to the generic
			// RestAPIException, with "null" shown in its message.
			JSONObject jsonReply = (JSONObject) JSON.parse(reply);
			String status = jsonReply.getString("status", null);
					
			if(status != null && status.equals("OK")) {
				return jsonReply.get("data");
			} else {
				String errMsg = jsonReply.containsKey("errorMessage") ? jsonReply.getString("errorMessage") : "No message";
				if(status != null && status.equals("AUTH")) {
					throw new RestAPIAuthException(errMsg);
				} else if(status != null && status.equals("INUSE")) {
					throw new RestAPIInUseException(errMsg);
				} else if(status != null && status.equals("MODIFIED")) {
					throw new RestAPIModifiedException(errMsg);
				} else {
					throw new RestAPIException(status, "Rest API error [" + status + "] - '" + errMsg + "'");
				}
			}
		} else {
			return reply;
		}
	}
	
	/**
	 * Call a URL on the server
	 * @param method Method (GET, POST, DELETE, PUT)
	 * @param url URL of the API method
	 * @param objPostData data to be sent in POST or PUT
	 * @param decodeResults true if decode JSON Results, else return raw response
	 * @return JSON Object with response
	 */
	private Object doHttpRequest(String method, URL url, Object objPostData, boolean decodeResults) throws Exception {
		HttpURLConnection connection = null;
		
		try {
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod(method);
			connection.setDoOutput(true);
			// Reads wait up to 300000 ms, five minutes, before timing out.
			connection.setReadTimeout(300000);
			
			// Headers and the content type are set before getOutputStream or connect opens the
			// connection, because HttpURLConnection rejects request properties once connected.
			for(Map.Entry<String, String> requestHeader : requestHeaders.entrySet()) {
				connection.setRequestProperty(requestHeader.getKey(), requestHeader.getValue());
			}
			
			if(objPostData != null) {
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				String postData = JSONSerializer.serialise(objPostData);

				OutputStream os = connection.getOutputStream();
				OutputStreamWriter sw = new OutputStreamWriter(os, "UTF-8");
				sw.write(postData);
				sw.close();
			}
			
		    connection.connect();

		    try {
		    	InputStream is = connection.getInputStream();
		    	BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		    
		    	String line;
		    	StringBuilder buffer = new StringBuilder();
		    	while((line = reader.readLine()) != null) {
		    		// Each line keeps a trailing '\n', so non-empty raw text always ends with a
		    		// newline.
		    		buffer.append(line).append('\n');
		    	}

		    	reader.close();
			
		    	if(decodeResults) {
		    		JSONObject jsonReply = (JSONObject) JSON.parse(buffer.toString());
		    		String status = jsonReply.getString("status", null);
						
		    		if(status != null && status.equals("OK")) {
		    			return jsonReply.get("data");
		    		} else {
		    			String errMsg = jsonReply.containsKey("errorMessage") ? jsonReply.getString("errorMessage") : "No message";
		    			if(status != null && status.equals("AUTH")) {
		    				throw new RestAPIAuthException(errMsg);
		    			} else if(status != null && status.equals("INUSE")) {
		    				throw new RestAPIInUseException(errMsg);
		    			} else if(status != null && status.equals("MODIFIED")) {
		    				throw new RestAPIModifiedException(errMsg);
		    			} else {
		    				throw new RestAPIException(status, "Rest API error [" + status + "] - '" + errMsg + "'");
		    			}
		    		}
		    	} else {
		    		return buffer.toString();
		    	}
		    } catch(FileNotFoundException fnex) {
		    	throw fnex;
		    } catch(IOException ex) {
		    	ex.printStackTrace();
		    	// For other I/O failures, such as an error HTTP status, the error body is read and
		    	// parsed as JSON with "status", "error" and "message" fields.
		    	InputStream is = connection.getErrorStream();
		    	BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		    
		    	String line;
		    	StringBuilder errorResponseBuffer = new StringBuilder();
		    	while((line = reader.readLine()) != null) {
		    		errorResponseBuffer.append(line).append('\n');
		    	}

		    	reader.close();
		    	
		    	JSONObject errorInfo = (JSONObject)JSONDeserializer.deserialise(errorResponseBuffer.toString());
		    	int errorCode = errorInfo.getInt("status", 0);
		    	String error = errorInfo.getString("error");
		    	String message = errorInfo.getString("message");
		    	
		    	// The message field wins when present; otherwise the text is the error plus the
		    	// code, such as "Bad Request [400]", and the IOException is kept as the cause.
		    	throw new RuntimeException(message != null ? message : error + " [" + errorCode + "]", ex);
		    }
		} finally {
			if(connection != null) {
				// Disconnect runs after a successful reply and on every exception path.
				connection.disconnect();
			}
		}
	}
	
	private URL getURL(String path) throws MalformedURLException {
		// With a session ID, ";jsessionid=" goes before any query string, so path "/clips?x=1"
		// with ID "abc" becomes "/clips;jsessionid=abc?x=1".
		if(jSessionID != null) {
			// add sessionID before the '?' in the request path
			int paramsIndex = path.indexOf('?');
			if(paramsIndex == -1) {
				path += ";jsessionid=" + jSessionID;
			} else {
				path = path.substring(0, paramsIndex) + ";jsessionid=" + jSessionID + path.substring(paramsIndex);
			}
		}
		// The API version is joined straight onto the path, so paths need a leading '/'; version 9
		// with "/clips" ends the URL in "9/clips".
		return new URL("http://" + hostname + ":" + port + "/catdv/api/" + apiVersion + path);
	}
}
