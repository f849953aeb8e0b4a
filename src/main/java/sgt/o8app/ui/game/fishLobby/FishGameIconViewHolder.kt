/*
 * Binds one fish-lobby game item to its icon view. updateItem stores the MobileGamesDetail, loads
 * the animated icon, then runs a fixed series of setters. These setters derive each overlay's
 * visibility from the item's module version state, its game flags and the maintenance state read
 * from FishLobbyDataManager. Small-game lookups choose one type code per item through
 * getSmallGameArea, and the end-time, jackpot and area label all reuse that choice. When a small
 * game is active, EndTimer counts down to its end time, and JpTimer rolls the jackpot from the
 * value stored in FishLobbyDataManager to the latest one, saving it when it finishes. Each holder
 * keeps one field per timer and replaces its timers on later binds.
 */
package sgt.o8app.ui.game.fishLobby

import adapter.BaseDiffAdapter
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.silencedut.diffadapter.holder.BaseDiffViewHolder
import com.sgt.apk.R
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import sgt.o8app.customUI.GameMenuDownloadView
import sgt.o8app.entity.MobileGamesDetail
import sgt.o8app.main.GameIconMapping
import sgt.o8app.ui.common.LabelAtlasText
import sgt.o8app.ui.common.ViewScaler
import sgt.o8app.ui.game.GameFlagHelper
import sgt.utils.website.model.GlobalModel
import sgt.utils.website.model.ModelHelper
import sgt.utils.website.updator.ModuleVersionState
import app.util.ScreenScale

/**
 * Every private helper reads mGamesDetail through !!, so updateItem must assign it before any of
 * them runs.
 */
open class FishGameIconViewHolder(itemView: View, adapter: BaseDiffAdapter) : BaseDiffViewHolder<MobileGamesDetail>(itemView, adapter) {
    /**
     * Countdown for the active small game. setCountDownTime finishes and cancels the previous one
     * before starting a new EndTimer, so a rebound cell never keeps an old countdown running.
     */
    private var mTimer: CountDownTimer?=null
    /**
     * Jackpot roll-up timer. setJPValueTime finishes the old one first, which shows and stores its
     * target before the new run starts.
     */
    private var mJPTimer: CountDownTimer?=null
    /**
     * lateinit because it is assigned in init. setMaskHeight shows it together with the download
     * progress.
     */
    protected lateinit var downloadView :GameMenuDownloadView
    protected val ivFishGameCollectUp: ImageView = itemView.findViewById(R.id.ivFishGameCollectUp)
    protected val groupFishGamePlayer: Group = itemView.findViewById(R.id.groupFishGamePlayer)

    protected val ivFishGameDownloadIcon: ImageView = itemView.findViewById(R.id.ivFishGameDownloadIcon)
    protected val ivFishGameStatus: ImageView = itemView.findViewById(R.id.ivFishGameStatus)
    protected val ivFishGameMask: ImageView = itemView.findViewById(R.id.ivFishGameMask)
    protected val vGameMaintain: View = itemView.findViewById(R.id.vGameMaintain)
    protected val lottieRankEvent: LottieAnimationView = itemView.findViewById(R.id.lottieRankEvent)
    protected val lottieFishGameIcon: LottieAnimationView =itemView.findViewById(R.id.lottieFishGameIcon)
    protected val tvFishGamePlayer: TextView =itemView.findViewById(R.id.tvFishGamePlayer)
    protected val groupGaming: Group =itemView.findViewById(R.id.groupGaming)
    protected val jpFishLobbyBonus: LabelAtlasText=itemView.findViewById(R.id.jpFishLobbyBonus)
    protected val tvGameArea: TextView=itemView.findViewById(R.id.tvGameArea)
    protected val tvGameCountDown: LabelAtlasText=itemView.findViewById(R.id.tvGameCountDown)
    /**
     * The item currently bound. JpTimer reads its gameId when created, and initLayoutRes compares
     * against it to drop icon loads that arrive late.
     */
    protected var mGamesDetail: MobileGamesDetail? = null

    init {
        downloadView=itemView.findViewById(R.id.gameMenuItem_download)

        // Puts every cell in the neutral state before any data arrives: overlays hidden and the
        // maintenance cover shown.
        setDefaultUi()
        //放下原始大小
        ViewScaler.scaleViewHierarchy(itemView,ScreenScale.getScale())
    }



