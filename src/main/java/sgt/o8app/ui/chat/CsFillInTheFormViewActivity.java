/*
 * Shows a read-only review of a customer-service contact form built from intent extras (member,
 * phone, email, message and a list of local picture paths), then submits it. When sending,
 * pictures are uploaded one at a time through ChatPictureSender. Each completed upload records its
 * remote name and starts the next one. Once the counter reaches the picture count, a
 * SendCsContactRequest is sent with the text fields plus those remote names; with no pictures the
 * request is sent at once. Going back stores the message and a comma-joined picture list in
 * ModelHelper before finishing. A successful send clears those stored values, swaps the form for a
 * thanks panel and finishes four seconds later.
 */
package sgt.o8app.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sgt.apk.R;

import app.base.BaseActivity;
import app.util.ClickGuard;

import media.UploadBodyParser;
import protocol.SendCsContactParser;

import java.io.File;
import java.util.ArrayList;

import sgt.o8app.main.ChatPictureSender;
import sgt.o8app.message.ChatMessage;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.CustomButton;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.SendCsContactRequest;

public class CsFillInTheFormViewActivity extends BaseActivity {
    private TextView memberIdView = null;
    private TextView phoneView = null;
    private TextView mailView = null;
    private TextView messageView = null;
    private String subject = null;
    private String member = null;
    private String phone = null;
    private String email = null;
    private String message = null;
    /**
     * Picture paths from the "picture" extra, in display order; index i is shown in
     * pictureViews[i] and opened by the pic(i+1) click case.
     */
    private ArrayList<String> pictures = null;
    /**
     * Same order as the pictures list, so the fill loop in initViews can index both in step.
     */
    private ImageView[] pictureViews = null;
    private ImageView picture1View = null;
    private ImageView picture2View = null;
    private ImageView picture3View = null;
    private ImageView picture4View = null;
    private ImageView picture5View = null;
    private CustomButton resetButton = null;
    private CustomButton sendButton = null;

    private LinearLayout formLayout = null;
    private RelativeLayout thanksLayout = null;
    private CustomButton sendGoneButton = null;
    /**
     * Bound to the main looper so dismissRunnable runs on the UI thread and can finish the
     * activity.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Remote names returned by completed uploads, appended in upload order and passed to the final
     * contact request.
     */
    ArrayList<String> uploadedImages;
    /**
     * Index of the next picture to upload, which is also the number already uploaded. It is not
     * reset after an upload error, so pressing send again resumes from the picture that failed.
     */
    private int uploadedCount = 0;

    private void initViews() {
        memberIdView = (TextView) findViewById(R.id.cs_fromview_tv_member_id);
        memberIdView.setText(member);
        phoneView = (TextView) findViewById(R.id.cs_fromview_et_phone);
        phoneView.setText(phone);
        mailView = (TextView) findViewById(R.id.cs_fromview_et_mail);
        mailView.setText(email);
        messageView = (TextView) findViewById(R.id.cs_fromview_et_message);
        messageView.setText(message);
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        picture1View = (ImageView) findViewById(R.id.cs_fromview_iv_pic1);
        picture2View = (ImageView) findViewById(R.id.cs_fromview_iv_pic2);
        picture3View = (ImageView) findViewById(R.id.cs_fromview_iv_pic3);
        picture4View = (ImageView) findViewById(R.id.cs_fromview_iv_pic4);
        picture5View = (ImageView) findViewById(R.id.cs_fromview_iv_pic5);
        pictureViews = new ImageView[]{picture1View, picture2View, picture3View, picture4View, picture5View};

        picture1View.setOnClickListener(clickListener);
        picture2View.setOnClickListener(clickListener);
        picture3View.setOnClickListener(clickListener);
        picture4View.setOnClickListener(clickListener);
        picture5View.setOnClickListener(clickListener);

        // Only the first pictures.size() slots get an image and are made visible; the remaining
        // slots keep their layout state.
        for(int i=0; i<pictures.size(); i++) {
            pictureViews[i].setImageURI(Uri.parse(pictures.get(i)));
            pictureViews[i].setVisibility(View.VISIBLE);
        }
        resetButton = (CustomButton) findViewById(R.id.cs_fromview_btn_reset);
        resetButton.setOnClickListener(clickListener);
        sendButton = (CustomButton) findViewById(R.id.cs_fromview_btn_send);
        sendButton.setOnClickListener(clickListener);

        formLayout = (LinearLayout) findViewById(R.id.cs_fromview_ll_contain);
        thanksLayout = (RelativeLayout) findViewById(R.id.cs_fromview_rl_thanks_layout);
        sendGoneButton = (CustomButton) findViewById(R.id.cs_fromview_btn_send_gone);
        sendGoneButton.setOnClickListener(clickListener);
    }

