package sgt.utils.website.command;

import android.webkit.CookieManager;
import android.webkit.WebStorage;

/**
 * After a logout: forgets what the website's pages keep for the member on this device (their
 * cookies and web storage), so the next member's pages don't open under the old login.
 */
public final class LogoutCleanupCommand {

	public void execute() {
		CookieManager cookies = CookieManager.getInstance();
		cookies.removeAllCookies(null);
		cookies.flush();
		WebStorage.getInstance().deleteAllData();
	}
}
