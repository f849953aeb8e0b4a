/*
 * Shows a menu of leaderboard buttons and opens a list screen for whichever one is tapped. After
 * the base class creates the activity, onAfterCreate calls bindViews, which looks up each button
 * and the close image and attaches the one shared clickListener to all of them. The listener
 * switches on the tapped view's id, passes a page key to showToastNow, and calls startRankList
 * with a fixed rank type code and two string resources. startRankList picks one of three target
 * activities by that code and hands the code and both titles over as intent extras.
 */
package sgt.o8app.ui.settings;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.util.ClickGuard;

import com.sgt.apk.R;

import sgt.o8app.ui.MainActivityBase;

import listener.ClickListenerAdapter;

public class NewRankActivity extends MainActivityBase {

   private Button btnHallOfFame;
   private Button regalButton = null;
   private Button winButton = null;
   private Button top100CostButton = null;
   private Button jpWinButton = null;
   private Button countButton = null;

   // 單場 win rank
   private Button singleWinRankButton = null;
   private Button singleMultiplyingPowerButton = null;

   private Button pachislotButton = null;
   private Button artButton = null;
   // 麻將
   private Button mahjongButton = null;

   private ImageView closeButton;

   /**
    * One listener serves all twelve bound views (eleven rank buttons plus the close image), so
    * adding a button needs both a case here and a setOnClickListener call in bindViews.
    */
   private View.OnClickListener clickListener = new ClickListenerAdapter() {
      @Override
      public void onViewClick(View view) {
         // When ClickGuard.isFastClick returns true the tap is dropped before the switch, so no
         // list is opened and no page key is passed on.
         if (ClickGuard.isFastClick())
            return;
         switch (view.getId()) {
            case R.id.newRank_iv_close:
               // Closing only finishes this activity; unlike the rank cases it passes no page key
               // and starts nothing.
               finish();
               break;

            case R.id.btnHallOfFame:
               showToastNow("rank_celebrity_page");
               // Each rank case passes its own literal code; the code alone decides the target
               // screen in startRankList, while the two strings only set the titles shown there.
               startRankList(
                     6,
                     getString(R.string.rank_title_hall_of_fame),
                     getString(R.string.rank_list_title_ratio));
               break;

            case R.id.newRank_btn_regal:
               showToastNow("rank_richman_page");
               startRankList(
                     2,
                     getString(R.string.rank_title_regal),
                     getString(R.string.rank_list_title_point));
               break;

            case R.id.newRank_btn_win:
               showToastNow("rank_win_point_page");
               startRankList(
                     1,
                     getString(R.string.rank_title_win),
                     getString(R.string.rank_list_title_totalWin));
               break;

            case R.id.newRank_btn_top_100_cost:
               showToastNow("rank_bet_page");
               startRankList(
                     15,
                     getString(R.string.rank_title_cost),
                     getString(R.string.rank_list_title_totalCost));
               break;

            case R.id.newRank_btn_jpWin:
               showToastNow("rank_jp_point_page");
               startRankList(
                     7,
                     getString(R.string.rank_title_jpWin),
                     getString(R.string.rank_list_title_jpWin));
               break;

            case R.id.newRank_btn_count:
               showToastNow("rank_round_page");
               startRankList(
                     5,
                     getString(R.string.rank_title_count),
                     getString(R.string.rank_list_title_totalCount));
               break;

            case R.id.newRank_btn_singleWinRank:
               showToastNow("rank_round_per_win_page");
               startRankList(
                     4,
                     getString(R.string.rank_title_singleWinRank),
                     getString(R.string.rank_list_title_singleWin));
               break;

            case R.id.newRank_btn_singleMultiplyingPower:
               showToastNow("rank_round_per_ratio_page");
               startRankList(
                     16392,
                     getString(R.string.rank_title_singleMultiplyingPower),
                     getString(R.string.rank_list_title_singleMultiplyingPower));
               break;

            case R.id.newRank_btn_pachislot:
               showToastNow("rank_pachin_continuous_page");
               startRankList(
                     8196,
                     getString(R.string.rank_title_pachislot),
                     getString(R.string.rank_list_title_pachislotCount));
               break;

            case R.id.newRank_btn_art:
               showToastNow("rank_art_page");
               startRankList(
                     3,
                     getString(R.string.rank_title_art),
                     getString(R.string.rank_list_title_artCount));
               break;

            case R.id.newrank_btn_mahjong:
               showToastNow("rank_mahjong_page");
               startRankList(
                     1013,
                     getString(R.string.rank_title_mahjong),
                     getString(R.string.rank_list_title_mahjong));
               break;

            // An id with no case here does nothing.
            default:
               break;

         }
      }
   };

