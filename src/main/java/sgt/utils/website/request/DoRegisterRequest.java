/*
 * Registers an account. send() picks one of three parameter sets, depending on which optional
 * fields the chosen setParameter overload filled. It posts them through an EncryptedPostRequest
 * built with the WebsiteFacade cipher. The Volley callbacks store the raw reply or an error text
 * before calling dispatchResult. When parserAndTellListener runs, it Base64-decodes and decrypts
 * the reply with that same cipher, reads the JSON, may rewrite the facade URL stored under index 1
 * from DataInfoUrl, and reports to a weakly held listener. setParameter must come before send, and
 * send must run before any reply is parsed, because send is what sets cipher.
 */
package sgt.utils.website.request;

import android.os.RemoteException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import crypto.AesCipher;
import codec.Base64Codec;
import app.util.Logger;
import parsers.RegisterData;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.internal.RequestQueueManager;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public final class DoRegisterRequest extends NativeRequest {
    /**
     * onResult receives the raw Result code and text plus the IM account, IM password and player
     * code. onError gets a readable reason for any transport, decryption or parsing failure.
     */
    public static interface DoRegisterListener
    {
        void onError(String errorMessage);
        void onResult(int result, String resultMessage, String simId, String simPassword, String playercode);
    }
    
    /**
     * Held weakly so that a pending request does not keep the listener alive; once the listener is
     * collected, the reply is dropped with a warning.
     */
    private WeakReference<DoRegisterListener> listenerRef = null;
    
    private String userName = null;
    private String password = null;
    private int platform = 0;
    private String channel = null;
    /**
     * verifyCode and nickName double as mode switches in send: null means the overload that sets
     * them was not used. Nothing resets them, so a reused instance keeps values from an earlier
     * six- or eight-argument call.
     */
    private String verifyCode = null;
    private String nickName = null;
    private String avatarUrl = null;

    private EncryptedPostRequest volleyRequest = null;
    private String responseBody = null;
    private String errorMessage = null;
    /**
     * Taken from WebsiteFacade in send and reused to decrypt the reply; it stays null until send
     * gets past its readiness check.
     */
    private AesCipher cipher = null;
    private String deviceId = null;
    
    public DoRegisterRequest(DoRegisterListener iface) {
        super(false);
        listenerRef = new WeakReference<DoRegisterListener>(iface);
    }
    
    @Override
    protected void parserAndTellListener()
    {
        DoRegisterListener listener = listenerRef.get();
        if ( listener == null ) {
            Logger.warn("DoRegisterRequest::parserAndTellListener listener no longer existed.");
            return;
        }
        // Order matters: a transport error wins over any body, and an empty body is reported
        // before decryption is attempted.
        if ( errorMessage!=null && errorMessage.length()>0 ) {
            listener.onError(errorMessage);
        } else if ( responseBody==null || responseBody.length()==0 ) {
            listener.onError("DoRegisterReqeust has received an empty response.");
        } else {
            // The body is Base64 text of an encrypted JSON document; decrypt returning null is
            // treated as a failure.
            byte[] bytes  = cipher.decrypt(Base64Codec.decode(responseBody));
            if (bytes == null) {
                listener.onError("got an exception during doing decryption from register response string -\n"+responseBody);
            } else {
                // Decoded with the platform default charset.
                String result = new String(bytes);
                // The decrypted response carries the IM credentials, so its content is not logged.
                Logger.debug("DoRegisterReqeust response decrypted.");
                try {
                    JSONObject json = new JSONObject(result);
                    // getInt and getString throw JSONException when a key is missing, so Result,
                    // ResultMessage, ImAccount, ImPassword and Code are all required. optString
                    // yields an empty string instead, so DataInfoUrl is optional.
                    int mobileReturnId = json.getInt("Result");
                    String mobileResultMessage = json.getString("ResultMessage");
                    String simId = json.getString("ImAccount");
                    String simPassword = json.getString("ImPassword");
                    String playercode = json.getString("Code");
                    String dataInfoUrl = json.optString("DataInfoUrl");       
                    // The URL override is applied only when Result equals 1; any other code still
                    // reaches onResult unchanged.
                    if (mobileReturnId == 1) {
                        try {
                            WebsiteFacade website = WebsiteFacade.getInstance();
                            if (!dataInfoUrl.isEmpty() && dataInfoUrl.contains("http:")) {
                                String urlHttps = "https:" + dataInfoUrl.substring(5);

                                website.setUrl(1 , urlHttps);

                            } else if(!dataInfoUrl.isEmpty() && dataInfoUrl.contains("https")){
                                website.setUrl(1 , dataInfoUrl);
                            }
                        } catch (RemoteException e) {
                            // A failing setUrl is only printed; the listener is still told the
                            // result below.
                            e.printStackTrace();
                        }
                    }
                    listener.onResult(mobileReturnId ,mobileResultMessage , simId , simPassword , playercode);
                } catch (JSONException e) {
                    listener.onError("got an exception during parsing register result from a json string -\n"+result);
                }
            }
        }
    }

    private Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Logger.debug("DoRegisterRequest response : \n" + response);
            // Stored before dispatchResult so the state is complete when the reply is parsed.
            responseBody = response;
            dispatchResult();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A Volley error without networkResponse can leave errorMessage null. With
            // responseBody cleared, the listener then receives the empty-response error instead.
            errorMessage = error.getMessage();
            if ( (errorMessage==null || errorMessage.isEmpty()) && (error.networkResponse!=null) )
            {
                errorMessage = "Http error code: "+ error.networkResponse.statusCode;
            }
            responseBody = null;
            dispatchResult();
        }
    };

    public void send() {
        WebsiteFacade website = WebsiteFacade.getInstance();
        if ( website == null ) {
            Logger.warn("website is not ready yet at DoRegisterRequest.send().");
            return;
        }
        // Captured here so that the same cipher encrypts the request and later decrypts its reply.
        cipher = website.getCipher();

        Map<String ,String> params = new HashMap<String ,String>();

        // Example: the five-argument setParameter leaves verifyCode null and uses putParams. The
        // six-argument one adds the code and REGISTER_SOURCE. The eight-argument one also adds the
        // nickname and avatar URL.
        if ( verifyCode==null ) {
            RegisterData.putParams(params, userName, password, platform, channel);
        } else if (nickName == null) {
            RegisterData.putParamsWithCode(params, userName, password, platform, channel, verifyCode, ModelHelper.getInt(GlobalModel.GameFields.REGISTER_SOURCE));
        } else {
            RegisterData.putParamsWithNickName(params, userName, password, platform, channel, verifyCode, ModelHelper.getInt(GlobalModel.GameFields.REGISTER_SOURCE), nickName, avatarUrl);
        }
        // Added after the RegisterData helpers, so a HashMap put here replaces any DeviceIdV2
        // value they stored.
        params.put("DeviceIdV2", deviceId);

        String url = website.getUrl(1) + "/MobileApp/AppRegister.ashx";
        volleyRequest = new EncryptedPostRequest(Request.Method.POST, url, this.responseListener,
                errorListener, params , cipher);
        RequestQueueManager.getInstance().add(volleyRequest);
    }

    public void setParameter(String userName, String password, int platformId, String localeId, String deviceId) {
        this.userName = userName;
        this.password = password;
        this.platform = platformId;
        this.channel = localeId;
        this.deviceId = deviceId;
    }

    /**
     * Has an effect only if send actually queued a request; before send, or after its readiness
     * check failed, it does nothing.
     */
    public void terminate() {
        if ( volleyRequest != null ) {
            volleyRequest.cancel();
        }    
    }

    public void setParameter(String userName, String password, int platformId, String localeId, String verifyCode, String deviceId) {
        this.userName = userName;
        this.password = password;
        this.platform = platformId;
        this.channel = localeId;
        this.verifyCode = verifyCode;
        this.deviceId = deviceId;
    }
    
    public void setParameter(String userName, String password, int platformId, String localeId, String verifyCode, String nickName, String avatarUrl, String deviceId) {
        this.userName = userName;
        this.password = password;
        this.platform = platformId;
        this.channel = localeId;
        this.verifyCode = verifyCode;
        this.nickName = nickName;
        this.avatarUrl = avatarUrl;
        this.deviceId = deviceId;
    }
}
