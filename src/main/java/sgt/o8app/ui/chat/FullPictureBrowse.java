/*
 * Displays one picture full-size from the "full_picture" intent extra and titles the page with the
 * last segment of its path. The title-bar back button finishes the page, and the next button is
 * hidden.
 */
package sgt.o8app.ui.chat;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.sgt.apk.R;

import app.base.BaseActivity;

public class FullPictureBrowse extends BaseActivity {
    private ImageView pictureView = null;

    private void initTitleBar() {
        //设置返回键的监听事件
        setBackClickListener(backClickListener);
        //隐藏下一个按钮
        setNextVisible(false);
    }

    private void initViews() {
        pictureView = (ImageView) findViewById(R.id.cs_from_img_iv_full);
    }

    /**
     * Uses the text after the last "/", e.g. "dir/cam/p1.jpg" gives "p1.jpg". Java's split drops
     * trailing empty parts, so "dir/cam/" gives "cam" and "/" gives an empty array, which the
     * length check turns into an empty title.
     */
    private void setTitleFromPath(String path) {
        String[] a = path.split("/");
        String titleText = "";
        if (a.length > 0) {
            titleText = a[a.length-1];
        }
        setTitleText( titleText );
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch( v.getId() ) {
                // Only the back button is handled; other ids fall through and do nothing.
                case R.id.topbar_btn_back: {
                    FullPictureBrowse.this.finish();
                    break;
                }
            }
        }
    };

    @Override
    protected String getPageTag() {
        return getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cs_form_img_browse;
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        initTitleBar();
        initViews();
        String fullPicturePath = getIntent().getStringExtra("full_picture");
        // With no extra, the image stays empty and the title is not set.
        if(fullPicturePath != null) {
            String fullPicture = getIntent().getStringExtra("full_picture");
            pictureView.setImageURI(Uri.parse(fullPicture));
            setTitleFromPath(fullPicture);
        }
    }
}
