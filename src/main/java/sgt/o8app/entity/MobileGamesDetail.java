/*
 * Holds one game's lobby entry (identity, maintenance and slot flags, seat count, ranking and
 * event flags, favourite state, download progress and module version state) as an item for a
 * diffing list adapter. appendMatchFeature and uniqueItemFeature give gameId plus the layout id as
 * the item's identity. areUISame compares every field through equals to tell whether a matched
 * item has changed. copy makes a shallow clone, so a changed snapshot can be held next to the old
 * one.
 */
package sgt.o8app.entity;

import androidx.annotation.NonNull;

import app.util.Logger;

import com.sgt.apk.R;

import data.MobileGameInfo;

import adapter.DiffItem;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import sgt.utils.website.updator.ModuleVersionState;

public class MobileGamesDetail extends DiffItem<MobileGamesDetail> implements Cloneable {
    public int gameId;
    public int groupId;
    public int gameFlag;
    public int isSlotGame;          // 0:常規遊戲,1:老虎機
    public String gameName;
    public String url;
    public int gameEnableStatus;    // 是否維護
    public int playerSeatCount;     //多人遊戲 ，桌位人數配置
    public int gameEnableOriginStatus = -1;   //原始的遊戲狀態
    public int gameRankFlag = 0;              //是否有排行榜配置
    public boolean isRankEvent = false;       //排行榜活動狀態
    public boolean isLimitEvent = false;      //限時活動狀態
    public boolean isCollectUp = false;       //是否收藏
    public int downloadProgress = 0;
    public MobileGameInfo.GameInfoData gameInfoData = null;
    public ModuleVersionState moduleVersionState = ModuleVersionState.verifying;

    /**
     * 重載UISame判斷，需與equals判斷無差
     *
     * @param other 須比較物件
     * @return 是否相等
     */
    @Override
    public boolean areUISame(@NonNull MobileGamesDetail other) {
        // Delegates to equals, so any field difference reports the item as changed, including a
        // new downloadProgress or a different gameInfoData object.
        return other.equals(this);
    }

    /**
     * 放入用於比對個體的特徵
     *
     * @param container 放入容器
     */
    @Override
    public void appendMatchFeature(@NonNull Set<Object> container) {
        // Two items match only when both gameId and the layout id are equal; this class returns
        // one fixed layout id, so here gameId alone decides.
        container.add(uniqueItemFeature());
        container.add(getItemViewId());
    }

    @NonNull
    @Override
    public Object uniqueItemFeature() {
        return gameId;
    }

    /**
     * @return 圖型編號
     */
    @Override
    public int getItemViewId() {
        return R.layout.item_fish_lobby_game_icon;
    }

    /**
     * A shallow copy: primitives and the enum are duplicated, but the gameName, url and
     * gameInfoData references are shared with the source, so a change inside the shared
     * GameInfoData shows in both. Returns null only if clone throws, after logging.
     */
    public MobileGamesDetail copy() {
        try {
            return (MobileGamesDetail) clone();
        } catch (CloneNotSupportedException e) {
            Logger.info("Alex", "copy CloneNotSupportedException" + e.getMessage());
        }
        return null;
    }

    public void setGameInfoData(MobileGameInfo.GameInfoData gameInfoData) {
        this.gameInfoData = gameInfoData;
    }

    @NonNull
    @NotNull
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean isMaintain() {//是否维护
        // Only status 1 counts as maintenance; any other value, including 0, does not.
        return this.gameEnableStatus == 1;//1维护
    }

    public boolean isSlotGame() {
        return this.isSlotGame == 1;//0常规游戏 1老虎机
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MobileGamesDetail detail = (MobileGamesDetail) o;
        // gameInfoData is compared by reference, so two details holding equal but separate
        // GameInfoData objects are unequal; gameName and url use null-safe Objects.equals.
        return gameId == detail.gameId && groupId == detail.groupId && gameFlag == detail.gameFlag && isSlotGame == detail.isSlotGame && gameEnableStatus == detail.gameEnableStatus && playerSeatCount == detail.playerSeatCount && gameEnableOriginStatus == detail.gameEnableOriginStatus && gameRankFlag == detail.gameRankFlag && isRankEvent == detail.isRankEvent && isLimitEvent == detail.isLimitEvent && isCollectUp == detail.isCollectUp && downloadProgress == detail.downloadProgress && Objects.equals(gameName, detail.gameName) && Objects.equals(url, detail.url) && moduleVersionState == detail.moduleVersionState && gameInfoData == detail.gameInfoData;
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals no matter which mutable fields change;
        // every instance shares one bucket in hash-based collections.
        return 0;
    }

    @Override
    public String toString() {
        // gameInfoData is left out of the string, though equals compares it.
        return "MobileGamesDetail{" +
                "gameId=" + gameId +
                ", groupId=" + groupId +
                ", gameFlag=" + gameFlag +
                ", isSlotGame=" + isSlotGame +
                ", gameName='" + gameName + '\'' +
                ", url='" + url + '\'' +
                ", gameEnableStatus=" + gameEnableStatus +
                ", playerSeatCount=" + playerSeatCount +
                ", gameEnableOriginStatus=" + gameEnableOriginStatus +
                ", gameRankFlag=" + gameRankFlag +
                ", isRankEvent=" + isRankEvent +
                ", isLimitEvent=" + isLimitEvent +
                ", isCollectUp=" + isCollectUp +
                ", downloadProgress=" + downloadProgress +
                ", moduleVersionState=" + moduleVersionState +
                '}';
    }
}
