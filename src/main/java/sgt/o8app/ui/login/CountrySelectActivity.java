/*
 * Shows a list of countries supplied by the caller and returns the chosen entry. On creation the
 * top bar is configured and the list view is bound to the item click listener. The "CountryList"
 * string array extra is then split into Country objects, which CountryListAdapter renders as name
 * and code rows. Tapping a row finishes with RESULT_OK and the raw entry under "Country"; the back
 * button finishes with RESULT_CANCELED.
 */
package sgt.o8app.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.base.BaseActivity;
import app.util.ScreenScale;

import com.sgt.apk.R;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.ui.common.ViewScaler;

public class CountrySelectActivity extends BaseActivity {
	private ListView listView = null;
	private CountryListAdapter adapter = null;
	/**
	 * Raw entries from the intent, kept alongside the parsed list so a tapped position maps back
	 * to the exact original string.
	 */
	private String[] countryNames = null;
	private List<Country> countries = null;


	@Override
	protected int getLayoutId() {
		return R.layout.activity_country_select;
	}

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.topbar_btn_back) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Intent intent = new Intent();
			// Returns the unsplit entry, so for "Japan:81" the caller receives "Japan:81", not
			// just the name; positions line up because countries is built in the same order as
			// countryNames.
			intent.putExtra("Country", countryNames[position]);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private void initListView() {
		listView = (ListView) findViewById(R.id.country_select_lv_countrylist);
		listView.setOnItemClickListener(itemClickListener);
	}

	private void setupTopBar() {
		setTitleResId(R.string.countryCode_title);
		setBackClickListener(backClickListener);
		setNextVisible(false);
	}

	// Each entry is "name:code"
	private void loadCountries() {
		Intent intent = getIntent();
		countryNames = intent.getStringArrayExtra("CountryList");
		countries = new ArrayList<Country>();
		// Only the first two pieces of each split are used. Each entry therefore needs a colon
		// followed by a non-empty code, since split drops trailing empty strings, and anything
		// after a second colon is discarded.
		for (int i = 0 ; i < countryNames.length ; i++) {
			String[] parts = countryNames[i].split(":");
			Country country = new Country();
			country.name = parts[0];
			country.code = parts[1];
			countries.add(country);
		}
		adapter = new CountryListAdapter(this, countries);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onAfterCreate() {
		setupTopBar();
		initListView();
		// Must follow initListView, because loadCountries attaches the adapter to listView.
		loadCountries();
	}

	@Override
	protected void onResumed() {
		showToastNow("country_code_page");
	}

	@Override
	protected String getPageTag() {
		return getClass().getName();
	}


	public class CountryListAdapter extends BaseAdapter {
		private List<Country> items;
		private LayoutInflater inflater;

		public CountryListAdapter(Context context, List<Country> items) {
			this.items = items;
			inflater = ((Activity) context).getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			CountryItemHolder holder;
			Country item = items.get(position);

			// A fresh row is inflated, its two text views are cached in a holder stored as the
			// view's tag, and the hierarchy is scaled once. A recycled row reuses that holder and
			// the scale it got when inflated, so only its text is rewritten.
			if (convertView == null) {
				view = inflater.inflate(R.layout.country_list_item, parent, false);
				TextView nameView = (TextView) view.findViewById(R.id.countryListItem_countryName);
				TextView codeView = (TextView) view.findViewById(R.id.countryListItem_countryCode);
				holder = new CountryItemHolder(nameView, codeView);
				view.setTag(holder);
				ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
			} else {
				view = convertView;
				holder = (CountryItemHolder) view.getTag();
			}

			holder.nameView.setText(item.name);
			holder.codeView.setText(item.code);
			return view;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as its id.
			return position;
		}
	}

	class CountryItemHolder {
		TextView nameView;
		TextView codeView;

		public CountryItemHolder(TextView name, TextView code) {
			nameView = name;
			codeView = code;
		}
	}
	static class Country {
		String name;
		String code;

		/**
		 * Only the enclosing activity creates these, which Java allows because an outer class can
		 * reach a nested class's private constructor.
		 */
		private Country() {}
	}
}
