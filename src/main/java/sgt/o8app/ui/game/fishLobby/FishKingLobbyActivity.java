/*
 * Lists, in a horizontal RecyclerView, the fish games FishLobbyDataManager holds for the lobby id
 * taken from the intent. onAfterCreate fills the list and sends a GameInfoRequest for each of a
 * game's small games. It then enters a waiting sub-game once, resetting the Jump value to 0 first.
 * onNewIntent runs the same setup again when the group differs or a sub-game is waiting. The
 * static instance points to the live lobby, and only that same activity clears it.
 */
package sgt.o8app.ui.game.fishLobby;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sgt.apk.R;

import java.util.List;

import app.util.Logger;
import data.MobileGameInfo;
import game.menu.ClickHandler;
import sgt.o8app.entity.MobileGamesDetail;
import sgt.o8app.ui.MainActivityBase;
import sgt.o8app.ui.game.GameActivity;
import sgt.o8app.ui.game.LoadingActivity;
import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;
import sgt.utils.website.request.GameInfoRequest;

/**
 * The fish king lobby (game 1272) of one group (room, the lobby id): its fish games in
 * FishLobbyIconAdapter cells. A cell enters its game through LoadingActivity, which comes back here
 * (page 12); a game under maintenance is not entered. A sub-game picked in the game menu
 * (Jump.fishLobbySubGame) is entered at once. Running small games get their end time and jackpot
 * from GameInfoRequest.
 */
public class FishKingLobbyActivity extends MainActivityBase implements ClickHandler {

    private static final String EXTRA_GROUP_ID = "group_id";
    /**
     * The groups checked for small games. Each game can send up to one request per group here.
     */
    private static final int[] SMALL_GAME_GROUPS = {4, 6, 22};

    private static FishKingLobbyActivity instance;

    private int lobbyId;
    private FishLobbyIconAdapter adapter;

    public static FishKingLobbyActivity getInstance() {
        return instance;
    }

    public static void start(Context context, int groupId) {
        Intent intent = new Intent(context, FishKingLobbyActivity.class);
        // These flags bring an existing lobby to the front and hand the new group to onNewIntent,
        // instead of stacking a second lobby.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        context.startActivity(intent);
    }

    public int getLobbyId() {
        return lobbyId;
    }

    /** Leaves the lobby at once (a purchase or logout takes over). */
    public void leaveRoom() {
        finish();
    }

    @Override
    protected String getPageTag() {
        return "FishKingLobbyActivity";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fish_king_lobby;
    }

    @Override
    protected void onAfterCreate() {
        instance = this;
        // 4 is the lobby id used when no group is passed. onNewIntent compares against the same
        // default.
        lobbyId = getIntent().getIntExtra(EXTRA_GROUP_ID, 4);
        RecyclerView list = findViewById(R.id.rvFishLobbyGames);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        adapter = new FishLobbyIconAdapter(this, this);
        list.setAdapter(adapter);
        adapter.setDataList(FishLobbyDataManager.getInstance().getGames(lobbyId));
        loadSmallGames();

        int subGame = ModelHelper.getInt(GlobalModel.Jump.fishLobbySubGame);
        if (subGame > 0) {
            // Reset before entering, so a later new intent is not taken as another waiting
            // sub-game.
            ModelHelper.setInt(GlobalModel.Jump.fishLobbySubGame, 0);
            MobileGamesDetail item = FishLobbyDataManager.getInstance().getGameDetail(subGame, lobbyId);
            if (item != null) {
                onGameClick(item);
            }
        }
    }

    /** A start that finds the lobby open (another group, or a sub-game picked) sets it up again. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getIntExtra(EXTRA_GROUP_ID, 4) != lobbyId
                || ModelHelper.getInt(GlobalModel.Jump.fishLobbySubGame) > 0) {
            // setIntent makes onAfterCreate read the new group. Setup then builds a fresh adapter
            // and sends a new round of requests.
            setIntent(intent);
            onAfterCreate();
        }
    }

    private void loadSmallGames() {
        FishLobbyDataManager manager = FishLobbyDataManager.getInstance();
        for (MobileGamesDetail game : manager.getGames(lobbyId)) {
            for (int group : SMALL_GAME_GROUPS) {
                // Declared final because the callback writes the result into this detail object.
                final MobileGamesDetail detail = manager.getGameDetail(game.gameId, group);
                if (detail == null || !manager.hasSmallGame(game.gameId, group)) {
                    continue;
                }
                GameInfoRequest request = new GameInfoRequest(new GameInfoRequest.GameInfoCallback() {
                    @Override
                    public void onSuccess(int result, String resultMessage, List<MobileGameInfo.GameInfoData> inOutList,
                                          int gamePoint, int gameMask) {
                        // Only the first entry of the response is stored. The whole list is then
                        // redrawn, since the adapter is not told which cell changed.
                        if (!inOutList.isEmpty()) {
                            detail.setGameInfoData(inOutList.get(0));
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        Logger.error("GameInfoRequest response Error:\n" + msg);
                    }
                });
                // The activity id is looked up per game and group, the same way onGameClick does
                // it.
                request.setParameter(manager.getActivityId(game.gameId, group), game.gameId, group);
                request.send();
            }
        }
    }

    @Override
    public void onGameClick(MobileGamesDetail item) {
        // A click on a game under maintenance is dropped with no message.
        if (item.isMaintain()) {
            return;
        }
        Intent intent = new Intent(this, LoadingActivity.class);
        intent.putExtra("game_id", item.gameId);
        intent.putExtra("group_id", item.groupId);
        intent.putExtra("join_type", GameActivity.JoinType.NORMAL.ordinal());
        intent.putExtra("seat_number", -1);
        intent.putExtra("activity_id", FishLobbyDataManager.getInstance().getActivityId(item.gameId, item.groupId));
        intent.putExtra("page_index", 12);
        startActivity(intent);
    }

    @Override
    protected void onCleanup() {
        // The reference is cleared only when it still points to this activity, so a newer lobby
        // that set it meanwhile keeps its own.
        if (instance == this) {
            instance = null;
        }
    }
}