    // Small game types: 6 = advanced area, 4 = basic area, 22 = experience area.
    // Groups 4 and 6 use the advanced and basic areas, all others the experience area.
    private fun getSmallGameArea():String{
        var true_or_false_high_battle:Boolean
        var true_or_false_regular_battl:Boolean
        var true_or_false_hundred_area:Boolean


        val mDataManager=FishLobbyDataManager.getInstance()
        true_or_false_high_battle=mDataManager.hasSmallGame(mGamesDetail!!.gameId,6)
        true_or_false_regular_battl=mDataManager.hasSmallGame(mGamesDetail!!.gameId,4)
        true_or_false_hundred_area=mDataManager.hasSmallGame(mGamesDetail!!.gameId,22)


        // When both types exist, groups 4 and 6 prefer the advanced type 6 over the basic type 4.
        // A group with no matching small game yields the ERROR label, which the callers turn into
        // no type (-1).
        when(mGamesDetail!!.groupId){
            4,6->{
                return  if(true_or_false_high_battle){
                    SmallGameArea.ADVANCE.getArea()
                }else{
                    if (true_or_false_regular_battl){
                        SmallGameArea.BASIC.getArea()
                    }else{
                        SmallGameArea.ERROR.getArea()
                    }
                }
            }

            else->{
                return if(true_or_false_hundred_area){
                    SmallGameArea.HUNDRED.getArea()
                }else{
                    SmallGameArea.ERROR.getArea()
                }

            }
        }
    }

    /**
     * Maps the chosen area label back to its type code and returns that detail's endTime. It
     * returns null when the detail, its gameInfoData or the endTime is missing or empty. The ERROR
     * label leaves the code at -1, and that -1 is passed to getGameDetail as it is.
     */
    private fun getSmallGameEndTime():String?{
        var smallgame_type=-1
        when(getSmallGameArea()){
            SmallGameArea.ADVANCE.getArea()->{
                smallgame_type=6
            }
            SmallGameArea.BASIC.getArea()->{
                smallgame_type=4
            }
            SmallGameArea.HUNDRED.getArea()->{
                smallgame_type=22
            }
            SmallGameArea.ERROR.getArea()->{

            }
        }
        val detail = FishLobbyDataManager.getInstance().getGameDetail(mGamesDetail!!.gameId,smallgame_type)
        return if(detail?.gameInfoData?.endTime.isNullOrEmpty()){
            null
        } else {
            detail!!.gameInfoData!!.endTime
        }
    }

    /**
     * Uses the same area-to-type lookup as getSmallGameEndTime. Returns 0 when that detail's
     * endTime is missing or empty, and otherwise bonusAmount converted to Int.
     */
    private fun getSmallGameJpValue():Int{
        var smallgame_type=-1
        when(getSmallGameArea()){
            SmallGameArea.ADVANCE.getArea()->{
                smallgame_type=6
            }
            SmallGameArea.BASIC.getArea()->{
                smallgame_type=4
            }
            SmallGameArea.HUNDRED.getArea()->{
                smallgame_type=22
            }
            SmallGameArea.ERROR.getArea()->{

            }
        }
        val detail = FishLobbyDataManager.getInstance().getGameDetail(mGamesDetail!!.gameId,smallgame_type)
        return if(detail?.gameInfoData?.endTime.isNullOrEmpty()){
            0
        } else {
            detail!!.gameInfoData!!.bonusAmount.toInt()
        }
    }
    /**
     * True exactly when getSmallGameArea would return a label other than ERROR. Groups 4 and 6
     * need type 6 or type 4, and other groups need type 22.
     */
    private fun isInSmallGamingMode():Boolean{
        var true_or_false_high_battle:Boolean
        var true_or_false_regular_battl:Boolean
        var true_or_false_hundred_area:Boolean
        val mDataManager=FishLobbyDataManager.getInstance()
        true_or_false_high_battle=mDataManager.hasSmallGame(mGamesDetail!!.gameId,6)
        true_or_false_regular_battl=mDataManager.hasSmallGame(mGamesDetail!!.gameId,4)
        true_or_false_hundred_area=mDataManager.hasSmallGame(mGamesDetail!!.gameId,22)
        var result=false
        when(mGamesDetail!!.groupId){
            4,6->{
                result=true_or_false_high_battle||true_or_false_regular_battl
            }
            else->{
                result=true_or_false_hundred_area
            }
        }
        return result
    }

