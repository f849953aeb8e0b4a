/*
 * Lets the user pick a game from a list and sends the choice back to the calling activity as an
 * Intent result. The Source extra decides where the names come from: an electronic-name request
 * for sources 2, 3 and 4, a lottery-list request for source 5, or the locally held game list for
 * any other value, filtered by GameAreaType when that is not 0. A tap returns the name, plus the
 * game id for sources 2 to 5, with RESULT_OK, while the back button returns RESULT_CANCELED. names
 * is kept index-aligned with electronicGames or lotteryGames, so one list position finds both the
 * name and the id.
 */
package sgt.o8app.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.util.Logger;
import app.util.ScreenScale;

import com.sgt.apk.R;

import parsers.GameItemData;
import data.GameNameData;
import protocol.GameNameListResult;

import java.util.ArrayList;
import java.util.List;

import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.main.GameNameListManager;
import sgt.o8app.ui.common.ViewScaler;
import sgt.utils.website.request.ElectronicGameListRequestV2;
import sgt.utils.website.request.ElectronicNameRequest;

public class GameNameActivity extends BaseActivity {

    private ListView listView;

    /**
     * Display names in list order. loadList rebuilds it, and for remote sources it is filled only
     * when a response arrives.
     */
    private ArrayList<String> names;
    /**
     * Entries for sources 2 to 4, with an all-games entry of id 0 at index 0, index-aligned with
     * names.
     */
    private List<GameNameData.GameNameItem> electronicGames = new ArrayList<GameNameData.GameNameItem>();
    /**
     * Entries for source 5, index-aligned with names.
     */
    private List<GameNameListResult.GameNameEntry> lotteryGames = new ArrayList<GameNameListResult.GameNameEntry>();
    /**
     * Read from the Source extra; it selects both the request made in loadList and the id returned
     * on a tap.
     */
    private int source;
    private int gameAreaType;

    private class ViewHolder{
        private TextView titleView;
        private View divider;

        public ViewHolder(TextView titleView, View divider){
            this.titleView = titleView;
            this.divider = divider;
        }
    }

    /**
     * Shows one option row per name and picks the rounded top, middle or bottom background from
     * the row's position.
     */
    private class OptionAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<String> names;

        public OptionAdapter(Context context, ArrayList<String> names){
            inflater = LayoutInflater.from(context);
            this.names = names;
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int position) {
            return names.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.common_list_option, parent, false);
                holder = new ViewHolder(
                        (TextView) convertView.findViewById(R.id.optionItem_tv_title),
                        convertView.findViewById(R.id.line)
                );
                convertView.setTag(holder);

                // Scaling runs only on inflation; recycled rows are already scaled.
                ViewScaler.scaleViewHierarchy(convertView, ScreenScale.getScale());
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleView.setText(names.get(position));
            holder.titleView.setTextColor(getResources().getColor(R.color.c2_black_01));

            // Example with three names: position 0 gets the top background, 1 the center and 2 the
            // bottom, with its divider hidden. A list of one name gets the single-item background
            // and no divider.
            if(names.size() == 1){
                convertView.setBackgroundResource(R.drawable.common_selector_lv_single_item);
            }else if(position == 0){
                convertView.setBackgroundResource(R.drawable.common_selector_lv_top);
            }else if(position == names.size() - 1){
                convertView.setBackgroundResource(R.drawable.common_selector_lv_bottom);
            }else{
                convertView.setBackgroundResource(R.drawable.common_selector_lv_center);
            }
            holder.divider.setVisibility(position == names.size() - 1 ? View.GONE : View.VISIBLE);

