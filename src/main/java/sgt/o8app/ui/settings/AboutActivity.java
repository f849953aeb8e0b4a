/*
 * Shows an about dialog with the app version plus a two-character channel suffix, the device
 * model, the OS version and three memory figures. Each of these lines gets an extra HTML note when
 * its value is below a fixed threshold. onAfterCreate sets up the top bar first and then fills the
 * views. One shared click listener handles both the back button and the terms link; the link opens
 * a web view on a URL read from config, with a built-in default. A long press on the logo opens
 * the game version check screen.
 */
package sgt.o8app.ui.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.BaseDialogActivity;

import app.util.ClickGuard;
import app.util.DeviceInfo;

import com.sgt.apk.R;

import sgt.o8app.main.ConfigSource;
import sgt.o8app.ui.common.WebViewActivity;
import sgt.utils.website.WebsiteFacade;

import listener.ClickListenerAdapter;

public class AboutActivity extends BaseDialogActivity {

    private ImageView logoImage = null;
    private TextView versionText = null;
    private TextView mobileNameText = null;
    private TextView mobileVersionText = null;
	private TextView appRamText = null;
	private TextView totalMemoryText = null;
	private TextView availMemoryText = null;
    private RelativeLayout layout = null;
    private TextView termsButton = null;

    /**
     * Shared by the terms link and the top-bar back button; the fast-click guard drops repeated
     * taps so one quick double tap cannot start the web view twice.
     */
    private View.OnClickListener clickListener = new ClickListenerAdapter() 
	{
		@Override
		public void onViewClick(View v)
		{
			if (ClickGuard.isFastClick()) return;

			int id = v.getId();
			switch (id)
            {
                case R.id.about_btn_terms:
                    // The config value is used when present; otherwise the built-in default URL is
                    // passed to the web view.
                    String url = ConfigSource.getString("static_url_user_rule","https://static.gamesite.example/mobile/Views/CSCenter/GP/userRule.html");
					Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
					intent.putExtra("title", getString(R.string.about_btn_terms));
					intent.putExtra("url", url);
					startActivity(intent);
					break;
                case R.id.common_dialog_fragment_topbar_btn_back:
                    finish();
                    // Zero enter and exit animations make the dialog close without a transition.
                    overridePendingTransition(0, 0);
                    break;
            }
		}
	};

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            int id = view.getId();
            if (id == R.id.about_iv_logo)
            {
                Intent intent = new Intent(AboutActivity.this, GameVersionCheckActivity.class);
                startActivity(intent);
            }
            // Returning false leaves the long press unconsumed, even though the version check
            // screen has already been started.
            return false;
        }
    };

    private void initViews()
    {
        logoImage = (ImageView) findViewById(R.id.about_iv_logo);
        logoImage.setOnLongClickListener(longClickListener);
        versionText = (TextView) findViewById(R.id.about_text_version);
        mobileNameText = (TextView) findViewById(R.id.about_text_mobile);
        mobileVersionText = (TextView) findViewById(R.id.about_text_mobile_version);
		appRamText = (TextView) findViewById(R.id.about_text_app_ram_total_memory);
		totalMemoryText = (TextView) findViewById(R.id.about_text_device_total_memory);
		availMemoryText = (TextView) findViewById(R.id.about_text_device_avail_memory);

        //取得版本號
        try {
            String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String channel = WebsiteFacade.getInstance().getUrl(1);
            // The channel is split on a literal dot and its first segment is kept. Example:
            // "abc12.host" gives "abc12", whose last two characters "12" produce a version text
            // such as "1.0.3/12".
            String channel_main = channel.split("\\.")[0];
            String channel_sub = channel_main.substring(channel_main.length() - 2);
            String versiontext = appVersion + "/" + channel_sub;
            versionText.setText(getResources().getString(R.string.about_version, versiontext));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //型號 系統版本 ram 總容量 可用
		mobileNameText.setText(getString(R.string.about_mobile_name, DeviceInfo.getInstance().getModel()));
		mobileVersionText.setText(getString(R.string.about_mobile_version, DeviceInfo.getInstance().getOsVersion()));
		appRamText.setText(getString(R.string.about_mobile_ram_memory, Formatter.formatFileSize(this,DeviceInfo.getInstance().getRamSize())));
		totalMemoryText.setText(getString(R.string.about_mobile_total_memory, Formatter.formatFileSize(this,DeviceInfo.getInstance().getTotalMemory())));
		availMemoryText.setText(getString(R.string.about_mobile_avail_memory, Formatter.formatFileSize(this,DeviceInfo.getInstance().getAvailMemory())));
		// Below Android 7.0 (API 24) an HTML note is appended after the OS version text.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			mobileVersionText.append(Html.fromHtml(getString(R.string.about_mobile_version_standard)));
		}
        // Each threshold is compared against the raw byte count, and each note is appended after
        // the already formatted size rather than replacing it.
        if (DeviceInfo.getInstance().getRamSize() < 3221225472L)//3GB
        {
            appRamText.append(Html.fromHtml(getString(R.string.about_mobile_ram_memory_standard)));
        }
        if (DeviceInfo.getInstance().getTotalMemory() < 17179869184L)//16GB
        {
            totalMemoryText.append(Html.fromHtml(getString(R.string.about_mobile_total_memory_standard)));
        }
        if (DeviceInfo.getInstance().getAvailMemory() < 524288000L)//500MB
        {
            availMemoryText.append(Html.fromHtml(getString(R.string.about_mobile_avail_memory_standard)));
        }
		//用戶條款
		termsButton = (TextView) findViewById(R.id.about_btn_terms);
		// setFlags replaces all paint flags with the underline flag alone, so anti-aliasing has to
		// be switched back on in the next step.
		termsButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		termsButton.getPaint().setAntiAlias(true);
		termsButton.setOnClickListener(clickListener);
    }
	
	private void setupTopBar()
	{
		setTitleResId(R.string.settings_about);
		setBackClickListener(clickListener);
	}

	/**********************************************************************************************/
	/** Override **********************************************************************************/
	/**********************************************************************************************/
    @Override
    protected void onAfterCreate()
    {
    	this.setupTopBar();
        this.initViews();
    }

	@Override
	protected void onResumed() {
		// Passes a fixed page key to the base class's showMessage on every resume, not only on
		// first creation.
		showMessage("main_app_Information_page");
	}

	@Override
	protected String getPageTag() {
		return getClass().getName();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_about;
	}
}
