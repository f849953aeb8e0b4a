/*
 * Requests the list of scratch game names with a POST whose reply is a JSON array, and gives the
 * parsed names to a listener. send queues an array request. The callbacks store the array or an
 * error text and call dispatchResult. parserAndTellListener then converts the stored array or
 * reports the error. terminate cancels the request if one was built.
 */
package sgt.utils.website.request;

import api.ScratchNameResponse;
import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public class GetScratchNameForRecordRequest extends NativeRequest {

	public interface GetScratchNameForRecordListener {
		void onSuccess(List<ScratchNameResponse.ScratchName> rewards);
		void onError(String message);
	}
	
	private WeakReference<GetScratchNameForRecordListener> listenerRef = null;
	/**
	 * An array request is used because this endpoint's reply is read as a top-level JSON array,
	 * not an object.
	 */
	private ArrayPostRequest request = null;
	
	private JSONArray response = null;
	private String errorMessage = null;
	
	public GetScratchNameForRecordRequest(GetScratchNameForRecordListener listener) {
		super(false);
		this.listenerRef = new WeakReference<>(listener);
	}
	
	private Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
		@Override
		public void onResponse(JSONArray response) {
			Logger.debug("GetScratchNameForRecordRequest response :\n" + response);
			GetScratchNameForRecordRequest.this.response = response;
			
			dispatchResult();
		}
	};
	
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			GetScratchNameForRecordRequest.this.errorMessage = error.getMessage();
			// Uses the HTTP status as the message when Volley supplies none, for example "Http
			// error code: 500".
			if ((GetScratchNameForRecordRequest.this.errorMessage == null || GetScratchNameForRecordRequest.this.errorMessage.isEmpty())
					&& error.networkResponse != null) {
				GetScratchNameForRecordRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			GetScratchNameForRecordRequest.this.response = null;
			dispatchResult();
		}
	};
	
	@Override
	protected void parserAndTellListener() {
		GetScratchNameForRecordListener listener = this.listenerRef.get();
		if (listener == null) {
			Logger.warn("GetScratchNameForRecordRequest::parserAndTellListener listener no longer existed.");
			return;
		}
		
		if (this.errorMessage != null && this.errorMessage.length() > 0) {
			listener.onError(this.errorMessage);
		} else {
			// When there is no error text and no stored array, the listener is not called.
			if (this.response != null) {
				try {
					// ScratchNameResponse.parse converts the whole array. A JSONException turns
					// the result into onError carrying the raw array text.
					listener.onSuccess(ScratchNameResponse.parse(this.response));
				} catch (JSONException ex) {
					listener.onError("got an exception during parsing json object in response:\n" + this.response.toString());
					this.response = null;
				}
			}
		}
	}
	
	public void send() {
		
		WebsiteFacade website = WebsiteFacade.getInstance();
		if (website == null) {
			// An unavailable facade is only logged, so the listener never hears back.
			Logger.warn("website is not ready yet at GetScratchNameForRecordRequest.send().");
			return;
		}
		
		String url = website.getUrl(1) + "/MobileApp/GetScratchGameList.ashx";
		this.request = new ArrayPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener);
		RequestQueueManager.getInstance().add(this.request);
	}
	
	public void terminate() {
		if (this.request != null) {
			this.request.cancel();
		}
	}
}
