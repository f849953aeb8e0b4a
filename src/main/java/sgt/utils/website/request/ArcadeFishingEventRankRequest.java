/*
 * Fetches the arcade fishing event ranking by posting an EncryptedPostRequest to the base URL from
 * getUrl(1) joined with ArcadeFishingEventUrls.rankPath, then hands the reply to a listener as a
 * JSONObject. send builds and queues the request. The two Volley callbacks store either the raw
 * body or an error text in shared fields and call the inherited dispatchResult.
 * parserAndTellListener reads those fields and picks one listener callback. The listener is held
 * weakly, so once it is collected no callback is made.
 */
package sgt.utils.website.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import data.ArcadeFishingEventUrls;
import app.util.Logger;
import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

/**
 * 捕魚機活動排行請求
 */
public class ArcadeFishingEventRankRequest extends NativeRequest
{
	/**
	 * Kept so terminate can cancel it; stays null until send queues a request, and also stays null
	 * when the facade is missing.
	 */
	private EncryptedPostRequest request = null;
	/**
	 * Raw body as Volley delivers it; it is parsed only later in parserAndTellListener.
	 */
	private String response = null;
	/**
	 * A non-empty value takes priority over any stored body when the result is reported.
	 */
	private String errorMessage = null;
	/**
	 * Weak, so this request does not keep the listener alive.
	 */
	private final WeakReference<Listener> listener;

	/**
	 * 伺服器回應事件註冊
	 */
	public interface Listener
	{
		void onSuccess(JSONObject jsonObject);

		void onError(String errorMessage);
	}

	public ArcadeFishingEventRankRequest(Listener listener)
	{
		super(false);
		this.listener = new WeakReference<>(listener);
	}

	/**
	 * parse data and then tell upper layer.
	 */
	@Override
	protected void parserAndTellListener()
	{
		Listener listener = this.listener.get();
		if (listener == null)
		{
			Logger.warn("ArcadeFishingEventRankRequest::parserAndTellListener listener no longer existed.");
			return;
		}

		// The error text is checked first, so it wins even if a body was stored earlier.
		if (errorMessage != null && errorMessage.length() > 0)
		{
			listener.onError(errorMessage);
		}
		else if (response == null || response.length() == 0)
		{
			// Covers both a null body and an empty string.
			listener.onError("ArcadeFishingEventRankRequest reqeust has received an empty response.");
		}
		else
		{
			try
			{
				// Text that is not a JSON object, for example "OK" or "[1,2]", throws
				// JSONException and is reported through onError instead.
				JSONObject result = new JSONObject(response);
				listener.onSuccess(result);
			}
			catch (JSONException e)
			{
				listener.onError("got an exception during parsing json object in response:\n" + response);
				// Drops the unparseable body after it has been reported.
				response = null;
			}
		}
	}

	/**
	 * do ArcadeFishingEventRankRequest request by volley.
	 */
	public void send()
	{
		WebsiteFacade webFacade = WebsiteFacade.getInstance();

		if (webFacade == null)
		{
			// No network call is made here. The error goes out through the same dispatch path as a
			// failed request, so the listener still gets onError.
			errorMessage = "website is not ready yet at ArcadeFishingEventRankRequest.send().";
			dispatchResult();
		}
		else
		{
			request = new EncryptedPostRequest(
					Request.Method.POST,
					buildUrl(),
					responseListener(), errorListener());
			// Queuing starts the call asynchronously, and the result comes back through the two
			// listeners built below.
			RequestQueueManager.getInstance().add(request);
		}
	}

	/**
	 * terminate current processing class.
	 */
	public void terminate()
	{
		// Does nothing if send never queued a request.
		if (request != null)
		{
			request.cancel();
		}
	}

	private Response.ErrorListener errorListener()
	{
		return new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// Prefers Volley's message. If that is null or empty and an HTTP response exists,
				// it falls back to text such as "Http error code: 503". If both are missing,
				// errorMessage stays null or empty, and parserAndTellListener then reports the
				// empty-response message.
				ArcadeFishingEventRankRequest.this.errorMessage = error.getMessage();

				if (ArcadeFishingEventRankRequest.this.errorMessage == null || ArcadeFishingEventRankRequest.this.errorMessage.isEmpty())
					if (error.networkResponse != null)
						ArcadeFishingEventRankRequest.this.errorMessage = "Http error code: " + error.networkResponse.statusCode;

				// Clears any earlier body so it cannot be reported as a success.
				ArcadeFishingEventRankRequest.this.response = null;
				ArcadeFishingEventRankRequest.this.dispatchResult();
			}
		};
	}

	private Response.Listener<String> responseListener()
	{
		return new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				// Stores the body only. errorMessage is left as it was, and parserAndTellListener
				// checks errorMessage first.
				ArcadeFishingEventRankRequest.this.response = response;
				ArcadeFishingEventRankRequest.this.dispatchResult();
			}
		};
	}

	private String buildUrl()
	{
		// Calls getInstance again instead of reusing send's checked local. send only reaches this
		// call when that instance was non-null.
		return WebsiteFacade.getInstance().getUrl(1) + ArcadeFishingEventUrls.rankPath;
	}
}
