package sgt.utils.website.command;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MotpSmsVerify.ashx: the forced password change, second step. The same form as
 * {@link MotpChangePasswordCommand} with the SMS code the member received; code 0 means the new
 * password is in force.
 */
public final class SmsVerifyCommand extends KeyedPostCommand {

	public interface Listener {
		void onError(String errorMessage);

		void onResponse(int statusCode, String message);
	}

	private final Listener listener;
	private String account;
	private String oldPassword;
	private String newPassword;
	private boolean byCode;
	private String smsCode;

	public SmsVerifyCommand(Listener listener) {
		this.listener = listener;
	}

	public void setParameter(String accountOrCode, String oldPassword, String newPassword, boolean byCode, String smsCode) {
		this.account = accountOrCode;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
		this.byCode = byCode;
		this.smsCode = smsCode;
	}

	@Override
	String path() {
		return "/MobileApp/MotpSmsVerify.ashx";
	}

	@Override
	void putParams(Map<String, String> form) {
		MotpChangePasswordCommand.putPasswordParams(form, account, oldPassword, newPassword, byCode);
		form.put("SmsCode", String.valueOf(smsCode));
	}

	@Override
	void onReply(JSONObject json) throws JSONException {
		listener.onResponse(json.getInt("Code"), json.optString("Message"));
	}

	@Override
	void onFailure(String message) {
		listener.onError(message);
	}
}
