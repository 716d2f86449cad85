/*
 * Sends recorded voice messages and fetches download URLs for received ones, reporting each result
 * to one listener by reference id. trackVoiceMessage timestamps a sent message. An upload's HTTP
 * callback then removes that entry, and a checker started by begin fails any entry older than 30
 * seconds. A URL retrieval runs on the shared pool and reschedules itself up to five times, 60
 * seconds apart. flushUnacknowledgedVms fails everything still pending and stops the checker, so
 * begin must run again before timeouts are checked.
 */
package com.lordelio.android.service.vm;

import android.content.Context;
import android.os.Environment;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lordelio.android.http.OistRestClient;
import com.lordelio.android.model.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMessageManager {

	private static final String VM_AUTH_TOKEN_HEADER = "Authorization";
	private CheckingTask checkingTask;
	/**
	 * One pool runs the periodic checker, the first retrieval attempts and all delayed retries.
	 */
	private ScheduledExecutorService pool = Executors.newScheduledThreadPool(11);
	private Future<?> mCheckingFuture;
	/**
	 * Reference ids with a URL request in flight. It exists only between begin and end, so
	 * retrievals outside that window are not recorded.
	 */
	private ArrayList<String> ongoingRetrievals;
	private IVoiceMessageListener mListener;
	/**
	 * A concurrent map, because the checker thread removes entries while HTTP callbacks and
	 * callers add or remove them.
	 */
	private Map<String, TimedVoiceMessage> mUnacknowledgedVMs = new ConcurrentHashMap<String, TimedVoiceMessage>();

	public VoiceMessageManager(IVoiceMessageListener listener){
		mListener = listener;
	}
	
	/**
	 * Reports each pending id as failed before clearing the map. The end call also cancels the
	 * checker.
	 */
	public void flushUnacknowledgedVms(){
		if(mUnacknowledgedVMs != null){
			Iterator<Map.Entry<String, TimedVoiceMessage>> vmIt = mUnacknowledgedVMs.entrySet().iterator();
		    while (vmIt.hasNext()) {
		        Map.Entry<String, TimedVoiceMessage> pairs = vmIt.next();
		        mListener.onVoiceMessageErrorSendingFailed(pairs.getKey());
		    }
		    mUnacknowledgedVMs.clear();
		    end();
		}
	}

	public void uploadVoiceMessage(final Context context, final String refId, String url,
			String sender, String authToken, List<String> allowedItems,
			List<String> notAllowedItems){
		// A null or empty allowedItems fails at once without a request. notAllowedItems is not
		// read.
		if(allowedItems != null && allowedItems.size() > 0){
			// The stored message body holds the path of the recorded file.
			Message voiceMessage = Message.getMessage(context, refId);
			String filePath = voiceMessage.body;
			RequestParams params = new RequestParams();
			try {
				// If the file is missing, the error is only printed and the request is still
				// posted without the file part.
				params.put("voice_file", new File(filePath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			params.put("user", sender);
			OistRestClient.post(VM_AUTH_TOKEN_HEADER, url, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					try {
						String result = response.getString("upload");
						// Success needs both HTTP 200 and an "upload" value of "success". A
						// missing "upload" key throws JSONException and counts as failure.
						if (statusCode == HttpStatus.SC_OK && "success".equals(result)) {
							mListener.onVoiceMessageUploaded(refId);
						} else{
							mListener.onVoiceMessageErrorSendingFailed(refId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mListener.onVoiceMessageErrorSendingFailed(refId);
					}catch(Exception e){
						e.printStackTrace();
						mListener.onVoiceMessageErrorSendingFailed(refId);
					}
					// Removed after either outcome, so the checker cannot report this id again
					// later.
					mUnacknowledgedVMs.remove(refId);
				}

				@Override
				public void onFailure(Throwable error) {
					error.printStackTrace();
					mListener.onVoiceMessageErrorSendingFailed(refId);
					mUnacknowledgedVMs.remove(refId);
				}
				
				@Override
				public void onFailure(Throwable error, JSONObject errorResponse) {
					error.printStackTrace();
					mListener.onVoiceMessageErrorSendingFailed(refId);
					mUnacknowledgedVMs.remove(refId);
				}
				
				@Override
				public void onFailure(Throwable error, JSONArray errorResponse) {
					mListener.onVoiceMessageErrorSendingFailed(refId);
					mUnacknowledgedVMs.remove(refId);
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					mListener.onVoiceMessageErrorSendingFailed(refId);
					mUnacknowledgedVMs.remove(refId);
				}
			}, authToken);
		} else{
			mListener.onVoiceMessageErrorSendingFailed(refId);
			mUnacknowledgedVMs.remove(refId);
		}
	}
	
	/**
	 * Starts the 30-second clock for this id at the moment of the call. Tracking the same id again
	 * replaces the entry and restarts its clock.
	 */
	public void trackVoiceMessage(String refId, HashMap<String, Object> vmData){
		if(mUnacknowledgedVMs == null){
			mUnacknowledgedVMs = new ConcurrentHashMap<String, TimedVoiceMessage>();
		}
		mUnacknowledgedVMs.put(refId, new TimedVoiceMessage(vmData));
	}

	/**
	 * Calls end first, so repeated begin calls leave only one checker. The first check runs at 5 s
	 * and then every 10 s. An entry tracked at 0 s is first past 30 s at the 35 s check, so
	 * failures arrive up to 10 s late.
	 */
	public void begin(){
		this.end();
		ongoingRetrievals = new ArrayList<String>();
		//Start the checking-timed-out task
		mCheckingFuture = pool.scheduleAtFixedRate(new CheckingTask(), 5000, 10000, TimeUnit.MILLISECONDS);
	}

	private void end(){

		if(mCheckingFuture != null && !mCheckingFuture.isCancelled()){
			// Cancelling with true interrupts a check that is running.
			mCheckingFuture.cancel(true);
		}

		if(ongoingRetrievals != null){
			ongoingRetrievals.clear();
			ongoingRetrievals = null;
		}
	}


	/*
	 * ============================================================================================================
	 * Retrieval Threading
	 * ============================================================================================================ 
	 */

	public void retrieveAudioFileUrl(HashMap<String, Object> messageData, String url, String authToken){
		// The first attempt runs at once with a retry count of 0.
		pool.submit(new RetrievalThread(url, messageData, authToken, 0));
	}

	/**
	 * Each instance makes one request. A retry builds a new instance that carries the increased
	 * count.
	 */
	private class RetrievalThread implements Runnable{

		private int retryCount = 0;
		private String url;
		private HashMap<String, Object> messageData;
		private String authToken;
		VMDownloadResultHandler handler;
		boolean done = false;
		ScheduledFuture<?> retrievalFuture;

		public RetrievalThread(String url, HashMap<String, Object> messageData, String authToken, int retryCount){
			this.url = url;
			this.messageData = messageData;
			this.authToken = authToken;
			this.retryCount = retryCount;
		}

		@Override
		public void run() {
			// The reference id is read from the MSG_ID entry, which must be a String.
			final String refId = (String) messageData.get(IVoiceMessageListener.MSG_ID);
			retrieveUrl(url, refId);
		}

		private void retrieveUrl(String retrievalUrl, final String refId){

			RequestParams params = new RequestParams();
			if(ongoingRetrievals != null && !ongoingRetrievals.contains(refId)){
				ongoingRetrievals.add(refId);
			}
			OistRestClient.get(VM_AUTH_TOKEN_HEADER, retrievalUrl, null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					// Counts as success only with HTTP 200 and a "file" key; anything else goes to
					// notifyError.
					if(statusCode == HttpStatus.SC_OK && response.has("file")){
						done = true;
						try {
							if(ongoingRetrievals != null) ongoingRetrievals.remove(refId);
							String newUrl = response.getString("file");
							mListener.onDownloadUrlRetrieved(refId, messageData, newUrl);
						} catch (JSONException e) {
							notifyError(refId);
						}
					} else{
						notifyError(refId);
					}
				}
				
				@Override
				public void onFailure(Throwable error) {
					notifyError((String)messageData.get(IVoiceMessageListener.MSG_ID));
				}

				@Override
				public void onFailure(Throwable error, JSONObject errorResponse) {
					error.printStackTrace();
					notifyError((String)messageData.get(IVoiceMessageListener.MSG_ID));
				}
				
				@Override
				public void onFailure(Throwable error, JSONArray errorResponse) {
					notifyError((String)messageData.get(IVoiceMessageListener.MSG_ID));
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					notifyError((String)messageData.get(IVoiceMessageListener.MSG_ID));
				}
			}, authToken);

		}

		/**
		 * The done flag limits each instance to one scheduled retry. The count check allows
		 * retries 1 through 5, so there are at most six attempts, spaced 60 s apart. Once the
		 * count reaches 5, nothing more is scheduled and the listener receives no call.
		 */
		private void notifyError(String refId){
			//We check if we should abort or not here.
			if(retryCount < 5 && !done){
				done = true;
				retryCount++;
				retrievalFuture = pool.schedule(
						new RetrievalThread(url, messageData, authToken, retryCount), 60, TimeUnit.SECONDS);
			}
		}

	}

	/*
	 * ============================================================================================================
	 * Downloading Threading
	 * ============================================================================================================ 
	 */

	private class DownloaderThread implements Runnable{

		/**
		 * Uses the same retry scheme as the retrieval task, without a done flag.
		 */
		int retryCount;
		String refId;
		String downloadUrl;
		HashMap<String, Object> messageData;
		private String authToken;

		public DownloaderThread(String url, HashMap<String, Object> messageData, String authToken, int retryCount ,String refId){
			downloadUrl = url;
			this.messageData = messageData;
			this.authToken = authToken;
			this.retryCount = retryCount;
			this.refId = refId;
		}

		@Override
		public void run() {
			// Success requires that the returned path names an existing file; only then is the
			// listener given the sender and the Date from the message data.
			String filename = downloadAudioFile(downloadUrl);
			if(filename != null && (new File(filename)).exists()){
				String contact = (String) messageData.get(IVoiceMessageListener.FROM);
				Date date = (Date) messageData.get(IVoiceMessageListener.TIMESTAMP);
				mListener.onVoiceMessageDownloaded(refId, filename, contact, date);
			}else{
				notifyError(refId);
			}
		}

		private void notifyError(String refId){
			//We check if we should abort or not here.
			if(retryCount < 5){
				retryCount++;
				pool.schedule(new DownloaderThread(downloadUrl, messageData, authToken, retryCount, refId),
						60, TimeUnit.SECONDS);
			}
		}

		/**
		 * Saves to the "/.oist/" folder under external storage, with the current milliseconds and
		 * ".mp4" as the name. A malformed URL or any IO error returns null.
		 */
		private String downloadAudioFile(String fileUrl){
			int count;
			String filename = Environment.getExternalStorageDirectory().getAbsolutePath();
			try {
				/*
				 * Save the file
				 */
				File voiceDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.oist/");
				if (!voiceDir.exists()) {
					// mkdirs also creates missing parent folders.
					voiceDir.mkdirs();
				}
				filename += "/.oist/";
				filename += System.currentTimeMillis() + ".mp4";

				URL url = new URL(fileUrl);
				File destination = new File(filename);

				//Create a new input stream and a new output stream
				url.openConnection();
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(filename);

				byte data[] = new byte[1024];

				long total = 0;

				// Copies in 1 KB chunks until read returns -1 at the end of the stream.
				while ((count = input.read(data)) != -1) {
					total += count;
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

			} catch (MalformedURLException e) {
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			// A path is returned only if the file exists after the copy.
			return (new File(filename).exists()) ? filename : null;
		}

	}

	private class CheckingTask implements Runnable {

		@Override
		public void run() {
			// An entry counts as timed out 30000 ms after it was tracked.
			int timeout = 30000;
			Iterator<Map.Entry<String, TimedVoiceMessage>> vmIt = mUnacknowledgedVMs.entrySet().iterator();
		    while (vmIt.hasNext()) {
		        Map.Entry<String, TimedVoiceMessage> pairs = vmIt.next();
		        TimedVoiceMessage tvm = pairs.getValue();
		        if(System.currentTimeMillis() - tvm.getTimeSent().getTime() >= timeout){
		        	// Removes the entry through the iterator before notifying, so each timed-out
		        	// id is reported once even if a later check runs.
		        	vmIt.remove();
		        	mListener.onVoiceMessageErrorSendingFailed(pairs.getKey());
		        }
		    }
		}
	}

	/**
	 * timeSent is taken at construction, which is when trackVoiceMessage ran.
	 */
	private class TimedVoiceMessage{
		public TimedVoiceMessage(HashMap<String, Object> vm){
			this.vmData = vm;
			this.timeSent = new Date();
		}
		public HashMap<String, Object> getVMData() {
			return vmData;
		}
		public Date getTimeSent() {
			return timeSent;
		}
		private HashMap<String, Object> vmData;
		private Date timeSent;
	}
	
	public interface VMDownloadResultHandler{
		public void onSuccess(String refId, String filename);
		public void onFail();
	};
}
