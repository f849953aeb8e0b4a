/*
 * Lets the user pick a district from a two-level zone list fetched from the server and type the
 * rest of the address. It returns the combined text to the caller as the "address" extra with
 * RESULT_OK. onAfterCreate binds the views and sends the zone request. ZoneListManager groups the
 * result, which is then flattened into parallel name lists for the picker, and the user's saved
 * area code is looked up to preselect a zone. restoreSelection and the wheel listener both write
 * selectedZoneIndex and selectedSubIndex, which index into zoneGroups and set the picker's
 * starting positions.
 */
package sgt.o8app.ui.member;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import api.ZoneListParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.WheelPickerDialog;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.GetZoneListRequest;

/**
 * 補填地址
 */

public class MemberFillInAddressActivity extends MainActivityBase {
    private TextView titleView = null;
    private WheelPickerDialog wheelDialog = null;

    /**
     * Group position in zoneGroups and zone position inside that group; written by
     * restoreSelection and the wheel listener, and passed to the picker as its starting positions.
     */
    private int selectedZoneIndex = 0;
    private int selectedSubIndex = 0;
    /**
     * After the zone list arrives this points at ZoneListManager's read-only group view. zoneNames
     * holds one name per group and zoneSubNames[i][j] holds the zone name of zoneGroups[i][j], so
     * all three share indexes.
     */
    private List<List<ZoneListParser.ZoneInfo>> zoneGroups = new ArrayList<>();
    private List<String> zoneNames = new ArrayList<>();
    private List<List<String>> zoneSubNames = new ArrayList<>();


    private RelativeLayout districtButton;
    private TextView zoneText;
    private EditText zoneIdInput;
    private EditText fillInInput;
    private ImageButton commitButton = null;
    private ImageView closeButton = null;

    private GetZoneListRequest.ZoneListListener zoneListCallback = new GetZoneListRequest.ZoneListListener() {
        @Override
        public void onError(String errorMessage) {
            Logger.error("receive zone list response Error:\n" + errorMessage);
            String content = errorMessage;
            // Exceptions from java.net are replaced with the localized no-network text; any other
            // message is shown as received. The null type below gives the single-button dialog.
            if (errorMessage.startsWith("java.net.")) {
                content = getString(R.string.network_unavailiable);
            }
            dismissProgress();
            showErrorDialog(content, null);
        }

        @Override
        public void onResult(List<ZoneListParser.ZoneInfo> zoneList) {

            dismissProgress();
            // init builds the groups only on its first call in the process; later activity
            // instances reuse the groups built then.
            ZoneListManager.init(zoneList);
            zoneGroups = ZoneListManager.getZoneGroups();
            for (List<ZoneListParser.ZoneInfo> group : zoneGroups) {
                // The group's display name comes from its first zone, so every group is expected
                // to hold at least one entry.
                ZoneListParser.ZoneInfo headZone = group.get(0);
                zoneNames.add(headZone.groupName);
                List<String> subNames = new ArrayList<>();
                for (ZoneListParser.ZoneInfo subZone : group) {
                    subNames.add(subZone.zoneName);
                }
                zoneSubNames.add(subNames);
            }

            // Restore the saved area selection.
            restoreSelection();
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.member_address_btn_commit:
                    // Remove all white spaces from the zone text content (eg, 尖沙咀 區 --> 尖沙咀區).
                    String address = String.valueOf(zoneText.getText()).replaceAll("\\s", "")
                            + String.valueOf(fillInInput.getText()).trim();

                    // The fill-in part is trimmed before it is appended, so leading or trailing
                    // spaces typed by the user do not reach the result.
                    Intent intent = new Intent();
                    intent.putExtra("address", address);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case R.id.member_address_btn_district:
                    // Drops the blue frame that the touch listener sets before the picker opens.
                    fillInInput.setBackgroundResource(R.drawable.system_frame_input);
                    showWheelDialog();
                    break;
                case R.id.member_address_psd_iv_close:
                    finish();
                    break;
                default:
                    break;


            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Commit is enabled only while both the zone id and the fill-in text are non-empty.
            // This watcher is attached to both fields, so the check runs on edits of either.
            if (zoneIdInput.getText().toString().length() > 0
                    && fillInInput.getText().toString().length() > 0)
                commitButton.setEnabled(true);
            else
                commitButton.setEnabled(false);
        }
    };


    @Override
    protected int getLayoutId() {
        return R.layout.activity_member_fill_in_address;
    }

    private void dismissWheelDialog() {
        if (wheelDialog != null) {
            wheelDialog.dismiss();
            wheelDialog = null;
        }
    }