    private void initTitleBar() {
        setTitleText(subject);
        setBackClickListener(clickListener);
        setNextVisible(false);
    }
    /**
     * One listener serves the title-bar back button, the reset, send and send_gone buttons and the
     * five picture views, and dispatches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch( v.getId() ) {
                // Back keeps the current message and pictures in the model so they can be read
                // again later, then finishes with RESULT_OK.
                case R.id.topbar_btn_back: {
                    // Keep Reporting Information.
                    ModelHelper.setString(GlobalModel.GameFields.CS_FORM_MESSAGE, message);

                    // Generate the Picture List.
                    StringBuilder contactPictures = new StringBuilder();
                    // Each path is followed by a comma, e.g. ["a.jpg","b.jpg"] becomes
                    // "a.jpg,b.jpg,"; an empty list stores "".
                    for(int i=0; i<pictures.size(); i++) {
                        contactPictures.append(pictures.get(i));
                        contactPictures.append(",");
                    }
                    ModelHelper.setString(GlobalModel.GameFields.CS_FORM_PICTURES, contactPictures.toString());
                    // Finish the form page.
                    setResult(Activity.RESULT_OK);
                    CsFillInTheFormViewActivity.this.finish();
                    break;
                }
                // Reset finishes with RESULT_CANCELED and leaves the stored model values
                // untouched.
                case R.id.cs_fromview_btn_reset: {
                    CsFillInTheFormViewActivity.this.setResult(Activity.RESULT_CANCELED);
                    CsFillInTheFormViewActivity.this.finish();
                    break;
                }
                case R.id.cs_fromview_btn_send: {
                    // ClickGuard drops rapid repeat taps. The button then stays disabled until a
                    // failure dialog's button re-enables it, or the page finishes after success.
                    if( !ClickGuard.isFastClick() ){
                        sendButton.setEnabled(false);
                        // Upload the pictures to website first if there has.
                        if( pictures.size() > 0 ) {
                            showProgress(getString(R.string.progress_message_processing));
                            // Starts the upload chain; later steps are driven by
                            // chatListener.onComplete, not by this click.
                            uploadNextPicture();
                        } else {
                            showProgress(getString(R.string.progress_message_processing));
                            // Uses the four-argument form, with no picture list.
                            SendCsContactRequest sendCsContactRequest = new SendCsContactRequest(uploadListener);
                            sendCsContactRequest.setParameter(member,phone,email,message);
                            sendCsContactRequest.send();
                        }
                    }
                    break;
                }
                case R.id.cs_fromview_iv_pic1: {
                    Intent intent = new Intent(CsFillInTheFormViewActivity.this,FullPictureBrowse.class);
                    // Picture views map to fixed list indexes 0 to 4.
                    intent.putExtra("full_picture",pictures.get(0));
                    startActivity(intent);
                    break;
                }
                case R.id.cs_fromview_iv_pic2: {
                    Intent intent = new Intent(CsFillInTheFormViewActivity.this,FullPictureBrowse.class);
                    intent.putExtra("full_picture",pictures.get(1));
                    startActivity(intent);
                    break;
                }
                case R.id.cs_fromview_iv_pic3: {
                    Intent intent = new Intent(CsFillInTheFormViewActivity.this,FullPictureBrowse.class);
                    intent.putExtra("full_picture",pictures.get(2));
                    startActivity(intent);
                    break;
                }
                case R.id.cs_fromview_iv_pic4: {
                    Intent intent = new Intent(CsFillInTheFormViewActivity.this,FullPictureBrowse.class);
                    intent.putExtra("full_picture",pictures.get(3));
                    startActivity(intent);
                    break;
                }
                case R.id.cs_fromview_iv_pic5: {
                    Intent intent = new Intent(CsFillInTheFormViewActivity.this,FullPictureBrowse.class);
                    intent.putExtra("full_picture",pictures.get(4));
                    startActivity(intent);
                    break;
                }
                // Clears the stored form values and finishes with RESULT_OK, the same end state
                // dismissRunnable reaches.
                case R.id.cs_fromview_btn_send_gone: {
                    // Clear the information keeped in the model.
                    ModelHelper.setString(GlobalModel.GameFields.CS_FORM_MESSAGE, "");
                    ModelHelper.setString(GlobalModel.GameFields.CS_FORM_PICTURES, "");
                    // Finish the form page.
                    setResult(Activity.RESULT_OK);
                    CsFillInTheFormViewActivity.this.finish();
                    break;
                }

                default: {
                    break;
                }

            }
        }
    };

    /**
     * Receives the contact request result for both the picture and the no-picture paths.
     */
    private SendCsContactRequest.SendCsContactListener uploadListener = new SendCsContactRequest.SendCsContactListener() {
        // Hides progress and shows a failure dialog whose button re-enables send for a retry.
        public void onError(String error) {
            dismissProgress();
            CommonDialog dialog = showCommonDialog(CsFillInTheFormViewActivity.this,CommonDialog.Style.SINGLE);
            dialog.setTitleHtml(CsFillInTheFormViewActivity.this.getString(R.string.cs_send_fail));
            dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
            dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
            dialog.setListener(dialogListener);
            dialog.show();
        }
        @Override
        public void onSuccess(SendCsContactParser.ContactResult responseView) {
            dismissProgress();
            // Only code 1 counts as accepted; any other code shows the same failure dialog as
            // onError.
            if(responseView.code == 1) {
                // Deletes every file in the app's "camera" folder once the request is accepted.
                if (pictures.size() > 0) {
                    // The directory is the app's external files dir plus "/camera/". Only regular
                    // files inside it are deleted, and only when the form had pictures.
                    File dir = new File(getExternalFilesDir(null).getAbsolutePath() + "/" + "camera" + "/");
                    if (dir.exists()) {
                        for (File file : dir.listFiles()) {
                            if (file.isFile()) {
                                file.delete();
                            }
                        }
                    }
                }
                // After show the success icon, finish the form page.
                formLayout.setVisibility(View.GONE);
                thanksLayout.setVisibility(View.VISIBLE);
                // postAtTime takes an uptime-based time, so adding 4000 delays by four seconds,
                // e.g. uptime 10000 schedules the run at 14000.
                handler.postAtTime(dismissRunnable, SystemClock.uptimeMillis() + 4000);
            } else {
                CommonDialog dialog = showCommonDialog(CsFillInTheFormViewActivity.this,CommonDialog.Style.SINGLE);
                dialog.setTitleHtml(CsFillInTheFormViewActivity.this.getString(R.string.cs_send_fail));
                dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
                dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                dialog.setListener(dialogListener);
                dialog.show();
            }

        }
    };

