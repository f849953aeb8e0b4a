/*
 * Shows one bulletin item as a card. The constructor stores the item and inflates a layout whose
 * root stays invisible until Glide finishes loading the item's hit image. Taps on the cancel icon
 * and the check box go to optional listeners. A tap on the image opens the item's URL in
 * WebViewActivity, and a caller can set and read a countdown label. All view fields are filled by
 * setupViews, so every public method relies on bind having run first.
 */
package sgt.o8app.customUI;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Layer;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.sgt.apk.R;

import protocol.BulletinModel;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import sgt.o8app.ui.common.WebViewActivity;

public class BulletinView extends ConstraintLayout {

    /**
     * View handles filled by bindViews from the inflated layout. They stay null until bind runs,
     * so every public setter and getter depends on it.
     */
    private ConstraintLayout layoutParent;
    private View background;
    private ImageView cancelButton;
    private TextView endDateText;
    private ImageView greatHitImage;
    private ImageView checkButton;
    private TextView countDownText;
    private Layer checkBoxLayer;

    private BulletinModel.BulletinItem bulletin;
    /**
     * Starts false without touching the icon. The icon changes only through setCheck.
     */
    private boolean checked = false;
    private CancelListener cancelListener = null;
    private CheckListener checkListener = null;

    /**
     * Delegates to the private two-argument constructor and then binds the item, so the view is
     * fully populated before it is returned.
     */
    public BulletinView(Context context, AttributeSet attrs, BulletinModel.BulletinItem bulletin) {
        this(context, attrs);
        bind(bulletin);
    }

    private BulletinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private void bindViews(){
        layoutParent = findViewById(R.id.layoutParent);
        background = findViewById(R.id.vBg);
        cancelButton = findViewById(R.id.ivCancel);
        endDateText = findViewById(R.id.tvEndDate);
        greatHitImage = findViewById(R.id.ivGreatHitImg);
        checkButton = findViewById(R.id.ivCheckBtn);
        countDownText = findViewById(R.id.tvCountDownTimer);
        checkBoxLayer = findViewById(R.id.lyCheckBox);
    }

    private void setupViews(){
        // Attaches the layout as children of this view (attachToRoot true) before looking them up.
        // The lookups in bindViews would return null if they ran before this.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_game_loading_bulletin2, this, true);
        bindViews();
        // Keeps the card hidden until the image arrives. onResourceReady makes it visible; after a
        // failed load it stays hidden.
        setVisible(View.INVISIBLE);
        bindBackground();
        bindCancel();
        loadGreatHitImage();
        bindCheck();
        bindEndDate();
        // Clears the countdown label so any text from the layout is not shown before a caller sets
        // it.
        setCountDownTimerText("");
    }

    private static void onBackgroundClick(View v) {

    }

    /**
     * Any click listener, even an empty one, makes the background clickable, so taps on it are
     * consumed instead of reaching views behind the card.
     */
    private void bindBackground() {
        background.setOnClickListener(BulletinView::onBackgroundClick);
    }

    private void bindCancel() {
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    private void bindCheck() {
        checkBoxLayer.setOnClickListener(this::onCheckClick);
    }
    private void bindEndDate() {
        // Shows endDate exactly as given, without formatting.
        endDateText.setText(bulletin.endDate);
    }

    private void onCancelClick(View v) {
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    private void onCheckClick(View v) {

        // Toggles through setCheck, which swaps the icon, and then reports the new value. setCheck
        // itself never calls the listener, so only user taps notify.
        setCheck(!checked);

        if (checkListener != null) {
            checkListener.onChanged(checked);
        }
    }

    private void onGreatHitClick(View v) {

        // A null or empty URL makes the tap do nothing. Otherwise the URL and a fixed title are
        // passed to WebViewActivity as the "url" and "title" extras.
        if(!TextUtils.isEmpty(bulletin.greatHitUrl)){
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("title", "每週主打榜");
            intent.putExtra("url", bulletin.greatHitUrl);
            getContext().startActivity(intent);
        }

    }

    /**
     * Loads the image into greatHitImage with a centre crop and a 10-pixel corner radius. Both
     * listener callbacks return false, so Glide still handles the result itself; the listener only
     * adds the visibility change on success.
     */
    private void loadGreatHitImage() {
        Glide
                .with(this)
                .load(bulletin.greatHitImage)
                .centerCrop()
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            setVisible(View.VISIBLE);
                            return false;
                        }
                })
                .into(this.greatHitImage);

        // The click handler is attached right after the request starts, whether or not the image
        // later loads.
        this.greatHitImage.setOnClickListener(this::onGreatHitClick);
    }

    public void bind(BulletinModel.BulletinItem bulletin){
        this.bulletin = bulletin;
        setupViews();
    }

    /**
     * Stores the state and picks the check or uncheck drawable from it. It does not notify
     * checkListener.
     */
    public void setCheck(boolean check) {

        checked = check;

        final int resId = check ? R.drawable.game_loading_bulletin_check : R.drawable.game_loading_bulletin_uncheck;
        checkButton.setImageDrawable(ContextCompat.getDrawable(checkButton.getContext(), resId));

    }

    public boolean isChecked() {
        return checked;
    }


    public String getCountDownTimerText(){
        return countDownText.getText().toString();
    }


    public void setCancelBtnListener(CancelListener cancelListener){
        this.cancelListener = cancelListener;
    }

    public void setCheckBtnListener(CheckListener checkListener){
        this.checkListener = checkListener;
    }

    public void setCountDownTimerText(String text){
        countDownText.setText(text);
    }

    /**
     * Acts on the inner layoutParent root, not on this BulletinView itself.
     */
    public void setVisible(int visible){
        layoutParent.setVisibility(visible);
    }


    /**
     * Receives the new check state after each user toggle.
     */
    public interface CheckListener{
        void onChanged(boolean isCheck);
    }

    public interface CancelListener{
        void onCancel();
    }

}