    private void bindViews() {
        titleView = findViewById(R.id.member_address_tv_title);
        titleView.setText(this.getResources().getString(R.string.myData_address));
        zoneIdInput = findViewById(R.id.member_address_et_zoneId);
        zoneIdInput.addTextChangedListener(textWatcher);
        districtButton = findViewById(R.id.member_address_btn_district);
        zoneText = findViewById(R.id.member_address_tv_zone);
        fillInInput = findViewById(R.id.member_address_et_fill_in);
        fillInInput.addTextChangedListener(textWatcher);
        commitButton = findViewById(R.id.member_address_btn_commit);
        closeButton = findViewById(R.id.member_address_psd_iv_close);

        districtButton.setOnClickListener(clickListener);
        commitButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        fillInInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                fillInInput.setBackgroundResource(R.drawable.system_frame_input_blue);
                // Returning false lets the EditText still handle the touch itself, so it keeps
                // getting focus and cursor placement after the frame turns blue.
                return false;
            }
        });

        // Starts disabled; the text watcher enables it once both fields have text, and
        // restoreSelection filling the zone id alone is not enough.
        commitButton.setEnabled(false);
    }

    private void restoreSelection() {
        String zoneAreaCode = ModelHelper.getString(GlobalModel.UserInfoKeys.ZONE_AREA_CODE);
        ModelHelper.getString(GlobalModel.UserInfoKeys.ZONE_CODE);
        // findZoneByCode returns the first remaining zone when the code is null or unknown, so a
        // user without a saved code starts on that zone.
        ZoneListParser.ZoneInfo zone = ZoneListManager.findZoneByCode(zoneAreaCode);
        if (zone != null) {
            // Group ids start at 1 and the grouping opens one row per id, so groupId 3 maps to
            // zoneGroups index 2. The loop then finds the zone's position by areaCode; with no
            // match, selectedSubIndex keeps its previous value.
            selectedZoneIndex = zone.groupId - 1;
            int subIndex = 0;
            for (ZoneListParser.ZoneInfo subZone : zoneGroups.get(selectedZoneIndex)) {
                if (subZone.areaCode.equals(zone.areaCode)) {
                    selectedSubIndex = subIndex;
                    break;
                }
                subIndex++;
            }
            // Setting the zone id fires the text watcher, which re-checks whether commit can be
            // enabled.
            zoneIdInput.setText(zone.zoneId);
            zoneText.setText(zone.groupName + " " + zone.zoneName);
        }
    }

    private void showWheelDialog() {
        // A null dialog means none is open, because onClose clears the field, so a new one is
        // created and wheelShowListener fills it once it is on screen. Otherwise the open dialog
        // is given the current data and positions again.
        if (wheelDialog == null) {

            wheelDialog = WheelPickerDialog.newInstance(
                    this, ScreenScale.getScale(), false, 1, wheelShowListener);
            wheelDialog.setListener(wheelSelectListener);


            wheelDialog.show(getSupportFragmentManager(), "WheelDialog");
        } else {
            // Show the data catched earlier.
            wheelDialog.setCascadeData(zoneSubNames, zoneNames,
                    selectedZoneIndex, selectedSubIndex);
        }
    }

    /**
     * Only wheel codes 0 and 2 change the selection; any other code just re-applies the current
     * one to the text fields.
     */
    private WheelPickerDialog.WheelListener wheelSelectListener
            = new WheelPickerDialog.WheelListener() {
        @Override
        public void onWheelChanged(int wheelCode, int position) {
            // Wheel 0 picks the group, wheel 2 the zone inside it.
            switch (wheelCode) {
                case 0:
                    selectedZoneIndex = position;
                    break;
                case 2:
                    selectedSubIndex = position;
                    break;
            }

            // After a group change, the old zone position can be past the new group's end. For
            // example, position 4 in a five-zone group, then a switch to a three-zone group: 4 < 3
            // fails, so the text stays as it was until wheel 2 moves.
            if (selectedSubIndex < zoneGroups.get(selectedZoneIndex).size()) {
                ZoneListParser.ZoneInfo zone = zoneGroups.get(selectedZoneIndex).get(selectedSubIndex);
                if (zone != null) {
                    zoneText.setText(zone.groupName + " " + zone.zoneName);
                    zoneIdInput.setText(zone.zoneId);
                }
            }
        }

        @Override
        public void onClose() {
            // Clearing the reference lets the next district click build a fresh dialog.
            dismissWheelDialog();
        }

        @Override
        public void onButtonClicked(int buttonID) {

        }
    };

    private DialogInterface.OnShowListener wheelShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            // The wheel data is set once the dialog is shown.
            wheelDialog.setCascadeData(zoneSubNames, zoneNames,
                    selectedZoneIndex, selectedSubIndex);
        }
    };

    /**
     * Used only by the ADDRESS-type dialog. Confirm returns the address the same way commit does,
     * except that the fill-in text is not trimmed here.
     */
    private CommonDialog.NoOpButtonListener dialogCallback = new CommonDialog.NoOpButtonListener() {
        @Override
        public void onRightClick() {
            dismissDialog();
            String address = String.valueOf(zoneText.getText()).replaceAll("\\s", "")
                    + String.valueOf(fillInInput.getText());
            Intent intent = new Intent();
            intent.putExtra("address", address);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onLeftClick() {
            dismissDialog();
        }
    };

    private enum DialogType {
        ADDRESS
    }

    protected void showErrorDialog(String message, DialogType type) {
        // Skips the dialog when the activity is already finishing, so nothing is opened on a
        // closing screen.
        if (isFinishing()) {
            return;
        }


        // ADDRESS gives a confirm/cancel dialog wired to dialogCallback; any other type, including
        // null, gives one confirm button with no listener.
        if (type == DialogType.ADDRESS) {
            CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
            dialog.setTitleHtml(message);
            dialog.setButtonMode(CommonDialog.ButtonMode.OK_AND_CANCEL);
            dialog.setRightButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
            dialog.setLeftButtonIcon(R.drawable.common_dialog_text_cancel, R.drawable.common_btn_purple);
            dialog.setListener(dialogCallback);
            dialog.show();
        } else {
            CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);
            dialog.setTitleHtml(message);
            dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
            dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);
            dialog.show();
        }
    }

    @Override
    protected void onAfterCreate() {
        bindViews();
        // The progress indicator stays up until zoneListCallback dismisses it, on either a result
        // or an error.
        showProgress(getString(R.string.progress_message_loading));
        new GetZoneListRequest(zoneListCallback).send();
    }


    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    /**
     * Process-wide cache of the zone list and its grouping, held in static fields and filled once
     * by init.
     */
    private static class ZoneListManager {
        private static ZoneListManager instance;

        private static List<ZoneListParser.ZoneInfo> zoneList = new ArrayList<>();
        private static List<List<ZoneListParser.ZoneInfo>> zoneGroups = new ArrayList<>();

        /**
         * Keeps the caller's list itself and removes its first entry, so the list passed in is
         * changed. Entries must be ordered by groupId with ids running 1, 2, 3, because the
         * counter steps by one per change. For example, ids 1,1,2,2,2,3 give groups of sizes 2, 3
         * and 1.
         */
        private ZoneListManager(List<ZoneListParser.ZoneInfo> zoneList) {
            ZoneListManager.zoneList = zoneList;
            ZoneListManager.zoneList.remove(0);
            int groupId = 1;
            List<ZoneListParser.ZoneInfo> rowZoneList = new ArrayList<>();
            final List<ZoneListParser.ZoneInfo> zoneListFinal = ZoneListManager.zoneList;
            for (ZoneListParser.ZoneInfo zone : zoneListFinal) {
                if (groupId != zone.groupId) {
                    ZoneListManager.zoneGroups.add(rowZoneList);
                    rowZoneList = new ArrayList<>();
                    groupId += 1;
                }
                rowZoneList.add(zone);
            }
            // Adds the last group, which the loop never closes because no later id change follows
            // it.
            if (!rowZoneList.isEmpty()) {
                ZoneListManager.zoneGroups.add(rowZoneList);
            }
        }

        public static void init(List<ZoneListParser.ZoneInfo> zoneList) {
            if (instance == null) {
                instance = new ZoneListManager(zoneList);
            } else {
                Logger.warn("ZoneListManager has already been created.");
            }
        }

        /**
         * Linear search on areaCode. With no match, including a null code, it returns the first
         * remaining entry rather than null.
         */
        public static ZoneListParser.ZoneInfo findZoneByCode(String code) {
            for (ZoneListParser.ZoneInfo zone : zoneList) {
                if (zone.areaCode.equals(code)) {
                    return zone;
                }
            }
            return ZoneListManager.zoneList.get(0);
        }

        public static List<List<ZoneListParser.ZoneInfo>> getZoneGroups() {
            // Callers get a read-only view, so the activity cannot alter the shared groups.
            return Collections.unmodifiableList(zoneGroups);
        }
    }
}