   /**
    * Chooses the target by type: codes 4, 16392, 8196, 3 and 6 open ElectronicSingleWinActivity,
    * code 2 opens RegalRankListActivity, and any other code goes to RankListActivity. For example
    * the win button passes 1, which matches neither test and so opens RankListActivity. All three
    * branches put the same extras under the keys rank_type, title and rank_value_title, so each
    * receiving screen reads them by these names.
    */
   private void startRankList(int type, String title, String rankValueTitle) {

      Intent intent = new Intent();
      // these rank types are shown by the electronic single-win list
      if (type == 4
            || type == 16392
            || type == 8196
            || type == 3
            || type == 6) {

         intent.setClass(this, ElectronicSingleWinActivity.class);
         intent.putExtra("rank_type", type);
         intent.putExtra("title", title);
         intent.putExtra("rank_value_title", rankValueTitle);
      }
      else if (type == 2) {
         intent.setClass(this, RegalRankListActivity.class);
         intent.putExtra("rank_type", type);
         intent.putExtra("title", title);
         intent.putExtra("rank_value_title", rankValueTitle);
      }
      else {
         intent.setClass(this, RankListActivity.class);
         intent.putExtra("rank_type", type);
         intent.putExtra("title", title);
         intent.putExtra("rank_value_title", rankValueTitle);
      }
      // Every branch above sets a class, so the intent always names an explicit target before it
      // is started.
      startActivity(intent);

   }

   /**
    * Runs from onAfterCreate, after the base class has set activity_new_rank as the content. Each
    * findViewById result is cast and used without a null check, so each id looked up here has to
    * exist in that layout.
    */
   private void bindViews() {

      btnHallOfFame = (Button) findViewById(R.id.btnHallOfFame);

      // 富豪榜
      regalButton = (Button) findViewById(R.id.newRank_btn_regal);

      // 贏分榜
      winButton = (Button) findViewById(R.id.newRank_btn_win);

      // 累積玩分榜
      top100CostButton = (Button) findViewById(R.id.newRank_btn_top_100_cost);

      // 累積彩金榜
      jpWinButton = (Button) findViewById(R.id.newRank_btn_jpWin);

      // 場次榜 (場次數量)
      countButton = (Button) findViewById(R.id.newRank_btn_count);

      // 單場累積贏分榜
      singleWinRankButton = (Button) findViewById(R.id.newRank_btn_singleWinRank);

      // 單場累積贏分倍率榜
      singleMultiplyingPowerButton = (Button) findViewById(R.id.newRank_btn_singleMultiplyingPower);

      pachislotButton = (Button) findViewById(R.id.newRank_btn_pachislot);

      artButton = (Button) findViewById(R.id.newRank_btn_art);

      // 麻將
      mahjongButton= (Button) findViewById(R.id.newrank_btn_mahjong);

      closeButton = (ImageView) findViewById(R.id.newRank_iv_close);

      // Listeners are attached only after every view is looked up, so a tap can reach
      // clickListener only once all fields are set.
      btnHallOfFame.setOnClickListener(clickListener);
      regalButton.setOnClickListener(clickListener);
      winButton.setOnClickListener(clickListener);
      top100CostButton.setOnClickListener(clickListener);
      jpWinButton.setOnClickListener(clickListener);
      countButton.setOnClickListener(clickListener);
      singleWinRankButton.setOnClickListener(clickListener);
      singleMultiplyingPowerButton.setOnClickListener(clickListener);
      pachislotButton.setOnClickListener(clickListener);
      artButton.setOnClickListener(clickListener);
      mahjongButton.setOnClickListener(clickListener);

      closeButton.setOnClickListener(clickListener);

   }


   @Override
   protected void onResumed() {
      // Passes the overall page key on every resume, including a return from a rank list.
      showToastNow("rank_page");
   }

   @Override
   protected int getLayoutId() {
      return R.layout.activity_new_rank;
   }

   @Override
   protected void onAfterCreate() {
      bindViews();
   }

   @Override
   protected String getPageTag() {
      // Uses the runtime class name, so a subclass reports its own name rather than this one.
      return getClass().getName();
   }
}
