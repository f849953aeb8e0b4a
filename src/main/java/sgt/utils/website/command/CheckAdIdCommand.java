package sgt.utils.website.command;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.ClickGuard;
import app.util.Logger;

import sgt.utils.website.request.FormPostRequest;

import crypto.AesCipher;
import crypto.RsaEncryptor;

import protocol.AdIdParams;
import protocol.AesKeyParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;

public final class CheckAdIdCommand extends NativeCommand {

	private final RsaEncryptor keyHolder = new RsaEncryptor();
	private AesCipher sessionKey = null;
	private FormPostRequest keyRequest = null;
	private FormPostRequest adIdRequest = null;
	private JSONObject response = null;
	private String errorMessage = null;

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			errorMessage = error.getMessage();

			if ((errorMessage == null || errorMessage.isEmpty()) && error.networkResponse != null) {
				errorMessage = "Http error code: " + error.networkResponse.statusCode;
			}

			response = null;
			dispatchResult();
		}
	};

	private Response.Listener<JSONObject> keyListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject json) {

			Logger.debug("GetAESKey response : \n" + json.toString());

			// parse key
			String dataString;
			AesKeyParser.AesKeyPair key = new AesKeyParser.AesKeyPair();

			try {
				dataString = json.getString("Data");
			} catch (JSONException e) {
				errorMessage = e.getMessage();
				response = null;
				dispatchResult();
				return;
			}

			AesKeyParser.parseKey(keyHolder, dataString, key);

			if (key.aesKey.isEmpty() || key.aesKey.length() < 16 || key.aesIv.isEmpty() || key.aesIv.length() < 16) {
				errorMessage = "Data Parser Error !!";
				dispatchResult();
				return;
			}

			// set encryption key into website
			try {
				WebsiteFacade website = WebsiteFacade.getInstance();
				website.setAesKey(key.aesKey, key.aesIv);
				website.commit();

				sessionKey = website.getCipher();
			} catch (RemoteException e) {
				errorMessage = e.getMessage();
				response = null;
				dispatchResult();
				return;
			}

			(new AsyncTask<Void, Void, ArrayList<Integer>>() {
				@Override
				protected ArrayList<Integer> doInBackground(Void... params) {
					// find ports from netstat
					return findPortsByHost(WebsiteFacade.getInstance().getUrl(5));
				}

				@Override
				protected void onPostExecute(ArrayList<Integer> ports) {
					// check the ad id with the ports found
					HashMap<String, String> params = new HashMap<String, String>();
					AdIdParams.putPorts(params, ports);
					adIdRequest = new FormPostRequest(Request.Method.POST, WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/CheckAdID.ashx", adIdListener, errorListener, params, null);
					RequestQueueManager.getInstance().add(adIdRequest);
				}
			}).execute();
		}
	};

	private Response.Listener<JSONObject> adIdListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject json) {
			Logger.debug("CheckAdIdCommand response : \n" + json);

			response = json;
			dispatchResult();
		}
	};

	private ArrayList<Integer> findPortsByHost(String urlStr) {

		if (urlStr == null || urlStr.isEmpty()) {
			return (new ArrayList<Integer>());
		}

		try {

			ArrayList<Integer> ports = new ArrayList<Integer>();

			// get host and ip address
			String host = urlStr.replace("http://", "").split("/")[0];
			String ipAddress = InetAddress.getByName(host).getHostAddress();
			Logger.debug("Search remote: " + host + "(" + ipAddress + ")");

			// take the port from every netstat line that mentions the ip
			Process proc = Runtime.getRuntime().exec("netstat");
			proc.getOutputStream().close();

			BufferedReader brd = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;
			while ((line = brd.readLine()) != null) {
				if (line.contains(ipAddress)) {
					String portStringList = line.split(":")[1];
					String portString = portStringList.split("\\s")[0];
					int port = ClickGuard.parseInt(portString, 0);
					if (port > 0) {
						ports.add(port);
					}
				}
			}

			return (ports);

		} catch (Exception e) {
			e.printStackTrace();
			return (new ArrayList<Integer>());
		}
	}

	public CheckAdIdCommand() {
		super(false);
	}

	public void execute() {

		// check if WebsiteFacade is ready
		if (WebsiteFacade.getInstance() == null) {
			Logger.warn("website is not ready yet at CheckAdIdCommand.execute().");
			return;
		}

		// key request
		HashMap<String, String> params = new HashMap<String, String>();
		AesKeyParser.putKeyRequestParams(keyHolder, params);
		keyRequest = new FormPostRequest(Request.Method.POST, WebsiteFacade.getInstance().getUrl(1) + "/MobileApp/GetKey.ashx", keyListener, errorListener, params, null);
		RequestQueueManager.getInstance().add(keyRequest);
	}

	@Override
	protected void parserAndTellListener() {
		if (errorMessage != null && errorMessage.length() > 0) {
			Logger.warn("CheckAdIdCommand receives an error: " + errorMessage);
		} else {
			try {
				AdIdParams.parseResponse(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void terminate() {
		if (keyRequest != null) {
			keyRequest.cancel();
		}

		if (adIdRequest != null) {
			adIdRequest.cancel();
		}
	}

}
