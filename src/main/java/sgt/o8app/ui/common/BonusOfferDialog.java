/*
 * A full-screen dialog that shows an advertising image with a check toggle and a close button, and
 * reports taps to a BonusOfferListener. The constructor inflates the layout through the overridden
 * setContentView, which scales the hierarchy by the screen factor, and then bindViews wires all
 * three controls to one shared click handler. Tapping the image or the close button notifies the
 * listener and dismisses the dialog. The toggle only notifies, and the check image changes only
 * through setChecked. The click handler calls the listener without a null check, so setListener
 * must be called before any tap.
 */
package sgt.o8app.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util.ClickGuard;
import app.util.ScreenScale;

import com.sgt.apk.R;

import sgt.o8app.main.ImageLoader;
import sgt.utils.website.WebsiteFacade;

/**
 * 월정액 보너스 광고 다이얼로그.
 *
 */
public class BonusOfferDialog extends Dialog implements DialogInterface.OnCancelListener {

    /**
     * Callbacks for the three controls; onAdClick and onClose run before the dialog dismisses
     * itself.
     */
    public interface BonusOfferListener {
        public void onAdClick();
        public void onClose();
        public void onCheckToggled();
    }

    private final Context context;
    private final View decorView;
    private LinearLayout checkLayout;
    private ImageView adImage;
    private ImageView checkImage;
    private CustomButton closeButton;

    private BonusOfferListener listener = null;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks are ignored while ClickGuard.isFastClick() returns true.
            if (ClickGuard.isFastClick())
                return;

            // For the image and close taps, the listener runs while the dialog is still showing,
            // and dismiss follows it.
            final int id = v.getId();
            if (id == R.id.bonus_offer_iv_pic) {
                listener.onAdClick();
                dismiss();
            } else if (id == R.id.bonus_offer_ll_check) {
                // The dialog does not flip the check image itself; the new state appears only when
                // setChecked is called.
                listener.onCheckToggled();
            } else if (id == R.id.bonus_offer_btn_close) {
                listener.onClose();
                dismiss();
            }
        }
    };


    public BonusOfferDialog(final Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This goes through the override below, so the layout is already scaled when bindViews
        // looks up its views.
        setContentView(R.layout.activity_dialog_bonus_offer);
        decorView = getWindow().getDecorView();
        decorView.setBackgroundResource(android.R.color.transparent); // fully window
        // Width and height are set to MATCH_PARENT on the window's attribute object so that the
        // dialog spans the screen.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        bindViews();
    }

    private void bindViews() {
        checkLayout = (LinearLayout) findViewById(R.id.bonus_offer_ll_check);
        adImage = (ImageView) findViewById(R.id.bonus_offer_iv_pic);
        checkImage = (ImageView) findViewById(R.id.bonus_offer_iv_check);
        // The close view is cast to CustomButton, so the layout must declare that type under this
        // id.
        closeButton = (CustomButton) findViewById(R.id.bonus_offer_btn_close);

        checkLayout.setOnClickListener(clickListener);
        adImage.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
    }

    public void setChecked(boolean checked) {
        if (checked) {
            checkImage.setImageResource(R.drawable.month_offers_select_0001);
        } else {
            checkImage.setImageResource(R.drawable.month_offers_select_0002);
        }
    }

    public void loadAdImage(String fileName) {
        // The URL is the base returned by getUrl(2) followed by the file name. The requested size
        // is each dimension resource times the screen scale; for example, a 300 px dimension at
        // scale 1.5 gives 450 px.
        String url = WebsiteFacade.getInstance().getUrl(2) + fileName;
        ImageLoader.loadImage(url, adImage,
                (int) (context.getResources().getDimension(R.dimen.bonus_offer_ad_image_width) * ScreenScale.getScale()),
                (int) (context.getResources().getDimension(R.dimen.bonus_offer_ad_image_height) * ScreenScale.getScale()),
                0, 1);
    }

    @Override
    public void onBackPressed() {
        // With a listener set, back acts as a close tap, which calls onClose and then dismiss,
        // subject to the fast-click check; without a listener, back does nothing and the dialog
        // stays open.
        if (listener != null) {
            closeButton.performClick();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancellation is reported as a close, but only when a listener is set.
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void setContentView(final int layoutResID) {
        // The layout is inflated without a parent, every view in it is scaled by the screen
        // factor, and the finished view is handed to the View overload.
        final View v = View.inflate(context, layoutResID, null);
        ViewScaler.scaleViewHierarchy(v, ScreenScale.getScale());
        setContentView(v);
    }

    public void setListener(BonusOfferListener listener) {
        this.listener = listener;
    }
}
