package sgt.o8app.ui.game;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sgt.apk.R;

import sgt.o8app.main.GameIconMapping;
import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.NewMainActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

/**
 * A scratch card game (type 4): its web page from the game icon list ("game_id"). Brought back to
 * the front (REORDER_TO_FRONT) when a game leaves for it; with "page_index" it hands over to that
 * main tab instead. GameFields.exitHall closes it on its next resume.
 */
public class ScratchCardActivity extends MainActivityBase {

    private static ScratchCardActivity instance;

    private WebView webView;

    public static ScratchCardActivity getInstance() {
        return instance;
    }

    @Override
    protected String getPageTag() {
        return "ScratchCardActivity";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view_no_title;
    }

    @Override
    protected void onAfterCreate() {
        instance = this;
        webView = findViewById(R.id.webview_wv_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(GameIconMapping.getGameUrl(getIntent().getIntExtra("game_id", 0)));
        toMainTab(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        toMainTab(intent);
    }

    @Override
    protected void onResumed() {
        if (ModelHelper.getBoolean(GlobalModel.GameFields.exitHall)) {
            ModelHelper.setBoolean(GlobalModel.GameFields.exitHall, false);
            finish();
        }
    }

    private void toMainTab(Intent intent) {
        int pageIndex = intent.getIntExtra("page_index", -1);
        if (pageIndex != -1) {
            Intent main = new Intent(this, NewMainActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            main.putExtra("page_index", pageIndex);
            startActivity(main);
            finish();
        }
    }

    @Override
    protected void onCleanup() {
        if (instance == this) {
            instance = null;
        }
        webView.destroy();
    }
}
