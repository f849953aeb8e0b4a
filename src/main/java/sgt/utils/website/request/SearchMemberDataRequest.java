/*
 * Searches members by name. setParameter stores a start page, the names and optionally a match
 * mode. send chooses between two MemberSearchData parameter builders by that mode and posts to a
 * path under the getUrl(1) base. The Volley callbacks store the JSON array or an error text before
 * calling dispatchResult, and parserAndTellListener turns the array into UserInfo objects for a
 * weakly held listener.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.Logger;
import parsers.MemberSearchData;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.model.UserInfo;

public final class SearchMemberDataRequest extends NativeRequest {

    public static interface SearchMemberDataListener
    {
        void onError(String errorMessage);
        void onResult(List<UserInfo> resultList);
    }
    
    /**
     * Held weakly; a collected listener means the search result is discarded with a warning.
     */
    private WeakReference<SearchMemberDataListener> listenerRef = null;
    
    private ArrayPostRequest volleyRequest = null;
    private JSONArray result = null;
    private String errorMessage = null;
    
    /**
     * Defaults are page 1, no names and mode 0 until setParameter runs; with names still null,
     * send passes null to the builder.
     */
    private int page = 1;
    private List<String> names = null;
    /**
     * 0 selects putParams, which sends no mode; any other value goes through putParamsWithMode.
     */
    private int matchMode = 0;
    
    public SearchMemberDataRequest(SearchMemberDataListener iface)
    {
        super(false);
        listenerRef = new WeakReference<SearchMemberDataListener>(iface);
    }
    
    @Override
    protected void parserAndTellListener()
    {
        SearchMemberDataListener listener = listenerRef.get();      
        if ( listener == null )
        {
            Logger.warn("SearchMemberDataRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // An error text wins; if neither an error nor an array is stored, the listener hears
        // nothing.
        if ( errorMessage!=null && errorMessage.length()>0 )
        {
            listener.onError(errorMessage);
        }
        else if ( result!=null )
        {
            try 
            {
                // A JSONException from parseList becomes onError with the raw array text.
                listener.onResult(MemberSearchData.parseList(result));
            } 
            catch (JSONException e) 
            {
                listener.onError("got an exception during parsing json object in response:\n"+result.toString());
                result = null;
            }           
        }
    }
    
    private Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() 
    {
        @Override
        public void onResponse(JSONArray response) 
        {
            Logger.debug("SearchMemberDataRequest response :\n"+response.toString());
            result = response;
            dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() 
    {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Status-code fallback, for example "Http error code: 500", applies only when Volley
            // gave no message and a response exists.
            errorMessage = error.getMessage();
            if ( (errorMessage==null || errorMessage.isEmpty()) && (error.networkResponse!=null) )
            {
                errorMessage = "Http error code: "+ error.networkResponse.statusCode;
            }   
            result = null;
            dispatchResult();
        }
    };
    
    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if ( website == null ) {
            Logger.warn("website is not ready yet at SearchMemberDataRequest.send().");
            return;
        }
        
        Map<String ,String> params = new HashMap<String ,String>();
        
        // Example: setParameter(1, names, 0) behaves exactly like the two-argument overload,
        // because mode 0 takes this branch.
        if (matchMode == 0) {
          MemberSearchData.putParams(params , page , names);
        } else {
          MemberSearchData.putParamsWithMode(params , page , names , matchMode);
        }
        
        String url = website.getUrl(1) + "/MobileApp/SearchMemberData.ashx";
        volleyRequest = new ArrayPostRequest(Request.Method.POST, url ,
                                           responseListener , errorListener , params , null);
        RequestQueueManager.getInstance().add(volleyRequest);
    }
    
    /**
     * Arrays.asList wraps the caller's array without copying, so later edits to that array change
     * what send posts; a null array throws NullPointerException here.
     */
    public void setParameter(int startPage , String[] names) {
        this.page = startPage;
        this.names = Arrays.asList(names);
    }
    
    /**
     * Has an effect only after send has queued a request.
     */
    public void terminate() {
        if ( volleyRequest != null ) {
            volleyRequest.cancel();
        }    
    }
    
    /**
     * The two-argument overload leaves matchMode untouched, so an instance reused after a nonzero
     * mode keeps that mode.
     */
    public void setParameter(int startPage, String[] names, int searchMode) {
        this.page = startPage;
        this.names = Arrays.asList(names);
        this.matchMode = searchMode;
    }
}