    /**
     * For groups 4 and 6 the cell counts as maintained only when both the type-6 and the type-4
     * details report maintenance. A missing detail counts as not maintained. Other groups follow
     * the type-22 detail alone.
     */
    private fun isMaintain():Boolean{
        when(mGamesDetail!!.groupId){
            4,6->{
                //高級&初等
                val detail_advance = FishLobbyDataManager.getInstance().getGameDetail(mGamesDetail!!.gameId,6)
                // A null detail turns the safe call into null, so the result falls back to false
                // without dereferencing the detail.
                var maintain =if(detail_advance?.isMaintain()==null){
                    false
                }else{
                    detail_advance.isMaintain()
                }

                val detail_basic = FishLobbyDataManager.getInstance().getGameDetail(mGamesDetail!!.gameId,4)
                var advance_maintain =if(detail_basic?.isMaintain()==null){
                    false
                }else{
                    detail_basic.isMaintain()
                }
                return maintain && advance_maintain
            }
            else->{
                //體驗區
                val detail = FishLobbyDataManager.getInstance().getGameDetail(mGamesDetail!!.gameId,22)
                var maintain =if(detail?.isMaintain()==null){
                    false
                }else{
                    detail.isMaintain()
                }
                return maintain
            }
        }
    }

    /**
     * Shown only for collected items that are not in small-game mode. Hidden when nothing is
     * bound.
     */
    private fun setCollectUpIconVisible(){
        val status = if (mGamesDetail != null) {
            if (mGamesDetail!!.isCollectUp && !isInSmallGamingMode()) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        } else {
            View.INVISIBLE
        }
        ivFishGameCollectUp.visibility = status
    }

    /**
     * Restarts the countdown from the current clock. Example: an end time 2 hours and 5 seconds
     * away gives finallyTime 7,205,000 ms. An end time already past gives a non-positive length,
     * which CountDownTimer finishes at once.
     */
    private fun setCountDownTime(){
        var endTime=getSmallGameEndTime()
        if(endTime.isNullOrEmpty()){
            return
        }
        // endTime must match this pattern; a string that does not parse makes parse throw
        // ParseException.
        var simpleDateFormat=SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        var date: Date=simpleDateFormat.parse(endTime)
        var endTimeMillis=Timestamp(date.time).time
        var currentMillis=System.currentTimeMillis()
        var finallyTime=endTimeMillis-currentMillis

        // onFinish is called by hand so the label resets to 00:00:00 before the old timer is
        // cancelled and replaced.
        if(mTimer!=null){
            mTimer!!.onFinish()
            mTimer!!.cancel()
            mTimer=null
        }
        mTimer=EndTimer(finallyTime,this)
        mTimer!!.start()

    }

    /**
     * The version checks come first. An up-to-date or updating module hides the download mark
     * whatever the maintenance state. Otherwise maintenance hides it, and any other version state
     * shows it.
     */
    private fun setDownloadIconVisible(){
        val status = if (mGamesDetail != null) {
            when {
                mGamesDetail!!.moduleVersionState == ModuleVersionState.newest -> {
                    View. INVISIBLE
                }

                mGamesDetail!!.moduleVersionState == ModuleVersionState.updating -> {

                    View. INVISIBLE

                }
                isMaintain() ->{
                    View. INVISIBLE
                }
                else -> {
                    //Visible
                    View. VISIBLE
                }
            }
        } else {
            View. INVISIBLE
        }
        ivFishGameDownloadIcon.visibility = status

    }

    /**
     * The icon animates unless the module is updating, and it stays still when nothing is bound.
     */
    private fun setGameIconAnimationPlay() {
        val isPlay = if (mGamesDetail != null) {
            mGamesDetail!!.moduleVersionState != ModuleVersionState.updating
        } else {
            false
        }
        // Skips the call when the animation state already matches, so repeated binds do not
        // restart playback.
        if (isPlay == lottieFishGameIcon.isAnimating) {
            return
        }
        if (isPlay) {
            // Posted to the view's message queue, so playback starts after the current bind has
            // returned.
            lottieFishGameIcon.post {
                lottieFishGameIcon.playAnimation()
            }
        } else {
            lottieFishGameIcon.pauseAnimation()
        }
    }

