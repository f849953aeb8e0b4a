/*
 * Lets the user pick a zone from a two-level wheel (group, then zone) and type the rest of an
 * address. Depending on the "Source" extra, it then either returns the zone id and full address to
 * the caller or saves them to the member profile. onAfterCreate reads the source, wires the inputs
 * and requests the zone list. When the list arrives, a static ZoneListManager splits it into
 * groups, the name lists for the wheel are built, and the fields are prefilled from stored member
 * data. selectedGroupIndex and selectedZoneIndex are shared by the wheel, the prefill and both
 * save paths. onCleanup resets the static manager so the next screen builds it again.
 */
package sgt.o8app.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;

import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import api.ZoneListParser.ZoneInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sgt.o8app.ui.common.CommonDialog;
import sgt.o8app.ui.common.WheelPickerDialog;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.EditMemberDetailDataRequest;
import sgt.utils.website.request.GetZoneListRequest;

public class AddressActivity extends BaseActivity
{
	private EditText zoneIdInput;
	private RelativeLayout zoneIdButton;
	private TextView zoneIdText;
	private EditText addressInput;

	private WheelPickerDialog zoneWheelDialog = null;

	/**
	 * 0 saves through a profile edit request and 1 hands the zone id and address back to the
	 * caller; with any other value, Save only computes and logs the zone id.
	 */
	private int source;

	/**
	 * Index into zoneGroups and into the zone row of that group; both start at the first entry and
	 * are changed by the wheel and by fillFromSettings.
	 */
	private int selectedGroupIndex = 0;
	private int selectedZoneIndex = 0;

	/**
	 * groupNames and zoneNamesByGroup are name lists built from zoneGroups in the same order, so
	 * one index means the same group in all three.
	 */
	private List<List<ZoneInfo>> zoneGroups = new ArrayList<List<ZoneInfo>>();
	private List<String> groupNames = new ArrayList<String>();
	private List<List<String>> zoneNamesByGroup = new ArrayList<List<String>>();
	
