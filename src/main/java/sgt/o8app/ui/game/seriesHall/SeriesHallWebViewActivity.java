package sgt.o8app.ui.game.seriesHall;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sgt.apk.R;

import sgt.o8app.main.GameIconMapping;
import sgt.o8app.ui.MainActivityBase;

/**
 * A series hall (type-18 web lobby of several slot games): its page from the game icon list, with
 * the group and join type. A game opened from the hall comes back here (REORDER_TO_FRONT); with
 * EXTRA_NEED_RESET the hall page is loaded again, as the member's item was reset.
 */
public class SeriesHallWebViewActivity extends MainActivityBase {

    public static final String EXTRA_NEED_RESET = "needReset";
    private static final String EXTRA_GAME_ID = "gameId";
    private static final String EXTRA_GROUP_ID = "groupId";
    private static final String EXTRA_JOIN_TYPE = "joinType";

    private static SeriesHallWebViewActivity instance;

    private WebView webView;
    private String hallUrl = "";

    public static SeriesHallWebViewActivity getInstance() {
        return instance;
    }

    public static void start(Context context, int gameId, int groupId) {
        startWithJoinType(context, gameId, groupId, 0);
    }

    public static void startWithJoinType(Context context, int gameId, int groupId, int joinType) {
        Intent intent = new Intent(context, SeriesHallWebViewActivity.class);
        intent.putExtra(EXTRA_GAME_ID, gameId);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_JOIN_TYPE, joinType);
        context.startActivity(intent);
    }

    @Override
    protected String getPageTag() {
        return "SeriesHallWebViewActivity";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view_no_title;
    }

    @Override
    protected void onAfterCreate() {
        instance = this;
        int gameId = getIntent().getIntExtra(EXTRA_GAME_ID, 0);
        hallUrl = GameIconMapping.getGameUrl(gameId)
                + "&GroupID=" + getIntent().getIntExtra(EXTRA_GROUP_ID, 0)
                + "&JoinType=" + getIntent().getIntExtra(EXTRA_JOIN_TYPE, 0);
        webView = findViewById(R.id.webview_wv_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(hallUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra(EXTRA_NEED_RESET, false)) {
            webView.loadUrl(hallUrl);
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