    private Runnable dismissRunnable = new Runnable() {
        public void run() {
            // Remove the Runnable first.
            handler.removeCallbacks(dismissRunnable);
            // Clear the information keeped in the model.
            ModelHelper.setString(GlobalModel.GameFields.CS_FORM_MESSAGE, "");
            ModelHelper.setString(GlobalModel.GameFields.CS_FORM_PICTURES, "");
            // Finish the form page.
            setResult(Activity.RESULT_OK);
            CsFillInTheFormViewActivity.this.finish();
        }
    };

    /**
     * Shared by all three failure dialogs, so every failure path ends with send enabled again.
     */
    private CommonDialog.NoOpButtonListener dialogListener = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onSingleClick() {
            dismissDialog();
            sendButton.setEnabled( true );
        }
    };

    /**
     * A new sender is created for each picture, and all of them report to chatListener.
     */
    private void uploadPicture(UploadBodyParser.Info message, ChatMessage.ChatStyle style) {
        ChatPictureSender chatPictureSender = new ChatPictureSender(message, style);
        chatPictureSender.setListener(chatListener);
        chatPictureSender.send();
    }
    private CommonDialog dialog = null;
    /**
     * Upload callbacks. A completed upload chains to the next picture or to the final request, and
     * an error stops the chain.
     */
    private ChatPictureSender.ChatPictureListener chatListener = new ChatPictureSender.ChatPictureListener() {
        @Override
        public void onProgress(ChatMessage.ChatStyle chatMessage, String path, int percentage) {
        }

        @Override
        public void onComplete(ChatMessage.ChatStyle chatMessage, String path, String remoteName,
                               String originalName, long size) {

            // The name is added and the counter raised before uploadNextPicture so the next index
            // is used. With two pictures, completing index 0 gives count 1 and uploads index 1;
            // completing that gives count 2 and sends the request.
            uploadedImages.add(remoteName);
            uploadedCount++;

            uploadNextPicture();
        }

        @Override
        public void onError(ChatMessage.ChatStyle chatMessage, String path, int errorCode, String error) {
            dismissProgress();
            // The dialog is built inside runOnUiThread so it is created on the main thread
            // whichever thread delivers the error.
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    dialog = showCommonDialog(CsFillInTheFormViewActivity.this,CommonDialog.Style.SINGLE);
                    dialog.setTitle(R.string.cs_send_fail);
                    dialog.setButtonMode( CommonDialog.ButtonMode.SINGLE );
                    dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
                    dialog.setListener(dialogListener);
                    dialog.show();
                }
            } );
        }
    };

    /**
     * Uploads pictures.get(uploadedCount) while pictures remain; otherwise sends the contact
     * request with the collected remote names.
     */
    private void uploadNextPicture() {
        if(uploadedCount < pictures.size()) {
            String filePath = pictures.get(uploadedCount);
            ChatMessage.ChatStyle chatStyle = ChatMessage.ChatStyle.PICTURE;
            UploadBodyParser.Info fileMessage = new UploadBodyParser.Info();
            fileMessage.localPath = filePath;
            // The local file serves as its own thumbnail.
            fileMessage.thumbLocalPath = filePath;
            fileMessage.duration = -1;
            fileMessage.styleName = chatStyle.toString();
            uploadPicture(fileMessage, chatStyle);
        } else {
            SendCsContactRequest sendCsContactRequest = new SendCsContactRequest(uploadListener);
            // The five-argument form attaches the remote picture names.
            sendCsContactRequest.setParameter(member,phone,email,message,uploadedImages);
            sendCsContactRequest.send();
        }
    }

    @Override
    protected String getPageTag() {
        return getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cs_form_view;
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        // A missing subject becomes "" so the title bar gets a non-null text.
        subject = getIntent().getStringExtra("subject");
        if (subject == null) subject = "";
        pictures = new ArrayList<String>();
        uploadedImages = new ArrayList<String>();
        member = getIntent().getStringExtra("member");
        phone = getIntent().getStringExtra("phone");
        email = getIntent().getStringExtra("email");
        message = getIntent().getStringExtra("message");
        // The extra's items are copied into a list this activity owns.
        pictures.addAll(getIntent().getStringArrayListExtra("picture"));
        initTitleBar();
        // Fields are read before initViews, which writes them into the views and sizes the picture
        // loop from the list.
        initViews();

    }
}