	private View.OnClickListener topbarClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id)
            {
                case R.id.topbar_btn_back:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case R.id.topbar_btn_next:
                    // The label has the form "group zone". Its first two space-separated parts are
                    // joined, then full-width spaces are dropped by splitting on U+3000 and
                    // concatenating. Example: "CityA DistrictB" becomes "CityADistrictB", which is
                    // prefixed to the typed address.
                    String[] item_tem = zoneIdText.getText().toString().split(" ");
                    String[] items;
                    String validZoneText = "";
                    items = (item_tem[0]+item_tem[1]).split("　");//去除全型空白
                    int len = items.length;
                    for (int i = 0 ; i < len ; i++)
                    {
                        validZoneText += items[i];
                    }
                    String address = validZoneText + addressInput.getText().toString();
                    // The zone id comes from the selected indexes, not from the text fields, so it
                    // follows whatever the wheel or the prefill chose last.
                    ZoneInfo zoneInfo = zoneGroups.get(selectedGroupIndex).get(selectedZoneIndex);
                    String zoneId = zoneInfo.zoneId;
                    Logger.debug(zoneId);
                    switch (source) {
                        case 1:
                            Intent intent = new Intent();
                            intent.putExtra("OutZoneId", zoneId);
                            intent.putExtra("OutAddress", address);
                            setResult(RESULT_OK, intent);
                            finish();
                            break;
                        case 0:
                            showProgress(getString(R.string.progress_message_processing));

                            EditMemberDetailDataRequest request = new EditMemberDetailDataRequest(profileChangeCallback);
                            // Only the last two arguments carry this screen's data; the others are
                            // passed as empty strings and -999.
                            request.setParameter("", "", "", -999, "", "", "", "", address, zoneId);
                            request.send();
                            break;
                    }
                    break;
                case R.id.addressInput_btn_zoneId:
                    showZoneWheel();
                    break;
            }
		}
	};
	
	private TextWatcher addressTextWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Save is enabled only while both the zone code and the address are non-empty; the
			// watcher is attached to both fields, so editing either one re-checks.
			if (zoneIdInput.getText().toString().length() > 0 && addressInput.getText().toString().length() > 0)
			{
				setNextEnabled(true);
			}
			else
			{
				setNextEnabled(false);
			}
		}
	};

	private DialogInterface.OnShowListener wheelShowListener = new DialogInterface.OnShowListener()
	{
		@Override
		public void onShow(DialogInterface dialog)
		{
			// Cascade data is pushed when the dialog first appears, starting at the current
			// selection; later openings update the existing dialog in showZoneWheel instead.
			zoneWheelDialog.setCascadeData(zoneNamesByGroup, groupNames, selectedGroupIndex, selectedZoneIndex);
		}
	};

	private WheelPickerDialog.WheelListener wheelListener = new WheelPickerDialog.WheelListener()
	{
		@Override
		public void onWheelChanged(int index, int item)
		{
			// Wheel index 0 is the group column and index 2 is the zone column; events from any
			// other index change no selection but still refresh the labels.
			switch (index)
			{
				case 0:
					selectedGroupIndex = item;
					break;
				case 2:
					selectedZoneIndex = item;
					break;
			}

			// After a group change, the old zone index may be past the end of the new group; the
			// labels then stay as they are until a zone in range is picked.
			if(selectedZoneIndex < zoneGroups.get(selectedGroupIndex).size()) {
				ZoneInfo zone = zoneGroups.get(selectedGroupIndex).get(selectedZoneIndex);
				if (zone != null) {
					zoneIdText.setText(zone.groupName + " " + zone.zoneName);
					zoneIdInput.setText(zone.zoneCode);
				}
			}
		}

		@Override
		public void onButtonClicked(int buttonId)
		{
		}

		@Override
		public void onClose()
		{
			dismissZoneWheel();
		}
	};
	/**********************************************************************************************/
	/** API ***************************************************************************************/
	/**********************************************************************************************/
	private EditMemberDetailDataRequest.EditMemberDetailDataCallback profileChangeCallback = new EditMemberDetailDataRequest.EditMemberDetailDataCallback()
	{
		@Override
		public void onError(String errMsg)
		{
			Logger.error("receive change profile response Error:\n" + errMsg);

			// Network exceptions arrive as text starting with their package name and are replaced
			// by a readable "unavailable" message; other errors are shown as given.
			if (errMsg.startsWith("java.net."))
			{
				errMsg = getString(R.string.network_unavailiable);
			}

			dismissProgress();
			showDialog(errMsg, null);
		}

		@Override
		public void onSuccess(int errCode, String message)
		{
			dismissProgress();

			if (errCode == 0)
			{
				Toast.makeText(AddressActivity.this, getString(R.string.settings_ok), Toast.LENGTH_SHORT).show();

				// Only the typed part of the address is stored locally, while the request sent the
				// joined zone label plus that text; fillFromSettings strips the label again, so
				// either form prefills the same way.
				ModelHelper.setString(GlobalModel.MemberFields.ADDRESS, addressInput.getText().toString());
				ZoneInfo zone = zoneGroups.get(selectedGroupIndex).get(selectedZoneIndex);
				ModelHelper.setString(GlobalModel.MemberFields.ZONE_ID, zone.zoneId);
				
				Intent intent = new Intent();

				setResult(RESULT_OK, intent);
				finish();
			}
			else
			{
				showDialog(message, null);
			}
		}
	};

	private GetZoneListRequest.ZoneListListener zoneListCallback = new GetZoneListRequest.ZoneListListener()
	{
		@Override
		public void onError(String errMsg)
		{
			Logger.error("receive zone list response Error:\n" + errMsg);

			if (errMsg.startsWith("java.net."))
			{
				errMsg = getString(R.string.network_unavailiable);
			}

			dismissProgress();
			showDialog(errMsg, null);
		}

		@Override
		public void onResult(List<ZoneInfo> list)
		{
			dismissProgress();

			// create groups the list only on its first call after a reset; a later call keeps the
			// old groups and only logs a warning.
			ZoneListManager.create(list);
			zoneGroups = ZoneListManager.getZoneGroups();

			// Each group's display name is taken from its first zone, and its zone names are
			// collected in list order.
			for (List<ZoneInfo> group : zoneGroups)
			{
				ZoneInfo zone = group.get(0);
				groupNames.add(zone.groupName);

				List<String> zones = new ArrayList<String>();
				for (ZoneInfo item : group)
				{
					zones.add(item.zoneName);
				}
				zoneNamesByGroup.add(zones);
			}

			// Prefill has to wait until the list has arrived, because it looks up the stored zone
			// in the manager.
			fillFromSettings();
		}
	};
	/**********************************************************************************************/
	/** Method ************************************************************************************/
	/**********************************************************************************************/
	private void initTopBar()
	{
		// Binds the zone and address fields; tapping the zone row reaches showZoneWheel through
		// the shared top-bar listener.
		zoneIdInput = (EditText) findViewById(R.id.addressInput_et_zoneId);
		zoneIdButton = (RelativeLayout) findViewById(R.id.addressInput_btn_zoneId);
		zoneIdText = (TextView) findViewById(R.id.addressInput_tv_zoneId);
		addressInput = (EditText) findViewById(R.id.addressInput_et_address);
		zoneIdInput.addTextChangedListener(addressTextWatcher);
		addressInput.addTextChangedListener(addressTextWatcher);
		zoneIdButton.setOnClickListener(topbarClickListener);
	}

	private void dismissZoneWheel()
	{
		if (zoneWheelDialog != null)
		{
			zoneWheelDialog.dismiss();
			// Cleared so that the next showZoneWheel creates a new dialog instead of updating one
			// that is already dismissed.
			zoneWheelDialog = null;
		}
	}
	
	private void setupTopBar()
	{
		setTitleText("");
		setBackClickListener(topbarClickListener);
		setNextTextResId(R.string.topbar_btn_save);
		setNextClickListener(topbarClickListener);
		// Save starts disabled and is enabled by the text watcher once both fields hold text.
		setNextEnabled(false);
	}

	private void fillFromSettings()
	{
		String zoneId = "";
		String address = "";
		// Both sources read the same stored zone id and address; they differ only in the title and
		// the button text.
		switch (source)
		{
			case 0:
				setTitleResId(R.string.invoice_paper);
				setNextTextResId(R.string.topbar_btn_save);
				zoneId = ModelHelper.getString(GlobalModel.MemberFields.ZONE_ID);
				address = ModelHelper.getString(GlobalModel.MemberFields.ADDRESS);
				break;
			case 1:
				setTitleResId(R.string.myData_address);
				setNextTextResId(R.string.topbar_btn_submit);
				zoneId = ModelHelper.getString(GlobalModel.MemberFields.ZONE_ID);
				address = ModelHelper.getString(GlobalModel.MemberFields.ADDRESS);
				break;
		}

		// findZone falls back to the first zone when the id is unknown or empty, so with no saved
		// data the first zone is preselected.
		ZoneInfo zone = ZoneListManager.findZone(zoneId);
		if (zone != null)
		{
			// Groups are numbered from 1 by ZoneListManager, so group 3 maps to index 2.
			selectedGroupIndex = zone.groupId - 1;

			int index = 0;
			for (ZoneInfo item : zoneGroups.get(selectedGroupIndex))
			{
				// If no row matches, selectedZoneIndex keeps its previous value.
				if (item.zoneId == zone.zoneId)
				{
					selectedZoneIndex = index;
					break;
				}
				++index;
			}

			zoneIdInput.setText(zone.zoneCode);
			zoneIdText.setText(zone.groupName + " " + zone.zoneName);
			String addr = zone.groupName + zone.zoneName;
			// A stored address may begin with the zone label, so that label is rebuilt without
			// whitespace or full-width spaces and removed. Example: "CityADistrictB5 Main St"
			// becomes "5 Main St".
			addr = addr.replaceAll("[\\s\\u3000]","");
			addressInput.setText(address.replace(addr,""));
		}
		// Puts the cursor after the prefilled text.
		addressInput.setSelection(addressInput.getText().toString().length());
	}

	private void showZoneWheel()
	{
		if (zoneWheelDialog == null)
		{
			// Only one dialog exists at a time; its data is loaded by the show listener rather
			// than here.
			zoneWheelDialog = WheelPickerDialog.newInstance(this, ScreenScale.getScale(), false, 1, wheelShowListener);
			zoneWheelDialog.setListener(wheelListener);
			zoneWheelDialog.show(getSupportFragmentManager(), "WheelDialog");
		}
		else
		{
			zoneWheelDialog.setCascadeData(zoneNamesByGroup, groupNames, selectedGroupIndex, selectedZoneIndex);
		}		
	}
	
	/**********************************************************************************************/
	/** heritage **********************************************************************************/
	/**********************************************************************************************/

	@Override
	protected void onAfterCreate()
	{
		Intent intent = getIntent();
		// Falls back to 0, the profile-saving mode, when the caller passes no Source.
		source = intent.getIntExtra("Source", 0);

		this.setupTopBar();
		this.initTopBar();

        // The progress indicator stays until the zone list callback dismisses it on success or on
        // error.
        showProgress(getString(R.string.progress_message_loading));
        GetZoneListRequest request = new GetZoneListRequest(zoneListCallback);
        request.send();
	}
	
	@Override
	protected void onCleanup()
	{
		// Clears the static zone data and instance, so the next AddressActivity rebuilds them from
		// a fresh request.
		ZoneListManager.reset();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_address_input;
	}

	@Override
	protected String getPageTag() {
		return getClass().getName();
	}

	protected void showDialog(String message, String btnText)
	{
		// Skipped while finishing, so a late callback does not open a dialog over a closing
		// screen.
		if (isFinishing())
			return;

		CommonDialog dialog = showCommonDialog(this, CommonDialog.Style.SINGLE);

		dialog.setTitleHtml(message);

		dialog.setButtonMode(CommonDialog.ButtonMode.SINGLE);
		dialog.setSingleButtonIcon(R.drawable.common_dialog_text_comfirm, R.drawable.common_btn_yell);

		dialog.show();
	}
	/**********************************************************************************************/
	/** Inner Class *******************************************************************************/
	/**********************************************************************************************/
	private static class ZoneListManager
	{
		/**
		 * Static, so this state outlives a single screen until reset is called.
		 */
		private static List<ZoneInfo> zones = new ArrayList<>();
		private static List<List<ZoneInfo>> zoneGroups = new ArrayList<List<ZoneInfo>>();

		/**
		 * Keeps the caller's list itself and removes its first entry before grouping. A new group
		 * starts whenever a zone's groupId differs from the running counter, and the counter then
		 * rises by one, so grouping follows list order. Example: groupIds 1,1,2,2,2,3 give groups
		 * of sizes 2, 3 and 1.
		 */
		private ZoneListManager(List<ZoneInfo> zoneList)
		{
			zones = zoneList;
			zones.remove(0);
			List<ZoneInfo> group = new ArrayList<ZoneInfo>();

			int groupId = 1;
			for (ZoneInfo zone : zones)
			{
				if (groupId != zone.groupId)
				{
					zoneGroups.add(group);
					group = new ArrayList<ZoneInfo>();
					++groupId;
				}

				group.add(zone);
			}
			zoneGroups.add(group);
		}

		private static ZoneListManager instance = null;

		public static void create(List<ZoneInfo> zoneList)
		{
			if (instance == null)
			{
				instance = new ZoneListManager(zoneList);
			}
			else
			{
				Logger.warn("ZoneListManager has already been created.");
			}
		}

		public static ZoneInfo findZone(String zoneId)
		{
			for (ZoneInfo zone : zones)
			{
				if (zone.zoneId.equals(zoneId)) return zone;
			}

			// Falls back to the first remaining zone when no id matches.
			return zones.get(0);
		}

		public static void reset()
		{
			// zones is the same list object that was passed to create, so clearing it also empties
			// the caller's list.
			zones.clear();
			zoneGroups.clear();
			instance = null;
		}

		public static List<List<ZoneInfo>> getZoneGroups()
		{
			// A read-only view over the live static list, so a later reset also empties what
			// holders of this view see.
			return Collections.unmodifiableList(zoneGroups);
		}
	}
}
