/*
 * Collects a customer-service request made of a subject, member ID, phone, email, message and up
 * to five picture URIs, and hands it to CsFillInTheFormViewActivity once the message is non-blank
 * and the email passes EmailValidator. The draft message and picture list are kept in
 * GlobalModel.GameFields entries: initViews restores them, and both back paths write them again
 * with the pictures joined by commas. Pictures arrive through two activities started for a result,
 * the chooser box (request 0) and then CaptureActivity (request 1). refreshPictures draws them
 * into six fixed slots. The shared fields pictures and deleteMode decide what each slot shows and
 * what a tap on it does, so changes to either are followed by refreshPictures or by direct
 * visibility changes.
 */
package sgt.o8app.ui.chat;

import android.content.Intent;
import android.net.Uri;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.Arrays;

import app.base.BaseActivity;
import app.util.ClickGuard;
import app.util.EmailValidator;
import sgt.o8app.main.AppConstants;
import sgt.o8app.ui.common.CaptureActivity;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CommonSwipeBox;
import sgt.o8app.ui.common.CustomButton;
import sgt.utils.website.model.DataEntry;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class CsFillInTheFormActivity extends BaseActivity {

    private String subject = null;
    private TextView titleView = null;
    private TextView memberView = null;
    private EditText phoneInput = null;
    private EditText emailInput = null;
    private LinearLayout emailHintLayout = null;
    private TextView emailHintText = null;
    private EditText messageInput = null;
    private LinearLayout messageHintLayout = null;
    private ImageView picture1 = null;
    private ImageView picture2 = null;
    private ImageView picture3 = null;
    private ImageView picture4 = null;
    private ImageView picture5 = null;
    private ImageView picture6 = null;
    private ImageView pictureRemove1 = null;
    private ImageView pictureRemove2 = null;
    private ImageView pictureRemove3 = null;
    private ImageView pictureRemove4 = null;
    private ImageView pictureRemove5 = null;
    private LinearLayout pictureLayout = null;
    /**
     * The first pictures.size() slots show pictures. While fewer than five pictures exist, slot
     * size holds the add icon and slot size+1 the delete icon; with five pictures, slot 5 holds
     * the delete icon. Example: with 2 pictures, slots 0–1 show images, slot 2 adds and slot 3
     * enters delete mode.
     */
    private ImageView[] pictureViews = null;
    /**
     * Remove overlays exist only for the first five slots, since slot 5 never holds a picture.
     */
    private ImageView[] pictureRemoveViews = null;
    /**
     * Picture URI strings, at most five; refreshPictures turns each one into a Uri for its slot.
     */
    private ArrayList<String> pictures = null;
    /**
     * True while a tap on a picture removes it instead of opening it full screen. It is cleared by
     * reset, by the picture-layout click, and through refreshPictures when the list empties.
     */
    private Boolean deleteMode = false;
    private CustomButton resetButton = null;
    private CustomButton sendButton = null;

    private final EmailValidator emailValidator = new EmailValidator();

    private CommonDialog dialog = null;

    private void initViews(){
        titleView = (TextView) findViewById(R.id.cs_from_tv_title);
        titleView.setText(getIntent().getStringExtra("title"));
        titleView.setMovementMethod(new ScrollingMovementMethod());
        memberView = (TextView) findViewById(R.id.cs_from_tv_member_id);
        memberView.setText(ModelHelper.getString(GlobalModel.MemberFields.MEMBER_ID));
        phoneInput = (EditText) findViewById(R.id.cs_from_et_phone);
        phoneInput.setText(getIntent().getStringExtra("phone"));
        emailInput = (EditText) findViewById(R.id.cs_from_et_mail);
        emailInput.setText(getIntent().getStringExtra("email"));
        emailHintLayout = (LinearLayout) findViewById(R.id.cs_ll_email_hint);
        emailHintText = (TextView)findViewById(R.id.cs_tv_email_hint_contain);
        messageInput = (EditText) findViewById(R.id.cs_from_et_message);
        // Restores the draft message saved by onBackPressed or by the top-bar back button.
        messageInput.setText(ModelHelper.getString(GlobalModel.GameFields.messageEntry));
        messageInput.setMovementMethod(new ScrollingMovementMethod());
        messageHintLayout = (LinearLayout) findViewById(R.id.cs_ll_message_hint);
        picture1 = (ImageView) findViewById(R.id.cs_from_iv_pic1);
        picture2 = (ImageView) findViewById(R.id.cs_from_iv_pic2);
        picture3 = (ImageView) findViewById(R.id.cs_from_iv_pic3);
        picture4 = (ImageView) findViewById(R.id.cs_from_iv_pic4);
        picture5 = (ImageView) findViewById(R.id.cs_from_iv_pic5);
        picture6 = (ImageView) findViewById(R.id.cs_from_iv_pic6);
        pictureRemove1 = (ImageView) findViewById(R.id.cs_from_iv_pic1_remove);
        pictureRemove2 = (ImageView) findViewById(R.id.cs_from_iv_pic2_remove);
        pictureRemove3 = (ImageView) findViewById(R.id.cs_from_iv_pic3_remove);
        pictureRemove4 = (ImageView) findViewById(R.id.cs_from_iv_pic4_remove);
        pictureRemove5 = (ImageView) findViewById(R.id.cs_from_iv_pic5_remove);
        pictureLayout = (LinearLayout)findViewById(R.id.cs_from_ll_pic);
        picture1.setOnClickListener(clickListener);
        picture2.setOnClickListener(clickListener);
        picture3.setOnClickListener(clickListener);
        picture4.setOnClickListener(clickListener);
        picture5.setOnClickListener(clickListener);
        picture6.setOnClickListener(clickListener);
        pictureLayout.setOnClickListener(clickListener);
        pictureViews = new ImageView[]{picture1, picture2, picture3, picture4, picture5, picture6};
        pictures = new ArrayList<>();
        DataEntry pictureEntry = GlobalModel.GameFields.pictureEntry;
        // After a save the string looks like "a,b,"; String.split drops the trailing empty piece,
        // giving ["a","b"]. An empty saved string (no pictures) is skipped, so the slots stay as
        // the layout defines them.
        if (ModelHelper.getString(pictureEntry) != null && !ModelHelper.getString(pictureEntry).isEmpty()) {
            String pictureString = ModelHelper.getString(pictureEntry);
            pictures.addAll(Arrays.asList(pictureString.split(",")));
            // deleteMode is still false, so refreshPictures touches only pictureViews, which is
            // already built; pictureRemoveViews is assigned just after.
            refreshPictures();
        }
        pictureRemoveViews = new ImageView[]{pictureRemove1, pictureRemove2, pictureRemove3, pictureRemove4, pictureRemove5};
        resetButton = (CustomButton)findViewById(R.id.cs_from_btn_reset);
        resetButton.setOnClickListener(clickListener);
        sendButton = (CustomButton)findViewById(R.id.cs_from_btn_send);
        sendButton.setOnClickListener(clickListener);
    }

    private void openPictureChooser() {
        // ClickGuard drops rapid repeated taps so only one box opens. Its result comes back under
        // request code 0, where onActivityResult maps the chosen button to a CaptureActivity type.
        if (!ClickGuard.isFastClick()) {
            final Intent intent = new Intent(this, CommonSwipeBox.class);
            intent.putExtra("first_btn", getString(R.string.capture_takePicture));
            intent.putExtra("first_btn_bg", R.drawable.common_selector_window_btn_white);
            intent.putExtra("first_btn_color", R.color.c2_black_01);
            intent.putExtra("second_btn", getString(R.string.capture_selectFromPhone));
            intent.putExtra("second_btn_bg", R.drawable.common_selector_window_btn_white);
            intent.putExtra("second_btn_color", R.color.c2_black_01);
            intent.putExtra("cancel_btn_bg", R.drawable.common_selector_window_btn_black);
            startActivityForResult(intent, 0);
        }
    }

    private void initTitleBar() {
        setTitleText(subject);
        setBackClickListener(clickListener);
        setNextVisible(false);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cs_from_btn_reset:{
                    phoneInput.setText("");
                    emailInput.setText("");
                    messageInput.setText("");
                    pictures.clear();
                    // Hides every slot and overlay, then shows the add icon in slot 0, since
                    // pictures.size() is now 0. This is the same layout refreshPictures gives an
                    // empty list.
                    for(int i=0;i<5;i++){
                        pictureViews[i].setVisibility(View.GONE);
                        pictureRemoveViews[i].setVisibility(View.GONE);
                    }
                    pictureViews[5].setVisibility(View.GONE);
                    pictureViews[pictures.size()].setImageResource(R.drawable.chat_btn_friend_add_0001);
                    pictureViews[pictures.size()].setVisibility(View.VISIBLE);
                    deleteMode = false;
                    break;
                }
                case R.id.cs_from_btn_send:{
                    emailHintLayout.setVisibility(View.GONE);
                    messageHintLayout.setVisibility(View.GONE);
                    // Both hints are hidden first so that a corrected field loses its stale hint.
                    // Then each failed field gets its own hint and nothing is sent.
                    if (ClickGuard.isEmptyText(String.valueOf(messageInput.getText())) || emailInput.getText().length() == 0 ||
                            !emailValidator.isValid(String.valueOf(emailInput.getText()))) {
                        if (ClickGuard.isEmptyText(String.valueOf(messageInput.getText())))
                            messageHintLayout.setVisibility(View.VISIBLE);
                        // An empty email gets the required-field hint; a non-empty email that
                        // fails the validator gets the format hint.
                        if (emailInput.getText().length() == 0){
                            emailHintText.setText(getString(R.string.cs_email_hint));
                            emailHintLayout.setVisibility(View.VISIBLE);
                        }
                        else if (!emailValidator.isValid(String.valueOf(emailInput.getText()))){
                            emailHintText.setText(getString(R.string.cs_email_format_error));
                            emailHintLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        final Intent intent = new Intent(CsFillInTheFormActivity.this, CsFillInTheFormViewActivity.class);
                        intent.putExtra("subject", subject);
                        intent.putExtra("member", String.valueOf(memberView.getText()));
                        intent.putExtra("phone", String.valueOf(phoneInput.getText()));
                        intent.putExtra("email", String.valueOf(emailInput.getText()));
                        intent.putExtra("message", String.valueOf(messageInput.getText()));
                        // ArrayList is Serializable, so the whole list travels as one extra.
                        intent.putExtra("picture", pictures);
                        // Leaves delete mode and hides the remove overlays before the review
                        // screen opens.
                        pictureLayout.performClick();
                        // Request 999: onActivityResult finishes this form when the review screen
                        // returns RESULT_OK.
                        startActivityForResult(intent, 999);
                    }
                    break;
                }
                case R.id.topbar_btn_back:{
                    // Saves the draft the same way as onBackPressed, joining pictures with a
                    // trailing comma that the split in initViews discards.
                    ModelHelper.setString(GlobalModel.GameFields.messageEntry, String.valueOf(messageInput.getText()));
                    StringBuilder pics = new StringBuilder();
                    for(int i = 0; i< pictures.size(); i++) {
                        pics.append(pictures.get(i));
                        pics.append(",");
                    };
                    ModelHelper.setString(GlobalModel.GameFields.pictureEntry, pics.toString());
                    finish();
                    break;
                }
                case R.id.cs_from_iv_pic1:
                case R.id.cs_from_iv_pic2:
                case R.id.cs_from_iv_pic3:
                case R.id.cs_from_iv_pic4:
                case R.id.cs_from_iv_pic5:
                case R.id.cs_from_iv_pic6:
                    onPictureClick(v.getId());
                    break;
                // A tap outside the slots exits delete mode: refreshPictures runs with deleteMode
                // false and restores the add/delete icons. The overlays are hidden here by hand
                // because refreshPictures in normal mode never touches them.
                case R.id.cs_from_ll_pic:{
                    deleteMode = false;
                    refreshPictures();
                    pictureRemove1.setVisibility(View.GONE);
                    pictureRemove2.setVisibility(View.GONE);
                    pictureRemove3.setVisibility(View.GONE);
                    pictureRemove4.setVisibility(View.GONE);
                    pictureRemove5.setVisibility(View.GONE);
                    break;
                }
            }
        }
    };

    private void enterDeleteMode() {
        if (!ClickGuard.isFastClick()) {
            deleteMode = true;
            // Hides the add and delete icon slots. This is reached only when position == size+1,
            // which happens while fewer than five pictures exist, so size+1 is at most 5 and stays
            // inside the array.
            pictureViews[pictures.size()].setVisibility(View.GONE);
            pictureViews[pictures.size() + 1].setVisibility(View.GONE);
            for (int i = 0; i < pictures.size(); i++) {
                pictureRemoveViews[i].setVisibility(View.VISIBLE);
            }
        }
    }

    private void onPictureClick(int viewId) {
        // 999 stays only for an ID missing from the switch. It is larger than any list size, so
        // none of the branches below match.
        int position = 999;
        switch (viewId) {
            case R.id.cs_from_iv_pic1:{
                position = 0;
                break;
            }
            case R.id.cs_from_iv_pic2:{
                position = 1;
                break;
            }
            case R.id.cs_from_iv_pic3:{
                position = 2;
                break;
            }
            case R.id.cs_from_iv_pic4:{
                position = 3;
                break;
            }
            case R.id.cs_from_iv_pic5:{
                position = 4;
                break;
            }
            case R.id.cs_from_iv_pic6:{
                position = 5;
                break;
            }
        }
        // With five pictures there is no add slot and slot 5 carries the delete icon. Tapping it
        // enters delete mode here rather than through enterDeleteMode, showing all five overlays.
        if(pictures.size() == 5){
            if(position==5) {
                if (!ClickGuard.isFastClick()) {
                    deleteMode = true;
                    pictureViews[pictures.size()].setVisibility(View.GONE);
                    pictureRemove1.setVisibility(View.VISIBLE);
                    pictureRemove2.setVisibility(View.VISIBLE);
                    pictureRemove3.setVisibility(View.VISIBLE);
                    pictureRemove4.setVisibility(View.VISIBLE);
                    pictureRemove5.setVisibility(View.VISIBLE);
                }
            }
            else if(position<pictures.size()){
                if(deleteMode){
                    pictures.remove(position);
                    refreshPictures();
                }
                else {
                    final Intent intent = new Intent(this, FullPictureBrowse.class);
                    intent.putExtra("full_picture", pictures.get(position));
                    startActivity(intent);
                }
            }
        }
        else if(position<pictures.size()){
            if(deleteMode){
                pictures.remove(position);
                refreshPictures();
            }
            else {
                final Intent intent = new Intent(this, FullPictureBrowse.class);
                intent.putExtra("full_picture", pictures.get(position));
                startActivity(intent);
            }
        }
        else if(position == pictures.size()){
            openPictureChooser();
        }
        else if(position == pictures.size()+1){
            enterDeleteMode();
        }
    }

    private void refreshPictures(){
        // In normal mode only the picture slots and the one or two icon slots are made visible;
        // slots past them keep their current state.
        if(!deleteMode){
            for(int i=0 ; i< pictures.size();i++){
                pictureViews[i].setImageURI(Uri.parse(pictures.get(i)));
                pictureViews[i].setVisibility(View.VISIBLE);
            }
            if(pictures.size()==0){
                pictureViews[pictures.size()].setImageResource(R.drawable.chat_btn_friend_add_0001);
                pictureViews[pictures.size()].setVisibility(View.VISIBLE);
            }
            else if(pictures.size()<5){
                pictureViews[pictures.size()].setImageResource(R.drawable.chat_btn_friend_add_0001);
                pictureViews[pictures.size()].setVisibility(View.VISIBLE);
                pictureViews[pictures.size()+1].setImageResource(R.drawable.chat_btn_friend_delete_0001);
                pictureViews[pictures.size()+1].setVisibility(View.VISIBLE);
            }
            else if(pictures.size()==5){
                pictureViews[pictures.size()].setImageResource(R.drawable.chat_btn_friend_delete_0001);
                pictureViews[pictures.size()].setVisibility(View.VISIBLE);
            }
        }
        else {
            // Removing the last picture in delete mode shows the add icon and clicks the picture
            // layout. That click handler clears deleteMode and calls this method again in normal
            // mode.
            if(pictures.size()==0){
                pictureViews[pictures.size()].setImageResource(R.drawable.chat_btn_friend_add_0001);
                pictureViews[pictures.size()].setVisibility(View.VISIBLE);
                pictureLayout.performClick();
            }
            else {
                // Shows the remaining images and hides the slots and overlays past the end, so
                // overlays stay only on the remaining pictures. Example: removing index 1 of 3
                // leaves 2; slots 0–1 keep images and overlays, and slots 2–4 are hidden. Slot 5
                // is not touched.
                for(int i=0;i<5;i++){
                    if(pictures.size()>i){
                        pictureViews[i].setImageURI(Uri.parse(pictures.get(i)));
                        pictureViews[i].setVisibility(View.VISIBLE);
                    }
                    else {
                        pictureViews[i].setVisibility(View.GONE);
                        pictureRemoveViews[i].setVisibility(View.GONE);
                    }
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns before handling any request when isServiceUnavailable, inherited from
        // BaseActivity, reports true.
        if(isServiceUnavailable()) {
            return;
        }
        if (requestCode == 999) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // Button 1 maps to capture type 1 and button 2 to type 3. Any other value,
                // including the default 0 when the extra is absent, starts no capture.
                int choseNumber = data.getIntExtra("onButtonClick", 0);
                if (choseNumber == 1 || choseNumber == 2) {
                    int cType;
                    int outSize = 192;
                    // capture type: 1 for the first button, 3 for the second
                    if (choseNumber == 1) {
                        cType = 1;
                    } else {
                        cType = 3;
                    }
                    boolean isCrop = false;
                    boolean isUpload = true;
                    int picWidth = AppConstants.HeadIconDimens.headIconWidth;
                    int picHeight = AppConstants.HeadIconDimens.headIconHeight;


                    Intent intent = new Intent(this, CaptureActivity.class);
                    intent.putExtra("type", cType);
                    intent.putExtra("isCrop", isCrop);
                    intent.putExtra("isUpload", isUpload);
                    intent.putExtra("width", picWidth);
                    intent.putExtra("height", picHeight);
                    intent.putExtra("out_size", outSize);
                    // Request 1: CaptureActivity returns the chosen files as the "file_path"
                    // string list.
                    startActivityForResult(intent, 1);
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                int size = 0;
                if (data.getStringArrayListExtra("file_path").size() > 0) {
                    size = data.getStringArrayListExtra("file_path").size();
                }
                if (size > 0) {
                    // A batch is accepted only if the total stays at or under five. Example: 3
                    // pictures held plus 3 chosen gives 6, so the dialog shows and none of the
                    // batch is added.
                    if(pictures.size()+size>5){
                        dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
                        dialog.setTitleHtml("圖片限傳5張");
                        dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                        dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                        dialog.setListener(dialogListener);
                        dialog.show();
                    }
                    else {
                        pictures.addAll(data.getStringArrayListExtra("file_path"));
                        refreshPictures();
                    }
                }
            }
            else if(resultCode == -999){
                dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
                dialog.setTitleHtml(getString(R.string.cs_pic_limit_hint));
                dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                dialog.setListener(dialogListener);
                dialog.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same draft save as the top-bar back button; both must stay in step with the restore in
        // initViews.
        ModelHelper.setString(GlobalModel.GameFields.messageEntry, String.valueOf(messageInput.getText()));
        StringBuilder pics = new StringBuilder();
        for(int i = 0; i< pictures.size(); i++) {
            pics.append(pictures.get(i));
            pics.append(",");
        };
        ModelHelper.setString(GlobalModel.GameFields.pictureEntry, pics.toString());
        finish();
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        subject = getIntent().getStringExtra("subject");
        // A missing subject becomes "" before the title bar and the send intent use it.
        if (subject == null) {
            subject = "";
        }
        // The title bar is set up before the views are bound; both steps use the shared
        // clickListener.
        initTitleBar();
        initViews();
    }

    @Override
    protected String getPageTag() {
        // Uses the class's fully qualified name as the page tag.
        return getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cs_form;
    }

    /**
     * Its single button only dismisses the dialog and leaves the picture list unchanged.
     */
    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onSingleClick() {
            dismissDialog();
        }
    };
}
