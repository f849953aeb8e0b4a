/*
 * Shows the accounts tied to a verified phone number and logs in with the one the user taps.
 * initViews reads the "account_list" extra that PhoneVerifyActivity fills, hands it to
 * LoginPhoneAdapter and registers accountClickListener. A tap stores that account's session token,
 * phone number and login flags through ModelHelper, then returns to PreloadActivity. The top-bar
 * back button also ends the page by starting PreloadActivity and finishing, but it saves nothing.
 */
package sgt.o8app.ui.login.phone;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import app.util.ClickGuard;
import app.util.ScreenScale;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.ui.PreloadActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class PhoneLoginLobbyActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private List<LoginListParcelable> accountList = null;
    private LoginPhoneAdapter adapter = null;

    private void initViews() {
        accountList = new ArrayList<>();
        // The intent must carry extras with an "account_list" entry; the list read here is what
        // the adapter displays.
        accountList = getIntent().getExtras().getParcelableArrayList("account_list");
        recyclerView = findViewById(R.id.login_phone_lobby_rlist);
        adapter = new LoginPhoneAdapter(PhoneLoginLobbyActivity.this, accountList, ScreenScale.getScale());
        adapter.setListener(accountClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void initTopBar() {
        setTitleResId(R.string.phone_login_lobby_title);
        showToastDelayed("login_mobilesms_choose_acc_page", true);
        super.setBackClickListener(backClickListener);
        // The next button is hidden, so this page moves on only through a list tap or the back
        // button.
        setNextVisible(false);
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();

        initTopBar();
        initViews();
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the top-bar back id is handled; any other id does nothing.
            switch (view.getId()) {
                case R.id.topbar_btn_back: // 回Preload
                    Intent intent = new Intent(PhoneLoginLobbyActivity.this, PreloadActivity.class);
                    PhoneLoginLobbyActivity.this.startActivity(intent);
                    PhoneLoginLobbyActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    };

    LoginPhoneAdapter.OnLoginItemClickListener accountClickListener =
        new LoginPhoneAdapter.OnLoginItemClickListener() {
            @Override
            public void onItemClick(int position, LoginListParcelable data, LoginPhoneAdapter.LoginItemViewHolder holder) {
                // When ClickGuard.isFastClick() is true the tap returns without saving anything or
                // navigating.
                if (ClickGuard.isFastClick()) return;
                /* 儲存資訊_儲存SessionToken, 帳號, 登入方式 */
                ModelHelper.setString(GlobalModel.GameFields.SESSION_TOKEN, data.sessionToken);
                ModelHelper.setString(GlobalModel.MemberFields.ACCOUNT, data.phoneNumber);
                // Login style 6 and a cleared logged-out flag are written together with the token
                // and account, so the model holds this account's session before PreloadActivity
                // starts.
                ModelHelper.setInt(GlobalModel.UserKeys.LOGIN_STYLE, 6);
                ModelHelper.setBoolean(GlobalModel.GameFields.LOGGED_OUT, false);
                Intent intent = new Intent(PhoneLoginLobbyActivity.this, PreloadActivity.class);
                PhoneLoginLobbyActivity.this.startActivity(intent);
                PhoneLoginLobbyActivity.this.finish();
            }
        };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns false without calling super; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResumed() {
        super.onResumed();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone_login_lobby;
    }

    @Override
    protected String getPageTag() {
        // The page tag is the fully qualified class name.
        return this.getClass().getName();
    }
}