    /**
     * Picks one drawable. Small-game mode wins, then the test flag (only with test mode on and for
     * non-featured games), then new, hot and activity. A later matching flag overwrites an earlier
     * one, so activity beats hot and hot beats new. With no matching flag, status stays 0.
     */
    private fun setGameStatusIcon() {
        var status = 0
        if (mGamesDetail != null) {
            //先檢查是否進入小遊戲模式
            if(isInSmallGamingMode()){
                status = R.drawable.ic_status_gaming
            }else{
                if (GameFlagHelper.isTestGame(mGamesDetail!!.gameFlag) && ModelHelper.getBoolean(GlobalModel.GameFields.testModeEnabled)
                    && !GameIconMapping.isFeaturedType(mGamesDetail!!.gameId)) {
                    status = R.drawable.game_flag_test
                } else {
                    if (GameFlagHelper.isNewGame(mGamesDetail!!.gameFlag)) {
                        status = R.drawable.game_flag_new

                    }
                    if (GameFlagHelper.isHotGame(mGamesDetail!!.gameFlag)) {
                        status = R.drawable.game_flag_hot

                    }
                    if (GameFlagHelper.isActivityGame(mGamesDetail!!.gameFlag)) {
                        status = R.drawable.game_flag_activity

                    }
                }
            }
            // If setting the resource throws, the status icon is hidden instead. Nothing changes
            // here when no item is bound.
            try {

                ivFishGameStatus.visibility = View. VISIBLE
                ivFishGameStatus.setImageResource(status)
            } catch (ignored: Exception) {

                ivFishGameStatus.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Compares the jackpot saved for this game and type with the latest bonus. Stored 1,000 and
     * new 2,000 start a roll-up. Stored 2,000 and new 2,000 leave the label unchanged. A stored 0,
     * or a new value below the stored one, is shown at once and saved.
     */
    private fun setJPValueTime(){
        var mDataManager=FishLobbyDataManager.getInstance()
        var smallgameType=-1
        when(getSmallGameArea()){
            SmallGameArea.ADVANCE.getArea()->{
                smallgameType=6
            }
            SmallGameArea.BASIC.getArea()->{
                smallgameType=4
            }
            SmallGameArea.HUNDRED.getArea()->{
                smallgameType=22
            }
            SmallGameArea.ERROR.getArea()->{
                smallgameType=-1
            }
        }
        //使用現在的jp起跳
        var current_jpValue=mDataManager.getJpValue(mGamesDetail!!.gameId,smallgameType)
        //取得遊戲廳的jp金額
        var now_jpValue=getSmallGameJpValue()
        if(current_jpValue!=0 && now_jpValue>= current_jpValue){
            if(current_jpValue==now_jpValue){
                return
            }
            var temp_current_Value=now_jpValue
            // Finishing the old timer first shows and stores its target, and cancel then stops its
            // ticks.
            if(mJPTimer!=null){
                mJPTimer!!.onFinish()
                mJPTimer!!.cancel()
            }
            // Runs for 10 seconds with a tick every 100 ms, from the stored value up to the new
            // one. JpTimer saves the target when it finishes.
            mJPTimer=JpTimer(10000,100,this,smallgameType,now_jpValue,current_jpValue,temp_current_Value)
            mJPTimer!!.start()
        }else{
            // Shows the new value directly and makes it the baseline for the next bind.
            jpFishLobbyBonus.setSignText(getSmallGameJpValue().toString())
            mDataManager.saveJpValue(mGamesDetail!!.gameId,smallgameType,now_jpValue)
        }

    }

    /**
     * The maintenance cover shows for a maintained game, for an unavailable module, or when no
     * item is bound.
     */
    private fun setMaintainIconVisible() {
        val status = if (mGamesDetail != null) {
            when {
                isMaintain() -> {
                    //Visible
                    View. VISIBLE
                }
                mGamesDetail!!.moduleVersionState == ModuleVersionState.unavailable -> {
                    //Visible
                    View. VISIBLE
                }

                else -> {
                    View.INVISIBLE
                }
            }
        } else {
            //Visible
            View. VISIBLE
        }
        vGameMaintain.visibility = status
    }

    /**
     * While the module is updating, or reports newest with progress still at 99, the download view
     * shows that progress and the mask keeps what setMaskVisible chose. Otherwise the download
     * view is removed and the mask follows maintenance alone, overriding setMaskVisible.
     */
    private fun setMaskHeight() {
        if (mGamesDetail == null) {
            return
        }
        if (mGamesDetail!!.moduleVersionState == ModuleVersionState.updating ||
            (mGamesDetail!!.moduleVersionState == ModuleVersionState.newest && mGamesDetail!!.downloadProgress == 99)
        ) {
            downloadView.visibility = View. VISIBLE
            downloadView.setProgress(mGamesDetail!!.downloadProgress)
        } else {
            if(isMaintain()){
                ivFishGameMask.visibility = View. VISIBLE
                downloadView.visibility = View. GONE
            }else{
                ivFishGameMask.visibility = View. GONE
                downloadView.visibility = View. GONE

            }
        }
    }

    /**
     * The mask covers maintained games and any module that is not yet newest. An up-to-date game
     * that is not maintained stays uncovered.
     */
    private fun setMaskVisible() {
        val status = if (mGamesDetail != null) {
            when {
                isMaintain() -> {
                    //Visible
                    View.VISIBLE
                }

                mGamesDetail!!.moduleVersionState == ModuleVersionState.newest -> {
                    View.INVISIBLE
                }
                else -> {
                    View.VISIBLE
                }
            }
        } else {
            //Visible
            View.VISIBLE
        }
        ivFishGameMask.visibility = status
    }

    /**
     * The seat count shows only for a bound, non-maintained, up-to-date game.
     */
    private fun setPlayerCount() {
        if (mGamesDetail == null || isMaintain()) {
            groupFishGamePlayer.visibility = View.INVISIBLE
            return
        }
        if (mGamesDetail!!.moduleVersionState != ModuleVersionState.newest || TextUtils.isEmpty(mGamesDetail!!.playerSeatCount.toString())) {
            groupFishGamePlayer.visibility = View.INVISIBLE
            return
        }
        groupFishGamePlayer.visibility = View.VISIBLE
        tvFishGamePlayer.text = mGamesDetail!!.playerSeatCount.toString()
    }

    /**
     * Plays when a bound, non-maintained, up-to-date game has a rank event, or whenever the item
     * carries the activity flag.
     */
    private fun setRankEventAnimationPlay() {

        //排序活動狀態 or 一般活動新遊戲狀態

        val isPlay = (
                (mGamesDetail != null
                        && !isMaintain()
                        && mGamesDetail!!.isRankEvent
                        && mGamesDetail!!.moduleVersionState == ModuleVersionState.newest)
                        ||
                        GameFlagHelper.isActivityGame(mGamesDetail!!.gameFlag)

                )
        // Visibility changes only together with the animation state, inside the posted block.
        if (isPlay == lottieRankEvent.isAnimating) {
            return
        }

        lottieRankEvent.post {
            if (isPlay) {
                lottieRankEvent.playAnimation()
                lottieRankEvent.visibility = View.VISIBLE
            } else {
                lottieRankEvent.pauseAnimation()
                lottieRankEvent.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * isInSmallGamingMode is true only for a non-ERROR area, so the area label, countdown and
     * jackpot are set up only for a real small-game type.
     */
    private fun setSmallGameGroup(){
        if(isInSmallGamingMode()){
            groupGaming.visibility=View.VISIBLE
            tvGameArea.text=getSmallGameArea()
            setCountDownTime()
            setJPValueTime()
        }else{
            groupGaming.visibility=View.INVISIBLE
        }

    }

    /**
     * Looks up the icon id at position in the group's fish game id list, so position must fall
     * within that list. It then loads the icon's animation from the URL that GameIconMapping
     * returns.
     */
    protected open fun initLayoutRes(position: Int){
        val context = getContext()
        val gameIconId = FishLobbyDataManager.getInstance().getFishGameIds(mGamesDetail!!.groupId)[position] as Int
        var loadingEffect= LottieCompositionFactory.fromUrl(context,
            GameIconMapping.getGameUrl(gameIconId))
        val boundDetail = mGamesDetail
        // The load completes asynchronously. Comparing by identity with the item captured at
        // request time drops results that arrive after the cell was rebound.
        loadingEffect.addListener { composition ->
            if (mGamesDetail !== boundDetail) return@addListener
            lottieFishGameIcon.setComposition(composition)
        }
        // Falls back to the static icon when the animation can't be loaded
        loadingEffect.addFailureListener { _ ->
            if (mGamesDetail !== boundDetail) return@addFailureListener
            lottieFishGameIcon.setImageResource(GameIconMapping.getLoadingIconRes(
                FishLobbyDataManager.getInstance().getFishGameIds(mGamesDetail!!.groupId)[position]))
        }
    }

    /**
     * open so subclasses can change the neutral state. It runs from init, before any item is
     * bound.
     */
    protected open fun setDefaultUi() {
        ivFishGameCollectUp.visibility = View.INVISIBLE
        groupFishGamePlayer.visibility = View.INVISIBLE
        ivFishGameDownloadIcon.visibility = View. INVISIBLE
        ivFishGameStatus.visibility = View.INVISIBLE
        vGameMaintain.visibility = View. VISIBLE
        ivFishGameMask.visibility = View.INVISIBLE
        lottieRankEvent.visibility = View.INVISIBLE
        groupGaming.visibility = View.INVISIBLE
        // Both atlas labels start at 0, drawn from their digit sprite sheets.
        tvGameCountDown.setAtlasWithSpecialChar("0",R.drawable.fish_lobby_countdown_num,12,16,'0',12)
        jpFishLobbyBonus.setAtlasWithSpecialChar("0",R.drawable.fish_lobby_bonus_num,12,15,',',10)
    }


    /**
     * Order matters. setMaskVisible runs before setMaskHeight, which may override the mask.
     * setSmallGameGroup comes last and starts timers for the freshly bound item.
     */
    override fun updateItem(data: MobileGamesDetail, position: Int) {
        mGamesDetail = data
        initLayoutRes(position)
        if (mGamesDetail == null) {
            setDefaultUi()
        } else {
            setPlayerCount()
            setMaskVisible()
            setMaskHeight()
            setGameStatusIcon()
            setCollectUpIconVisible()
            setDownloadIconVisible()
            setMaintainIconVisible()
            setGameIconAnimationPlay()
            setRankEventAnimationPlay()
            setSmallGameGroup()
        }
    }

    override fun getItemViewId(): Int {
        return R.layout.item_fish_lobby_game_icon
    }

    /** Counts a small game's remaining time down in tvGameCountDown as HH:mm:ss, ending at zero. */
    class EndTimer(millis: Long, private val holder: FishGameIconViewHolder) : CountDownTimer(millis, 1000) {
        /**
         * Example: 3,725,000 ms left gives 3,725 s, shown as 01:02:05. Hours are not capped at 24.
         */
        override fun onTick(millisUntilFinished: Long) {
            val seconds = millisUntilFinished / 1000
            holder.tvGameCountDown.setText(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60))
        }

        override fun onFinish() {
            holder.tvGameCountDown.setText("00:00:00")
        }
    }

    /**
     * Runs the shown jackpot from the stored value up to the new one over the timer's length, then
     * shows and stores the new value as the next bind's baseline.
     */
    class JpTimer(
        private val length: Long, interval: Long, private val holder: FishGameIconViewHolder,
        private val groupId: Int, private val target: Int, private val start: Int, private var shown: Int
    ) : CountDownTimer(length, interval) {
        /**
         * Captured when the timer is created, so the save in onFinish targets the game bound at
         * that moment even if the holder is later rebound.
         */
        private val gameId = holder.mGamesDetail?.gameId

        override fun onTick(millisUntilFinished: Long) {
            // Linear interpolation on elapsed time. The product is computed as Long, so it does
            // not overflow Int. Example: start 1,000, target 2,000, length 10,000 and 7,500 ms
            // left give 1,000 + 1,000 × 2,500 / 10,000 = 1,250.
            shown = start + ((target - start) * (length - millisUntilFinished) / length).toInt()
            holder.jpFishLobbyBonus.setSignText(shown.toString())
        }

        /**
         * Runs on natural completion and also when setJPValueTime finishes a timer it is
         * replacing, so the target is saved either way.
         */
        override fun onFinish() {
            shown = target
            holder.jpFishLobbyBonus.setSignText(target.toString())
            gameId?.let { FishLobbyDataManager.getInstance().saveJpValue(it, groupId, target) }
        }
    }

    /**
     * The small-game helpers match these labels in when blocks to recover type codes 6, 4 and 22,
     * so each label must stay distinct. ERROR maps to no type.
     */
    enum class SmallGameArea(private val AREA:String){
        ADVANCE("高級區"),
        BASIC("初級區"),
        HUNDRED("體驗區"),
        ERROR("??區");

        fun getArea():String{
            return AREA
        }
    }
}
