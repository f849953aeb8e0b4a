/*
 * Posts to the site's GetMemberReserveSeat endpoint and turns the JSON array reply into a list of
 * reserve-seat items for a weakly held listener. ArrayPostRequest gives responseListener a
 * JSONArray, and errorListener turns a Volley failure into a message. Both then call
 * dispatchResult, which leads to parserAndTellListener. A result whose listener has been collected
 * is dropped with a warning.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import data.ReserveSeatInfo;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public final class MemberReserveSeatRequest extends NativeRequest
{
	public interface MemberReserveSeatListener {
		
		public abstract void onSuccess( List<ReserveSeatInfo.ReserveSeatItem> results );
		public abstract void onError( String errMsg );
	}
	
	private WeakReference<MemberReserveSeatListener> listenerRef = null;
	
	public MemberReserveSeatRequest( MemberReserveSeatListener listener )
	{
		super( false );
		this.listenerRef = new WeakReference<MemberReserveSeatListener>( listener );
	}
	
	@Override
	protected void parserAndTellListener()
    {
        MemberReserveSeatListener listener = listenerRef.get();
        if( listener == null ) {
            Logger.warn( "GetMemberReserveSeatRequest::parserAndTellListener listener no longer existed." );
            return;
        }

        if( error != null && error.length() > 0 ) {
        	listener.onError(error);
        } else {
        	// With no error text and a null reply, nothing reaches the listener.
        	if( response != null ) {
        		try {
        			// ReserveSeatInfo.parse builds the whole list at once. A JSONException means
        			// no partial list is delivered; onError gets the raw array text instead.
        			List<ReserveSeatInfo.ReserveSeatItem> list = ReserveSeatInfo.parse(response);
        			listener.onSuccess(list);
        		} catch ( JSONException ex ) {
                    listener.onError("got an exception during parsing json object in response:\n" + response.toString());
                    response = null;
                }
        	}
        }
    }
	
	private ArrayPostRequest request = null;
	private JSONArray response = null;
	private String error = null;
	
	private Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
		
		@Override
		public void onResponse(JSONArray response) {
			
			Logger.debug( "GetMemberReserveSeatRequest response :\n" + response.toString() );
			MemberReserveSeatRequest.this.response = response;
			MemberReserveSeatRequest.this.dispatchResult();
		}
	};
	
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
        public void onErrorResponse( VolleyError error ) {
			
			// A null or empty Volley message falls back to the HTTP status code when a network
			// reply exists.
			MemberReserveSeatRequest.this.error = error.getMessage();
			if( MemberReserveSeatRequest.this.error == null || MemberReserveSeatRequest.this.error.isEmpty() ) {
				if( error.networkResponse != null ) {
					MemberReserveSeatRequest.this.error = "Http error code: " + error.networkResponse.statusCode;
                }
			}
			MemberReserveSeatRequest.this.response = null;
			MemberReserveSeatRequest.this.dispatchResult();
		}
	};
	
	public void send() {
		WebsiteFacade instance = WebsiteFacade.getInstance();
		// A missing facade is only logged here and is not dispatched, so the listener gets no
		// callback. request stays null, which makes terminate do nothing.
		if( instance == null ) {
			Logger.warn( "website is not ready yet at GetMemberReserveSeatRequest.send()." );
			return;
		}
		
		request = new ArrayPostRequest( Request.Method.POST, 
				WebsiteFacade.getInstance().getUrl( 1 ) + "/MobileApp/GetMemberReserveSeat.ashx", responseListener, errorListener );
		RequestQueueManager.getInstance().add(request);
	}
	
	public void terminate() {
		if( request != null ) {
			request.cancel();
		}
	}
}