            return convertView;
        }
    }

    // topBar
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.topbar_btn_back){
                // The explicit RESULT_CANCELED tells the caller that no game was picked.
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    };
    private void initTitleBar(){

        setTitleResId(R.string.gameRecord_gameName);
        setBackClickListener(backClickListener);
        setNextVisible(false);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Intent result = new Intent();
            // List positions count the spacer header, so the header count is subtracted to get the
            // index into names and the id lists. The footer is not selectable, so it never reaches
            // this listener.
            result.putExtra("GameName", names.get(position - listView.getHeaderViewsCount()));

            // Only sources that have an id list return a GameId; for the local list the caller
            // gets just the name.
            if (source == 2 || source == 3 || source == 4) {
                result.putExtra("GameId", electronicGames.get(position - listView.getHeaderViewsCount()).id);
            } else if (source == 5) {
                result.putExtra("GameId", lotteryGames.get(position - listView.getHeaderViewsCount()).gameId);
            }

            setResult(RESULT_OK, result);
            finish();
        }
    };
    private void initViews(){

        // init header footer
        listView = (ListView) findViewById(R.id.onlyList_lv_myList);
        // A thin spacer serves as the non-selectable header, and a second one as the footer.
        View header = new View(this);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.common_margin_thin)));
        ViewScaler.scaleViewHierarchy(header, ScreenScale.getScale());
        View footer = new View(this);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.common_margin_thin)));
        ViewScaler.scaleViewHierarchy(footer, ScreenScale.getScale());

        // Both spacers are added with isSelectable false, so taps on them are ignored.
        listView.addHeaderView(header, null, false);
        listView.addFooterView(footer, null, false);
        listView.setOnItemClickListener(itemClickListener);

        // load game name data
        loadList();
    }

    private void loadList(){
        // Each call starts from a new, empty names list.
        names = new ArrayList<>();

        if (source == 2 || source == 4) {
            showProgress(getString(R.string.progress_message_loading));

            ElectronicNameRequest request = new ElectronicNameRequest(electronicNameCallback);
            // Sources 2 and 4 send parameter 0 and source 3 sends 1; all three share
            // electronicNameCallback.
            request.setParameter(0);
            request.send();
        } else if (source == 3) {
            showProgress(getString(R.string.progress_message_loading));

            ElectronicNameRequest request = new ElectronicNameRequest(electronicNameCallback);
            request.setParameter(1);
            request.send();
        } else if (source == 5) {
            showProgress(getString(R.string.progress_message_loading));

            ElectronicGameListRequestV2 request = new ElectronicGameListRequestV2(this.lotteryNameCallback);
            request.setParameter(13);
            request.send();
        } else {
            // Game area type 0 means the full list; any other value asks GameNameListManager for
            // the games of that type.
            List<GameItemData.GameItem> gameItems = gameAreaType == 0 ? GameNameListManager.getGameNameList() : GameNameListManager.getGamesByType(gameAreaType);
            for (GameItemData.GameItem item : gameItems) {
                names.add(item.name);
            }

            // For source 1 the first entry is shown as all games; set(0) needs the list to hold at
            // least one item.
            if (source == 1 || source == 5) {
                names.set(0, getString(R.string.myTreasure_allGame));
            }

            // The local path sends no request, so the adapter is attached at once without a
            // progress dialog.
            listView.setAdapter(new OptionAdapter(this, names));
        }
    }

    @Override
    protected void onAfterCreate() {

        // Source must be read before initViews, because loadList branches on it.
        source = getIntent().getIntExtra("Source", 0);
        gameAreaType = getIntent().getIntExtra("GameAreaType", 0);

        initTitleBar();
        initViews();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_only_listview;
    }

    @Override
    protected String getPageTag() {
        return this.getClass().getName();
    }

    @Override
    protected void onResumed() {
        // Logs a page event each time the screen resumes, not only when it first opens.
        FirebaseAnalyticsHelper.logEventSimple(getPageTag(), "bag_gamecard_filter_game_page");
    }

    private ElectronicNameRequest.ElectronicNameCallback electronicNameCallback = new ElectronicNameRequest.ElectronicNameCallback() {
        @Override
        public void onSuccess(List<GameNameData.GameNameItem> data) {
            dismissProgress();
            // An all-games entry with id 0 goes first, so a tap on the top row returns id 0.
            GameNameData.GameNameItem all = new GameNameData.GameNameItem();
            all.name = getString(R.string.rank_allGame);
            all.id = 0;
            electronicGames.add(all);
            electronicGames.addAll(data);

            // names is built from electronicGames rather than from data, so it includes the
            // all-games row and stays aligned for the click handler.
            for (GameNameData.GameNameItem item : electronicGames) {
                names.add(item.name);
            }

            listView.setAdapter(new OptionAdapter(GameNameActivity.this, names));
        }

        @Override
        public void onError(String message) {
            Logger.error("receive get electronic game name list response Error:\n" + message);

            // 異常訊息
            dismissProgress();
            // On failure the screen closes without setting a result, so the caller receives
            // Android's default RESULT_CANCELED.
            Toast.makeText(GameNameActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    private ElectronicGameListRequestV2.ElectronicGameListListener lotteryNameCallback = new ElectronicGameListRequestV2.ElectronicGameListListener() {
        @Override
        public void onSuccess(List<GameNameListResult.GameNameEntry> listGameNameEntry) {
            dismissProgress();

            new GameNameListResult.GameNameEntry();
            // Lottery entries are shown as received, with no all-games row in front.
            lotteryGames.addAll(listGameNameEntry);

            for (GameNameListResult.GameNameEntry item : lotteryGames) {
                names.add(item.gameName);
            }

            listView.setAdapter(new OptionAdapter(GameNameActivity.this, names));
        }

        @Override
        public void onError(String message) {
            Logger.error("receive get electronic game name list response Error:\n" + message);

            // 異常訊息
            dismissProgress();
            Toast.makeText(GameNameActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            finish();
        }
    };
}
