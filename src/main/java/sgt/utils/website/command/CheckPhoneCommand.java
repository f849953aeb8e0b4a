package sgt.utils.website.command;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.SmsResponse;

/**
 * CheckPhone.ashx: checks a phone number for registering or binding and has the website send it an
 * SMS code. The account is the one to bind, or the device id when a new account registers.
 */
public final class CheckPhoneCommand extends KeyedPostCommand {

	public interface CheckPhoneListener {
		void onResult(SmsResponse.SmsResult result);

		void onError(String errorMessage);
	}

	private final CheckPhoneListener listener;
	private String countryCode;
	private String phoneNumber;
	private String account;
	private int sourceId;
	private String deviceId;
	private String clientId;

	public CheckPhoneCommand(CheckPhoneListener listener) {
		this.listener = listener;
	}

	/** deviceId: null when an existing account binds the phone. */
	public void setParameter(String countryCode, String phoneNumber, String account, int sourceId, String deviceId, String clientId) {
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
		this.account = account;
		this.sourceId = sourceId;
		this.deviceId = deviceId;
		this.clientId = clientId;
	}

	@Override
	String path() {
		return "/MobileApp/CheckPhone.ashx";
	}

	@Override
	void putParams(Map<String, String> form) {
		form.put("CountryCode", String.valueOf(countryCode));
		form.put("Phone", String.valueOf(phoneNumber));
		form.put("Account", String.valueOf(account));
		form.put("SourceID", String.valueOf(sourceId));
		form.put("DeviceId", deviceId == null ? "" : deviceId);
		form.put("ClientID", String.valueOf(clientId));
	}

	@Override
	void onReply(JSONObject json) throws JSONException {
		SmsResponse.SmsResult result = new SmsResponse.SmsResult();
		SmsResponse.parse(json, result);
		listener.onResult(result);
	}

	@Override
	void onFailure(String message) {
		listener.onError(message);
	}
}
