/*
 * Queries paged game records over a form POST and hands the parsed result code and record list to
 * a listener. Callers store the query fields with one of the setParameter overloads and then call
 * send. send turns those fields into form parameters and queues the request. The Volley callbacks
 * save the JSON body or an error text and call dispatchResult, and parserAndTellListener reads
 * those fields to choose onSuccess or onError. terminate cancels the request in flight.
 */
package sgt.utils.website.request;

import api.GameRecordResponse;
import app.util.Logger;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public class GameRecordRequest2 extends NativeRequest {

	public interface GameRecordListener {
		void onSuccess(int code, List<GameRecordResponse.Record> records);
		void onError(String message);
	}
	
	private WeakReference<GameRecordListener> listenerRef = null;
	private FormPostRequest request = null;
	
	private JSONObject response = null;
	private String errorMessage = null;
	
	/**
	 * The query fields keep their values between sends, so one instance can be resent after
	 * changing only some of them, for example the page.
	 */
	private int gameId = 0;
	private int pageIndex = 0;
	private String beginDate = null;
	private String endDate = null;
	
	private int startRow = 0;
	private int rowCount = 0;
	
	/**
	 * The sort order sent when only the six-argument setParameter has been used.
	 */
	private int sortType = 2;
	
	public GameRecordRequest2(GameRecordListener listener) {
		super(false);
		this.listenerRef = new WeakReference<>(listener);
	}
	
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Logger.debug("GameRecordRequest response :\n" + response);
			GameRecordRequest2.this.response = response;
			
			dispatchResult();
		}
	};
	
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			GameRecordRequest2.this.errorMessage = error.getMessage();
			// Uses the HTTP status as the message when Volley supplies none, for example "Http
			// error code: 404".
			if ((GameRecordRequest2.this.errorMessage == null || GameRecordRequest2.this.errorMessage.isEmpty())
					&& error.networkResponse != null) {
				GameRecordRequest2.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}
			GameRecordRequest2.this.response = null;
			dispatchResult();
		}
	};
	
	@Override
	protected void parserAndTellListener() {
		GameRecordListener listener = this.listenerRef.get();
		if (listener == null) {
			Logger.warn("GameRecordRequest::parserAndTellListener listener no longer existed.");
			return;
		}
		
		// An error text wins over a body. If there is neither, for example a failure with no
		// message and no network response, no listener method is called at all.
		if (this.errorMessage != null && this.errorMessage.length() > 0) {
			listener.onError(this.errorMessage);
		} else if (this.response != null) {
			try {
				GameRecordResponse.Result result = new GameRecordResponse.Result();
				GameRecordResponse.parse(this.response, result);
				listener.onSuccess(result.code, result.records);
			} catch (JSONException ex) {
				listener.onError("got an exception during parsing json object in response:\n" + this.response.toString());
				// After a parse failure the raw body is quoted to the listener and then cleared.
				this.response = null;
			}
			
		} 
	}
	
	public void send() {
		
		WebsiteFacade website = WebsiteFacade.getInstance();
		if (website == null) {
			// Here an unavailable facade is only logged; the listener receives no callback.
			Logger.warn("website is not ready yet at GameRecordRequest.send().");
			return;
		}
		
		Map<String, Object> params = new HashMap<>();
		// addParams fills the map from the stored fields, so the values in place at this moment
		// are the ones sent to the server.
		GameRecordResponse.addParams(params, this.gameId, this.pageIndex , this.beginDate, this.endDate, this.startRow, this.rowCount, this.sortType);
		
		String url = website.getUrl(1) + "/MobileApp/GameRecord.ashx";
		this.request = new FormPostRequest(Request.Method.POST, url, this.responseListener, this.errorListener, params, null);
		RequestQueueManager.getInstance().add(this.request);
	}

	public void setParameter(int gameId, int pageIndex, String beginDate, String endDate, int startRow, int rowCount, int sortType) {
		this.gameId = gameId;
		this.pageIndex = pageIndex;
		this.beginDate = beginDate;
		this.endDate = endDate;
		this.startRow = startRow;
		this.rowCount = rowCount;
		this.sortType = sortType;
	}
	
	public void terminate() {
		if (this.request != null) {
			this.request.cancel();
		}
	}

	/**
	 * Leaves sortType unchanged, so it stays 2 unless the seven-argument overload set a different
	 * value earlier.
	 */
	public void setParameter(int gameId, int pageIndex, String beginDate, String endDate, int startRow, int rowCount) {
		this.gameId = gameId;
		this.pageIndex = pageIndex;
		this.beginDate = beginDate;
		this.endDate = endDate;
		this.startRow = startRow;
		this.rowCount = rowCount;
	}
}
