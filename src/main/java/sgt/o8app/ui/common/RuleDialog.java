/*
 * Shows a dialog with a title and an HTML-formatted message, built from the common new-card layout
 * and scaled to the screen. The constructor makes the window fill the screen with a transparent
 * background, then fills in the texts. The only close path here is the close icon, since back
 * presses are consumed with no action.
 */
package sgt.o8app.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sgt.apk.R;

import app.util.ClickGuard;
import app.util.ScreenScale;

public class RuleDialog extends Dialog implements DialogInterface.OnCancelListener {
    private final Context context;
    private final View decorView;
    private ImageView closeIcon;

    private String messageHtml = "";
    private String titleText = "";
    private TextView messageView = null;
    private TextView titleView = null;

    public RuleDialog(Context context, String titleText, String messageText) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This calls the override below, so the layout is inflated and scaled by ScreenScale
        // before it is set. It must run before initViews so that findViewById can find the views.
        setContentView(R.layout.common_dialog_new_card);
        this.decorView = getWindow().getDecorView();
        this.decorView.setBackgroundResource(android.R.color.transparent);
        WindowManager.LayoutParams parameters = getWindow().getAttributes();
        parameters.width = ViewGroup.LayoutParams.MATCH_PARENT;
        parameters.height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.titleText = titleText;
        // The message is kept as HTML and rendered with Html.fromHtml in initViews, so tags in it
        // become formatting.
        this.messageHtml = messageText;
        initViews();
    }

    private void initViews() {
        closeIcon = (ImageView) findViewById(R.id.common_dialog_new_card_iv_close);
        titleView = (TextView) findViewById(R.id.common_dialog_new_card_tv_title);
        messageView = (TextView) findViewById(R.id.common_dialog_new_card_tv_message);
        titleView.setText(titleText);
        messageView.setText(Html.fromHtml(messageHtml));
        closeIcon.setOnClickListener(closeClickListener);
    }

    //close button listener
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks that ClickGuard reports as too fast are dropped.
            if (ClickGuard.isFastClick()) {
                return;
            }

            if (v.getId() == R.id.common_dialog_new_card_iv_close) {
                dismiss();
            }
        }
    };

    @Override
    public void setContentView(int layoutResID) {
        View newView = View.inflate(context, layoutResID, null);
        double scale = ScreenScale.getScale();
        ViewScaler.scaleViewHierarchy(newView, scale);
        setContentView(newView);
    }

    /**
     * Left empty so the back key does nothing, where a plain Dialog would be cancelled.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
