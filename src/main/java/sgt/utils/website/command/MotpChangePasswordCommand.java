package sgt.utils.website.command;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MotpChangePassword.ashx: the forced password change, first step. The account (or the code the
 * member was sent) with the old and new password; code 1 means the website sent an SMS code to the
 * member's phone, to be confirmed with {@link SmsVerifyCommand}.
 */
public final class MotpChangePasswordCommand extends KeyedPostCommand {

	public interface Listener {
		void onError(String errorMessage);

		void onResponse(int statusCode, String message);
	}

	private final Listener listener;
	private String account;
	private String oldPassword;
	private String newPassword;
	private boolean byCode;

	public MotpChangePasswordCommand(Listener listener) {
		this.listener = listener;
	}

	/** byCode: accountOrCode is the code from the link the member was sent, not the account. */
	public void setParameter(String accountOrCode, String oldPassword, String newPassword, boolean byCode) {
		this.account = accountOrCode;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
		this.byCode = byCode;
	}

	@Override
	String path() {
		return "/MobileApp/MotpChangePassword.ashx";
	}

	@Override
	void putParams(Map<String, String> form) {
		putPasswordParams(form, account, oldPassword, newPassword, byCode);
	}

	static void putPasswordParams(Map<String, String> form, String account, String oldPassword, String newPassword, boolean byCode) {
		form.put(byCode ? "Code" : "Account", String.valueOf(account));
		form.put("OldPassword", String.valueOf(oldPassword));
		form.put("NewPassword", String.valueOf(newPassword));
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
