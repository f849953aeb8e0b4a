package sgt.o8app.ui.login;

import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.base.BaseActivity;

import com.sgt.apk.R;

/**
 * Picks how a forgotten password is sent: by SMS (0) or by e-mail (1). Opened with the current
 * choice in "ReclaimWay"; answers the chosen label in "ReclaimWay" and its index in "ReclaimSelected".
 */
public class ReclaimPasswordActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_only_listview;
    }

    @Override
    protected String getPageTag() {
        return getClass().getName();
    }

    @Override
    protected void onAfterCreate() {
        setTitleResId(R.string.reclaimPassword_title);
        setBackClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        setNextVisible(false);
        final String[] ways = {getString(R.string.reclaimPassword_way_sms), getString(R.string.reclaimPassword_way_mail)};
        ListView listView = (ListView) findViewById(R.id.onlyList_lv_myList);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, ways));
        listView.setItemChecked(getIntent().getIntExtra("ReclaimWay", 0), true);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            result.putExtra("ReclaimWay", ways[position]);
            result.putExtra("ReclaimSelected", position);
            setResult(RESULT_OK, result);
            finish();
        });
    }
}
