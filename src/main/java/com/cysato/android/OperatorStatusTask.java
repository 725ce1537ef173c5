package com.cysato.android;

import android.os.Build;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Retrieves whether an operator is available for an application and reports it to a listener.
 */
public class OperatorStatusTask implements Runnable {
	/**
	 * This interface must be implemented by anyone using the OperatorStatusTask to be notified when the operator status is returned. 
	 */
	public interface OperatorStatusListener {
		/**
		 * This method will be called once the operator status has been successfully retrieved.
		 * 
		 * @param isAvailable true if there's an operator available, or false otherwise.
		 */
		public void onStatus(boolean isAvailable);

		/**
		 * This method will be called if there was any error during execution.
		 *
		 * @param msg error message string.
		 * @param e exception object or null if there was no exception.
		 */
		public void onError(String msg, Exception e);
	}
	
	private String appId;
	
	private OperatorStatusListener listener;
	
	private URLClient httpClient;
	
	private boolean running;

	/**
	 * Constructor that requires an application ID and an listener
	 * to be called once the operator status is retrieved. 
	 * 
	 * @param appId application ID to send to the HTTP server
	 * @param listener listener of type OperatorStatusListener
	 */
	public OperatorStatusTask(String appId, OperatorStatusListener listener) {
		super();
		if(appId == null) {
			throw new RuntimeException("appId must not be null");
		}
		if(listener == null) {
			throw new RuntimeException("listener must not be null");
		}
		this.appId = appId;
		this.listener = listener;
		StringBuilder sb = new StringBuilder(1024);
		sb.append("Android ExampleChat 1.0; ");
		sb.append("OS Version: ").append(System.getProperty("os.version")).append("(");
		sb.append(Build.VERSION.INCREMENTAL).append(");");
		sb.append("OS API Level: ").append(Build.VERSION.SDK_INT);
		sb.append(";Device: ").append(Build.DEVICE);
		sb.append("; Model: ").append(Build.MODEL);
		sb.append(" (").append(Build.PRODUCT).append(")");
		this.httpClient = new URLClient(sb.toString());
		this.running = false;
	}

	@Override
	public void run() {
		if(!running) {
			running = true;
			try {
				String response = httpClient.get(String.format("https://api.examplechat.example/apps/%s/status", this.appId));
				if(response != null) {
					JSONObject o = (JSONObject)(new JSONTokener(response)).nextValue();
					if(o.has("operatoravailable") && o.getBoolean("operatoravailable")) {
						listener.onStatus(true);
					}
					else {
						listener.onStatus(false);
					}
				}
				else {
					listener.onError("invalid response", null);
				}
			} catch(Exception e) {
				listener.onError("exception retrieving operator status", e);
			}
			running = false;
		}
	}

}
