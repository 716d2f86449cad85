/*
 * Sends requests to two servers through one shared AsyncHttpClient. The account API is
 * authenticated with a single token header, and the message archive with a user-id header plus a
 * token header. The static block sets the client timeout and installs one retry handler on the
 * underlying Apache client. Before sending, each helper overwrites that handler's retry limit and
 * response handler, so the shared handler always holds the settings of the latest call. Archive
 * deletes send the caller's id array wrapped in a JSON object under the key "data".
 */
package com.lordelio.android.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lordelio.android.constants.Constants;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OistRestClient {

	private static final String OIST_API_URL = "http://ws.chatservice.example:8000/";

	private static final String OIST_API_NUMBER_INFO = OIST_API_URL + "me";

	/**
	 * Every helper uses this one instance, so the timeout and retry handler set in the static
	 * block apply to every request.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	private static OistRetryHandler retryHandler = new OistRetryHandler(Constants.REST_CLIENT_MAX_RETRIES);

	private static final String OIST_ARCHIVE_URL = "http://api.chatservice.example/";

	private static final String OIST_ARCHIVE_GET_URL = OIST_ARCHIVE_URL + "message/get";
	private static final String OIST_ARCHIVE_DELETE_MESSAGES_URL = OIST_ARCHIVE_URL + "message/delete/batch";
	private static final String OIST_ARCHIVE_DELETE_THREADS_URL = OIST_ARCHIVE_URL + "thread/delete/batch";

	private static final String OIST_ARCHIVE_USER_HEADER = "oist-id";
	private static final String OIST_ARCHIVE_TOKEN_HEADER = "oist-token";

	private static final String OIST_TOKEN_HEADER = "Oist-Token";

	static {
		client.setTimeout(Constants.REST_CLIENT_TIMEOUT_MILLIS);
		// The cast expects getHttpClient to return a DefaultHttpClient; installing the handler
		// there makes it govern retries for every request this client sends.
		DefaultHttpClient d = (DefaultHttpClient) client.getHttpClient();
		d.setHttpRequestRetryHandler(retryHandler);
	}

	public enum AccountType { MOBILE, FACEBOOK }

	/*
	 * requests account info for a mobile number or a facebook user
	 */

	public static void getInfoOnOistAccount(String number,AccountType accountType,String authToken, AsyncHttpResponseHandler responseHandler) {

		RequestParams params = new RequestParams();
		params.put("user",number);

		// Only FACEBOOK adds a type parameter; a MOBILE lookup sends just the user parameter.
		if(accountType.equals(AccountType.FACEBOOK)){
			params.put("type","facebook");
		}

		get(OIST_API_NUMBER_INFO, params, responseHandler,authToken);

	}

    public static void getMessageArchiveForContact(String userId, String authToken, String contactTelRaw, AsyncHttpResponseHandler responseHandler) {

        RequestParams params = new RequestParams();
        params.put("recipient_id", contactTelRaw);

        // Restores the standard limit in case an earlier requestForPin call left
        // REST_CLIENT_MAX_RETRIES_FOR_PIN on the shared handler.
        retryHandler.setMaxRetries(Constants.REST_CLIENT_MAX_RETRIES);
        retryHandler.setResponseHandler(responseHandler);

        // Calls the client directly rather than through the wrappers, because the archive needs
        // both the user-id and token headers.
        client.get(null,OIST_ARCHIVE_GET_URL,new Header[]{ new BasicHeader(OIST_ARCHIVE_USER_HEADER, userId),
                        new BasicHeader(OIST_ARCHIVE_TOKEN_HEADER, authToken) }, params,responseHandler);

	}

	public static void deleteMessagesFromArchive(String userId, String authToken, JSONArray data, AsyncHttpResponseHandler responseHandler) {

		JSONObject d = new JSONObject();
		StringEntity entity = null;

		try{
			// The array is wrapped, so ["a","b"] is sent as the body {"data":["a","b"]}.
			d.put("data",data);
			entity = new StringEntity(d.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}


		System.out.println("oist-id: " + userId);
		try {
			System.out.println(d.toString(4));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The JSON content type is set on the entity and also passed to post.
		entity.setContentType(new BasicHeader("Content-Type", "application/json"));
		client.post(null, OIST_ARCHIVE_DELETE_MESSAGES_URL, new Header[]{ new BasicHeader(OIST_ARCHIVE_USER_HEADER, userId),
						new BasicHeader(OIST_ARCHIVE_TOKEN_HEADER, authToken) }, entity,"application/json",responseHandler);


		// The handler is updated only after the request is queued, and the retry limit is not
		// reset, so whatever limit the previous call set stays in effect.
		retryHandler.setResponseHandler(responseHandler);

	}

	/**
	 * Builds the same {"data": [...]} body as deleteMessagesFromArchive but posts it to the thread
	 * batch-delete endpoint, without logging.
	 */
	public static void deleteThreadsFromArchive(String userId, String authToken, JSONArray data, AsyncHttpResponseHandler responseHandler) {

        JSONObject d = new JSONObject();
		StringEntity entity = null;

        try{
            d.put("data",data);
            entity = new StringEntity(d.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

		entity.setContentType(new BasicHeader("Content-Type", "application/json"));
		client.post(null, OIST_ARCHIVE_DELETE_THREADS_URL, new Header[]{ new BasicHeader(OIST_ARCHIVE_USER_HEADER, userId),
						new BasicHeader(OIST_ARCHIVE_TOKEN_HEADER, authToken) }, entity,"application/json",responseHandler);

		retryHandler.setResponseHandler(responseHandler);

	}

	/**
	 * wrapper functions
	 */


	public static void get(String url, RequestParams params , AsyncHttpResponseHandler responseHandler,String authToken) {

		retryHandler.setMaxRetries(Constants.REST_CLIENT_MAX_RETRIES);
		retryHandler.setResponseHandler(responseHandler);

		// A non-null token goes in the Oist-Token header; with null the request is sent with no
		// extra header.
		if(authToken != null){
			client.get(null,url,new Header[]{ new BasicHeader( OIST_TOKEN_HEADER,authToken ) },params,responseHandler);
		}else{
			client.get(url, params, responseHandler);
		}

	}

	/**
	 * Same as the token variant, but the caller chooses the header name; a null value sends no
	 * header.
	 */
	public static void get(String headerName, String url, RequestParams params , AsyncHttpResponseHandler responseHandler,String headerValue) {

		retryHandler.setMaxRetries(Constants.REST_CLIENT_MAX_RETRIES);
		retryHandler.setResponseHandler(responseHandler);

		if(headerValue != null){
			client.get(null,url,new Header[]{ new BasicHeader( headerName,headerValue ) },params,responseHandler);
		}else{
			client.get(url, params, responseHandler);
		}

	}

	/**
	 * POST with a caller-chosen header name; a null value falls back to a plain post without
	 * headers.
	 */
	public static void post(String headerName, String url, RequestParams params , AsyncHttpResponseHandler responseHandler,String headerValue) {

		retryHandler.setMaxRetries(Constants.REST_CLIENT_MAX_RETRIES);
		retryHandler.setResponseHandler(responseHandler);

		if(headerValue != null){
			client.post(null,url,new Header[]{ new BasicHeader(headerName,headerValue) },params, null,responseHandler);
		}else{
			client.post(url, params, responseHandler);
		}

	}

	/**
	 * POST counterpart of the token get, using the same Oist-Token header rule.
	 */
	public static void post(String url, RequestParams params , AsyncHttpResponseHandler responseHandler,String authToken) {

		retryHandler.setMaxRetries(Constants.REST_CLIENT_MAX_RETRIES);
		retryHandler.setResponseHandler(responseHandler);

		if(authToken != null){
			client.post(null,url,new Header[]{ new BasicHeader( OIST_TOKEN_HEADER,authToken ) },params,null,responseHandler);
		}else{
			client.post(url, params, responseHandler);
		}

	}

	public static void requestForPin(String url, RequestParams params , AsyncHttpResponseHandler responseHandler,String authToken){

		// The PIN limit stays on the shared handler afterwards; the archive delete helpers never
		// reset it, so a delete sent next inherits it.
		retryHandler.setMaxRetries(Constants.REST_CLIENT_MAX_RETRIES_FOR_PIN);
		retryHandler.setResponseHandler(responseHandler);

		if(authToken != null){
			client.post(null,url,new Header[]{ new BasicHeader( OIST_TOKEN_HEADER,authToken ) },params,null,responseHandler);
		}else{
			client.post(url, params, responseHandler);
		}

	}


}
