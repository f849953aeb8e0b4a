package sgt.utils.website.command;

import protocol.LoginParams;

/**
 * Logs in again with the last login's account (or token) after the website answered that the
 * member is logged in on another device: the login goes to AppLogoutWithLogin.ashx, which ends the
 * other login first.
 */
public final class ReloginCommand {

	public interface ReloginListener {
		void onLoginResult(LoginParams.LoginResult result);

		void onError(String errorMessage);

		void onLoginResponse(String json);
	}

	private final ReloginListener listener;
	private DoLoginCommand login = null;

	public ReloginCommand(ReloginListener listener) {
		this.listener = listener;
	}

	public void execute() {
		login = DoLoginCommand.repeatLast(new DoLoginCommand.LoginListener() {
			@Override
			public void onError(String message) {
				listener.onError(message);
			}

			@Override
			public void onLoginSuccess() {
			}

			@Override
			public void onLoginResponse(String json) {
				listener.onLoginResponse(json);
			}

			@Override
			public void onLoginResult(LoginParams.LoginResult result) {
				listener.onLoginResult(result);
			}
		});
		if (login == null) {
			listener.onError("ReloginCommand: no login was sent before.");
			return;
		}
		login.execute();
	}

	public void terminate() {
		if (login != null) {
			login.terminate();
		}
	}
}
