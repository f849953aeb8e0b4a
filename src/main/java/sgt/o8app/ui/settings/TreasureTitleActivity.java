/*
 * Serves as a hub with three rows that each open another activity, plus a badge and an optional
 * jump straight to the gift record. One click listener handles the back button and the three rows
 * by view id. Each resume rereads TREASURE_STATUS to show or hide the badge, and if the launching
 * intent carried ISOPENGIFT as true, it opens GiftRecordActivity once.
 */
package sgt.o8app.ui.settings;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.base.BaseActivity;

import com.sgt.apk.R;

import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class TreasureTitleActivity extends BaseActivity {
    private RelativeLayout myTreasureButton = null;
    private RelativeLayout myVirtualButton = null;
    private RelativeLayout myGiftButton = null;
    private ImageView newBadge = null;
    private Boolean openGiftFlag = false;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // setUpTopBar registers this listener for back and initViews registers it for the
            // rows, so every branch keys on the clicked view's id.
            int id = view.getId();
            Intent intent;
            if (id == R.id.topbar_btn_back) {
                finish();
            } else if (id == R.id.treasureTitle_btn_myTreasure) {
                intent = new Intent(TreasureTitleActivity.this, MyTreasureActivity.class);
                startActivity(intent);
            } else if (id == R.id.treasureTitle_btn_myVirtual) {
                intent = new Intent(TreasureTitleActivity.this, MyVirtualActivity.class);
                startActivity(intent);
            } else if (id == R.id.treasureTitle_btn_myGift) {
                intent = new Intent(TreasureTitleActivity.this, GiftRecordActivity.class);
                startActivity(intent);
            }
        }
    };

    private void initViews() {
        myTreasureButton = (RelativeLayout) findViewById(R.id.treasureTitle_btn_myTreasure);
        myVirtualButton = (RelativeLayout) findViewById(R.id.treasureTitle_btn_myVirtual);
        newBadge = (ImageView) findViewById(R.id.treasureTitle_iv_treasureNew);
        myGiftButton = (RelativeLayout) findViewById(R.id.treasureTitle_btn_myGift);

        myTreasureButton.setOnClickListener(clickListener);
        myVirtualButton.setOnClickListener(clickListener);
        myGiftButton.setOnClickListener(clickListener);
    }

    private void setUpTopBar() {
        setTitleResId(R.string.settings_myTreasure);
        setBackClickListener(clickListener);
        setNextVisible(false);
    }

    @Override
    protected void onAfterCreate() {
        setUpTopBar();
        initViews();
    }

    @Override
    protected void onResumed() {
        int treasureStatus = ModelHelper.getInt(GlobalModel.MemberFields.TREASURE_STATUS);
        // Only a status of 2 shows the badge; any other value hides it.
        if (treasureStatus == 2) {
            newBadge.setVisibility(View.VISIBLE);
        } else {
            newBadge.setVisibility(View.GONE);
        }

        // Read on every resume, not only on creation, so the flag follows whatever intent the
        // activity holds at that moment.
        openGiftFlag = getIntent().getBooleanExtra("ISOPENGIFT", false);
        if (openGiftFlag) {
            //清掉intent,避免返回此頁時又跑這段code
            setIntent(new Intent());
            // The gift record opens on top of this screen, so backing out of it returns here.
            Intent intent = new Intent(TreasureTitleActivity.this, GiftRecordActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_treasure_title_list;
    }
}
