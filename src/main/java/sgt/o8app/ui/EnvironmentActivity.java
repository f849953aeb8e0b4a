/*
 * Settings screen for choosing a server environment from the GlobalModel.ENVIRONMENTS table. On
 * creation it reads the saved index, binds the views, then fills parallel name and domain lists
 * and shows the saved entry. Tapping the choose row or the domain opens a wheel picker whose
 * changes update the selection and labels immediately. Save stores the index and clears the stored
 * environment data, while Back leaves without storing anything. The views must exist before
 * populateEnvironments writes the selected entry into them.
 */
package sgt.o8app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseActivity;
import app.util.ClickGuard;
import app.util.ScreenScale;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.ui.common.WheelPickerDialog;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

public class EnvironmentActivity extends BaseActivity implements View.OnClickListener {

	private WheelPickerDialog wheelDialog = null;

	private LinearLayout chooseLayout;
	private TextView nameView;
	private TextView domainView;

	/**
	 * Both lists are filled from the same rows, so one index addresses both.
	 */
	private List<String> environmentNames = new ArrayList<String>();
	private List<String> environmentDomains = new ArrayList<String>();
	/**
	 * Starts from the stored ENVIRONMENT value; a stored index with no matching row leaves the
	 * labels unset.
	 */
	private int selectedIndex = 0;

	private DialogInterface.OnShowListener wheelShowListener = new DialogInterface.OnShowListener() {
		@Override
		public void onShow(DialogInterface dialog) {
			// The wheel is filled only once the dialog is showing, starting at the current
			// selection.
			wheelDialog.setLeftWheel(environmentNames, selectedIndex);
		}
	};

	private WheelPickerDialog.WheelListener wheelSelectListener = new WheelPickerDialog.WheelListener() {

		@Override
		public void onClose() {
			dismissWheelDialog();
		}

		@Override
		public void onButtonClicked(int button) {

		}

		@Override
		public void onWheelChanged(int wheelId, int index) {
			// The new selection shows on screen at once but is stored only when Save is pressed.
			selectedIndex = index;
			nameView.setText(environmentNames.get(selectedIndex));
			domainView.setText(environmentDomains.get(selectedIndex));
		}
	};

	@Override
	protected void onAfterCreate() {
		// Must be read before populateEnvironments, which compares each row index with it.
		selectedIndex = ModelHelper.getInt(GlobalModel.GameFields.ENVIRONMENT);

		setupTopBar();
		initViews();
		populateEnvironments();
	}

	@Override
	protected String getPageTag() {
		return getClass().getName();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_environment;
	}

	private void initViews() {
		chooseLayout = findViewById(R.id.environment_ll_choose);
		chooseLayout.setOnClickListener(this);
		nameView = findViewById(R.id.environment_tv_name);
		domainView = findViewById(R.id.environment_tv_domain);
		domainView.setOnClickListener(this);
	}

	private void dismissWheelDialog() {
		if (wheelDialog != null) {
			wheelDialog.dismiss();
			// Clearing the reference lets showWheelDialog create a fresh dialog the next time.
			wheelDialog = null;
		}
	}

	private void populateEnvironments() {
		for (int i = 0; i < GlobalModel.ENVIRONMENTS.length; i++) {
			// Each row holds the display name at position 0 and the domain at position 1.
			String[] environment = GlobalModel.ENVIRONMENTS[i];
			environmentNames.add(environment[0]);
			environmentDomains.add(environment[1]);

			// check last selected
			if (selectedIndex == i) {
				nameView.setText(environment[0]);
				domainView.setText(environment[1]);
			}

		}
	}

	private void setupTopBar() {
		setTitleResId(R.string.environment_title);
		setBackClickListener(this);
		setNextTextResId(R.string.topbar_btn_save);
		setNextClickListener(this);
	}

	private void showWheelDialog() {
		// A new dialog is created each time the picker opens.
		wheelDialog = WheelPickerDialog.newInstance(this, ScreenScale.getScale(), true, 4,
				wheelShowListener);
		wheelDialog.setListener(wheelSelectListener);
		wheelDialog.show(getSupportFragmentManager(), "WheelDialog");
	}

	// ===========================================
	// Click Listener
	// ===========================================

	@Override
	public void onClick(View v) {
		// ClickGuard drops rapid repeat taps before any action is taken.
		if (ClickGuard.isFastClick())
			return;

		int id = v.getId();
		if (id == R.id.topbar_btn_back) {
			finish();
		} else if (id == R.id.topbar_btn_next) {
			// Saving stores the chosen index and blanks the stored environment data string in the
			// same step.
			ModelHelper.setInt(GlobalModel.GameFields.ENVIRONMENT,
					selectedIndex);
			ModelHelper.setString(GlobalModel.UserKeys.ENVIRONMENT_DATA, "");
			finish();
		} else if (id == R.id.environment_ll_choose || id == R.id.environment_tv_domain) {
			showWheelDialog();
		}
	}
}
