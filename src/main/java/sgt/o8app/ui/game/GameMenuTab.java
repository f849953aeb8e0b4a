/*
 * A ConstraintLayout compound view for a lobby tab menu. It has three rows of buttons, each laid
 * out by Flow helpers (outside menu, group, game type), plus an expandable InsideMenuLayout. Every
 * button click goes to onClick, which records indices and logs a Firebase analytics event. A
 * game-type click then calls notifyTabChanged; any other click goes through resolveTabIndex into
 * setCurrentTab. setCurrentTab stores currentTab and, only when a listener is set, runs the icon,
 * highlight and group animations, which all read shared fields such as currentTab,
 * gameFilterIndex, blackLobbyEnabled and isVipGroup. Layout-param changes and icon swaps are
 * deferred with postDelayed so they land after the animations start.
 */
package sgt.o8app.ui.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.util.ScreenScale;

import com.sgt.apk.R;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import sgt.o8app.customUI.InsideMenuLayout;
import sgt.o8app.main.FirebaseAnalyticsHelper;
import sgt.o8app.ui.common.ViewScaler;

/**
 * 大廳選單 tab
 * */
public class GameMenuTab extends ConstraintLayout implements View.OnClickListener {

    //Controls
    private Flow flowOutsideMenu ;
    /**
     * Flow helpers are read once in initView for their referenced ids; the order of ids in each
     * Flow sets the index used by the parallel drawable arrays below.
     */
    private Flow flowOutsideMenuArea ;
    private Flow flowGroupArea ;
    private Flow flowGroup ;
    private Flow flowGameType ;
    //ID List
    private int[] outsideMenuIds ;
    /**
     * Area ids sit at the same positions as their buttons, so resolveTabIndex maps a button and
     * its area to the same tab index.
     */
    private int[] outsideMenuAreaIds ;
    private int[] groupAreaIds ;
    private int[] groupIds ;
    private int[] gameTypeIds ;
    //Variables
    private double screenScale;
    /**
     * Device width in pixels from DisplayMetrics, set in initView; every horizontal highlight
     * offset is a fraction of it.
     */
    int screenWidthPx;
    /**
     * Holds groupSelectedBg's own params object, which is changed in place; a new width shows only
     * when applyGroupLayoutParams sets it back on the view.
     */
    private ViewGroup.LayoutParams groupSelectedBgParams;
    private ViewGroup.LayoutParams selectedBgParams;
    /**
     * Base height of selectedBg captured once; animateSelectedBg derives both the new height and
     * the Y offset from it.
     */
    private int selectedBgHeight;
    /**
     * Layout width of the group highlight multiplied by ScreenScale.getScale(); the per-tab width
     * factors in animateGroupIndicator apply to this value.
     */
    private int groupSelectedBgWidth;
    /**
     * -1 means no tab chosen yet, so the first setCurrentTab call with any index, including 0,
     * counts as a change and runs the callback and animations.
     */
    private int currentTab = -1;
    /**
     * Selected game-type index; it also picks the style index for applyStyle, so it must stay
     * within 0..5 to index the six-entry style arrays.
     */
    private int gameFilterIndex = 0;
    /**
     * lobbyIndex, groupIndex and gameRoomIndex only choose labels for the analytics events in
     * onClick.
     */
    private int lobbyIndex = 0;
    private int groupIndex = 0;
    private int gameRoomIndex = 0;
    /**
     * Mirrors the value returned by InsideMenuLayout.toggleExpanded and is never set on its own.
     */
    boolean insideMenuExpanded = false;
    private boolean rotateOnCollapse = false;
    /**
     * Set by onClick just before setCurrentTab and cleared there, so the expand and collapse
     * handling runs only for clicks, not for programmatic setCurrentTab calls.
     */
    private boolean tabClicked = false ;
    /**
     * Set by resolveTabIndex; setCurrentTab runs its expand button logic only when the click came
     * from the outside menu row or its areas.
     */
    private boolean isLobbyTab = false;
    private boolean isGroupTab = false;
    /**
     * Reset only when resolveTabIndex reaches the group lists, so a later outside-menu click keeps
     * the last group's value and setCurrentTab can remap btn1to1 to btnVip.
     */
    boolean isVipGroup = false;
    /**
     * Whether the third group button is shown; it also switches the group highlight widths and
     * offsets in animateGroupIndicator.
     */
    boolean blackLobbyEnabled = false;
    //Res
    Resources resources;
    DisplayMetrics displayMetrics;
    //Params
    private float groupBgOffset = 0f;
    //Drawable
    Drawable menu100ClickIcon = getResources().getDrawable(R.drawable.outside_menu_100_click);
    /**
     * Instance initializers run after the ConstraintLayout super constructor and before initView,
     * so getResources() works here and every drawable is loaded before initView uses them.
     */
    Drawable menu100UnclickIcon = getResources().getDrawable(R.drawable.outside_menu_100_unclick);
    Drawable menuClick0Icon = getResources().getDrawable(R.drawable.outside_menu_click_0);
    Drawable menuUnclick0Icon = getResources().getDrawable(R.drawable.outside_menu_unclick_0);
    Drawable menuFavClickIcon = getResources().getDrawable(R.drawable.outside_menu_fav_click);
    Drawable menuFavUnclickIcon = getResources().getDrawable(R.drawable.outside_menu_fav_unclick);
    Drawable menuVipClickIcon = getResources().getDrawable(R.drawable.outside_menu_vip_click);
    Drawable menuVipUnclickIcon = getResources().getDrawable(R.drawable.outside_menu_vip_unclick);
    Drawable menuClickLevel0 = getResources().getDrawable(R.drawable.outside_menu_click_0);
    Drawable menuClickLevel1 = getResources().getDrawable(R.drawable.outside_menu_click_1);
    Drawable menuClickLevel2 = getResources().getDrawable(R.drawable.outside_menu_click_2);
    Drawable menuClickLevel3 = getResources().getDrawable(R.drawable.outside_menu_click_3);
    Drawable menuClickLevel4 = getResources().getDrawable(R.drawable.outside_menu_click_4);
    Drawable menuClickLevel5 = getResources().getDrawable(R.drawable.outside_menu_click_5);
    Drawable menuUnclickLevel0 = getResources().getDrawable(R.drawable.outside_menu_unclick_0);
    Drawable menuUnclickLevel1 = getResources().getDrawable(R.drawable.outside_menu_unclick_1);
    Drawable menuUnclickLevel2 = getResources().getDrawable(R.drawable.outside_menu_unclick_2);
    Drawable menuUnclickLevel3 = getResources().getDrawable(R.drawable.outside_menu_unclick_3);
    Drawable menuUnclickLevel4 = getResources().getDrawable(R.drawable.outside_menu_unclick_4);
    Drawable menuUnclickLevel5 = getResources().getDrawable(R.drawable.outside_menu_unclick_5);

    /**
     * Indexed by Click ordinal (btn1to100, btn1to1, btnFavor, btnVip) and by outsideMenuIds
     * position, so that Flow must reference at most four ids.
     */
    Drawable[] menuUnclickIcons = new Drawable[]{menu100UnclickIcon, menuUnclick0Icon, menuFavUnclickIcon, menuVipUnclickIcon};
    Drawable[] menuClickIcons = new Drawable[] {menu100ClickIcon, menuClick0Icon, menuFavClickIcon, menuVipClickIcon};
    /**
     * One icon per style 0..5, used by applyStyle only for the second outside menu button.
     */
    Drawable[] menuClickLevels = new Drawable[] {menuClickLevel0, menuClickLevel1, menuClickLevel2, menuClickLevel3,menuClickLevel4,menuClickLevel5};
    Drawable[] menuUnclickLevels = new Drawable[] {menuUnclickLevel0, menuUnclickLevel1, menuUnclickLevel2, menuUnclickLevel3,menuUnclickLevel4, menuUnclickLevel5};

    Drawable group1to100UnclickIcon = getResources().getDrawable(R.drawable.group_1to100_unclick);
    Drawable group1to100ClickIcon = getResources().getDrawable(R.drawable.group_1to100_click);
    Drawable group1to1UnclickIcon = getResources().getDrawable(R.drawable.group_1to1_unclick);
    Drawable group1to1ClickIcon = getResources().getDrawable(R.drawable.group_1to1_click);
    Drawable groupVipUnclickIcon = getResources().getDrawable(R.drawable.group_vip_unclick);
    Drawable groupVipClickIcon = getResources().getDrawable(R.drawable.group_vip_click);

    /**
     * Indexed by groupIds position; index 2 is the VIP group button that updateGroupIcons marks
     * for the btnVip tab.
     */
    Drawable[] groupUnclickIcons = new Drawable[]{group1to100UnclickIcon, group1to1UnclickIcon, groupVipUnclickIcon};
    Drawable[] groupClickIcons = new Drawable[] {group1to100ClickIcon, group1to1ClickIcon, groupVipClickIcon};

    Drawable gameTypeAllUnclickIcon = getResources().getDrawable(R.drawable.game_type_all_unclick);
    Drawable gameTypeSlotUnclickIcon = getResources().getDrawable(R.drawable.game_type_slot_unclick);
    Drawable gameTypeVideoUnclickIcon = getResources().getDrawable(R.drawable.game_type_video_unclick);
    Drawable gameTypePachinkoUnclickIcon = getResources().getDrawable(R.drawable.game_type_pachin_unclick);
    Drawable gameTypeElecUnclickIcon = getResources().getDrawable(R.drawable.game_type_elec_unclick);
    Drawable gameTypeBattleUnclickIcon = getResources().getDrawable(R.drawable.game_type_battle_unclick);
    Drawable gameTypeAllClickIcon = getResources().getDrawable(R.drawable.game_type_all_click);
    Drawable gameTypeSlotClickIcon = getResources().getDrawable(R.drawable.game_type_slot_click);
    Drawable gameTypeVideoClickIcon = getResources().getDrawable(R.drawable.game_type_video_click);
    Drawable gameTypePachinkoClickIcon = getResources().getDrawable(R.drawable.game_type_pachin_click);
    Drawable gameTypeElecClickIcon = getResources().getDrawable(R.drawable.game_type_elec_click);
    Drawable gameTypeBattleClickIcon = getResources().getDrawable(R.drawable.game_type_battle_click);

    /**
     * Six entries in gameTypeIds order; a Flow with more game-type ids would index past the end.
     */
    Drawable[] gameTypeUnclickIcons = new Drawable[]{gameTypeAllUnclickIcon, gameTypeSlotUnclickIcon, gameTypeVideoUnclickIcon, gameTypePachinkoUnclickIcon, gameTypeElecUnclickIcon, gameTypeBattleUnclickIcon};
    Drawable[] gameTypeClickIcons = new Drawable[] {gameTypeAllClickIcon, gameTypeSlotClickIcon, gameTypeVideoClickIcon, gameTypePachinkoClickIcon, gameTypeElecClickIcon, gameTypeBattleClickIcon};

    //================ Style Drawable ================
    Drawable insideMenuStyle0 = getResources().getDrawable(R.drawable.style_inside_menu_0);
    Drawable insideMenuStyle1 = getResources().getDrawable(R.drawable.style_inside_menu_1);
    Drawable insideMenuStyle2 = getResources().getDrawable(R.drawable.style_inside_menu_2);
    Drawable insideMenuStyle3 = getResources().getDrawable(R.drawable.style_inside_menu_3);
    Drawable insideMenuStyle4 = getResources().getDrawable(R.drawable.style_inside_menu_4);
    Drawable insideMenuStyle5 = getResources().getDrawable(R.drawable.style_inside_menu_5);

    Drawable insideMenuMagicStyle0 = getResources().getDrawable(R.drawable.style_inside_menu_magic_0);
    Drawable insideMenuMagicStyle1 = getResources().getDrawable(R.drawable.style_inside_menu_magic_1);
    Drawable insideMenuMagicStyle2 = getResources().getDrawable(R.drawable.style_inside_menu_magic_2);
    Drawable insideMenuMagicStyle3 = getResources().getDrawable(R.drawable.style_inside_menu_magic_3);
    Drawable insideMenuMagicStyle4 = getResources().getDrawable(R.drawable.style_inside_menu_magic_4);
    Drawable insideMenuMagicStyle5 = getResources().getDrawable(R.drawable.style_inside_menu_magic_5);

    Drawable groupBgStyle0 = getResources().getDrawable(R.drawable.style_bg_group_0);
    Drawable groupBgStyle1 = getResources().getDrawable(R.drawable.style_bg_group_1);
    Drawable groupBgStyle2 = getResources().getDrawable(R.drawable.style_bg_group_2);
    Drawable groupBgStyle3 = getResources().getDrawable(R.drawable.style_bg_group_3);
    Drawable groupBgStyle4 = getResources().getDrawable(R.drawable.style_bg_group_4);
    Drawable groupBgStyle5 = getResources().getDrawable(R.drawable.style_bg_group_5);

    Drawable gameTypeBgStyle0 = getResources().getDrawable(R.drawable.style_bg_game_type_0);
    Drawable gameTypeBgStyle1 = getResources().getDrawable(R.drawable.style_bg_game_type_1);
    Drawable gameTypeBgStyle2 = getResources().getDrawable(R.drawable.style_bg_game_type_2);
    Drawable gameTypeBgStyle3 = getResources().getDrawable(R.drawable.style_bg_game_type_3);
    Drawable gameTypeBgStyle4 = getResources().getDrawable(R.drawable.style_bg_game_type_4);
    Drawable gameTypeBgStyle5 = getResources().getDrawable(R.drawable.style_bg_game_type_5);

    Drawable gameTypeSelectedBg0 = getResources().getDrawable(R.drawable.game_type_selected_bg_0);
    Drawable gameTypeSelectedBg1 = getResources().getDrawable(R.drawable.game_type_selected_bg_1);
    Drawable gameTypeSelectedBg2 = getResources().getDrawable(R.drawable.game_type_selected_bg_2);
    Drawable gameTypeSelectedBg3 = getResources().getDrawable(R.drawable.game_type_selected_bg_3);
    Drawable gameTypeSelectedBg4 = getResources().getDrawable(R.drawable.game_type_selected_bg_4);
    Drawable gameTypeSelectedBg5 = getResources().getDrawable(R.drawable.game_type_selected_bg_5);

    Drawable outsideMenuBg0 = getResources().getDrawable(R.drawable.outside_menu_bg_0);
    Drawable outsideMenuBg1 = getResources().getDrawable(R.drawable.outside_menu_bg_1);
    Drawable outsideMenuBg2 = getResources().getDrawable(R.drawable.outside_menu_bg_2);
    Drawable outsideMenuBg3 = getResources().getDrawable(R.drawable.outside_menu_bg_3);
    Drawable outsideMenuBg4 = getResources().getDrawable(R.drawable.outside_menu_bg_4);
    Drawable outsideMenuBg5 = getResources().getDrawable(R.drawable.outside_menu_bg_5);

    Drawable outsideMenuSelectedBg0 = getResources().getDrawable(R.drawable.outside_menu_selected_bg_0);
    Drawable outsideMenuSelectedBg1 = getResources().getDrawable(R.drawable.outside_menu_selected_bg_1);
    Drawable outsideMenuSelectedBg2 = getResources().getDrawable(R.drawable.outside_menu_selected_bg_2);
    Drawable outsideMenuSelectedBg3 = getResources().getDrawable(R.drawable.outside_menu_selected_bg_3);
    Drawable outsideMenuSelectedBg4 = getResources().getDrawable(R.drawable.outside_menu_selected_bg_4);
    Drawable outsideMenuSelectedBg5 = getResources().getDrawable(R.drawable.outside_menu_selected_bg_5);

    Drawable outsideMenuExpandBg0 = getResources().getDrawable(R.drawable.outside_menu_expand_bg_0);
    Drawable outsideMenuExpandBg1 = getResources().getDrawable(R.drawable.outside_menu_expand_bg_1);
    Drawable outsideMenuExpandBg2 = getResources().getDrawable(R.drawable.outside_menu_expand_bg_2);
    Drawable outsideMenuExpandBg3 = getResources().getDrawable(R.drawable.outside_menu_expand_bg_3);
    Drawable outsideMenuExpandBg4 = getResources().getDrawable(R.drawable.outside_menu_expand_bg_4);
    Drawable outsideMenuExpandBg5 = getResources().getDrawable(R.drawable.outside_menu_expand_bg_5);

    Drawable outsideMenuExpandUnclick0 = getResources().getDrawable(R.drawable.outside_menu_expand_unclick_0);
    Drawable outsideMenuExpandUnclick1 = getResources().getDrawable(R.drawable.outside_menu_expand_unclick_1);
    Drawable outsideMenuExpandUnclick2 = getResources().getDrawable(R.drawable.outside_menu_expand_unclick_2);
    Drawable outsideMenuExpandUnclick3 = getResources().getDrawable(R.drawable.outside_menu_expand_unclick_3);
    Drawable outsideMenuExpandUnclick4 = getResources().getDrawable(R.drawable.outside_menu_expand_unclick_4);
    Drawable outsideMenuExpandUnclick5 = getResources().getDrawable(R.drawable.outside_menu_expand_unclick_5);

    /**
     * Each array holds six styles and is indexed by the style argument of applyStyle.
     */
    Drawable[] insideMenuStyles = new Drawable[]{insideMenuStyle0, insideMenuStyle1, insideMenuStyle2, insideMenuStyle3, insideMenuStyle4, insideMenuStyle5};
    Drawable[] insideMenuMagicStyles = new Drawable[]{insideMenuMagicStyle0, insideMenuMagicStyle1, insideMenuMagicStyle2, insideMenuMagicStyle3, insideMenuMagicStyle4, insideMenuMagicStyle5};
    Drawable[] groupBgStyles = new Drawable[]{groupBgStyle0, groupBgStyle1, groupBgStyle2, groupBgStyle3, groupBgStyle4, groupBgStyle5};
    Drawable[] gameTypeBgStyles = new Drawable[]{gameTypeBgStyle0, gameTypeBgStyle1, gameTypeBgStyle2, gameTypeBgStyle3, gameTypeBgStyle4, gameTypeBgStyle5};
    Drawable[] gameTypeSelectedBgs = new Drawable[]{gameTypeSelectedBg0, gameTypeSelectedBg1, gameTypeSelectedBg2, gameTypeSelectedBg3, gameTypeSelectedBg4, gameTypeSelectedBg5};
    Drawable[] outsideMenuBgs = new Drawable[]{outsideMenuBg0, outsideMenuBg1, outsideMenuBg2, outsideMenuBg3, outsideMenuBg4, outsideMenuBg5};
    Drawable[] outsideMenuSelectedBgs = new Drawable[]{outsideMenuSelectedBg0, outsideMenuSelectedBg1, outsideMenuSelectedBg2, outsideMenuSelectedBg3, outsideMenuSelectedBg4, outsideMenuSelectedBg5};
    Drawable[] outsideMenuExpandBgs = new Drawable[]{outsideMenuExpandBg0, outsideMenuExpandBg1, outsideMenuExpandBg2, outsideMenuExpandBg3, outsideMenuExpandBg4, outsideMenuExpandBg5};
    Drawable[] outsideMenuExpandUnclickIcons = new Drawable[]{outsideMenuExpandUnclick0, outsideMenuExpandUnclick1, outsideMenuExpandUnclick2, outsideMenuExpandUnclick3, outsideMenuExpandUnclick4, outsideMenuExpandUnclick5};

    // Views
    View expandBtn;
    /**
     * Shown in place of the expand button while the favourite tab is active.
     */
    View expandBtnUnClick;
    InsideMenuLayout insideMenu;
    ConstraintLayout groupBgArea;
    View groupBg;
    View outsideMenu;
    View gameTypeBg;
    /**
     * Made visible over the game-type row by updateGroupIcons only when the VIP tab is current.
     */
    View gameTypeBgCover;
    View expandBtnArea;
    View expandBtnIcon;
    View gameTypeSelectedBg;
    View groupSelectedBg;
    /**
     * Shown as soon as the inside menu expands and hidden 200 ms after it collapses.
     */
    View insideMenuMagic;
    View selectedBg;

    /**
     * Receives currentTab as a Click ordinal and the current game filter; it is called from
     * setCurrentTab on a tab change and from notifyTabChanged on a filter change.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(int menuCurrentTab, int gameTypeCurrentTab);
    }
    /**
     * Two-argument constructor, so the view can be inflated from XML; initView runs after the
     * field drawables are loaded.
     */
    public GameMenuTab(@NonNull @NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * When enabled, only the selected filter gets its clicked icon and the rest keep their current
     * icons; when disabled, all icons revert to unclicked, stop taking clicks and the highlight
     * hides. animateGroupIndicator passes false only for the VIP tab.
     */
    private void setGameTypeEnabled(boolean isEnabled) {
        if (isEnabled) {
            for (int i = 0; i < gameTypeIds.length; i++) {
                ImageView imageView = findViewById(gameTypeIds[i]);
                if (gameFilterIndex == i) {
                    ImageView gameView = findViewById(gameTypeIds[i]);
                    gameView.setImageDrawable(gameTypeClickIcons[i]);
                }
                imageView.setClickable(true);
            }
            gameTypeSelectedBg.setVisibility(VISIBLE);
        } else {
            for (int i = 0; i < gameTypeIds.length; i++) {
                ImageView imageView = findViewById(gameTypeIds[i]);
                imageView.setImageDrawable(gameTypeUnclickIcons[i]);
                imageView.setClickable(false);
            }
            gameTypeSelectedBg.setVisibility(INVISIBLE);
        }
    }

    /**
     * Sets every themed background from one style index; an index outside 0..5 throws
     * ArrayIndexOutOfBoundsException. The second outside button's icon is the clicked level icon
     * for btn1to1, the VIP clicked icon for btnVip, and the unclicked level icon otherwise.
     * Example: style 2 with btn1to1 current gives menuClickLevels[2].
     */
    private void applyStyle(int style) {
        // 設置背景樣式
        insideMenu.setBackground(insideMenuStyles[style]);
        insideMenuMagic.setBackground(insideMenuMagicStyles[style]);
        groupBg.setBackground(groupBgStyles[style]);
        gameTypeBg.setBackground(gameTypeBgStyles[style]);
        gameTypeSelectedBg.setBackground(gameTypeSelectedBgs[style]);
        outsideMenu.setBackground(outsideMenuBgs[style]);
        selectedBg.setBackground(outsideMenuSelectedBgs[style]);
        expandBtn.setBackground(outsideMenuExpandBgs[style]);
        expandBtnUnClick.setBackground(outsideMenuExpandUnclickIcons[style]);

        Drawable currentTabIcon = menuUnclickLevels[style];
        if (currentTab == Click.btn1to1.ordinal()) {  // btn1to1
            currentTabIcon = menuClickLevels[style];
        } else if (currentTab == Click.btnVip.ordinal()) {  // btnVip
            currentTabIcon = menuClickIcons[currentTab];
        }

        if (currentTab != Click.btn1to1.ordinal() && currentTab != Click.btnVip.ordinal()) {  // 若不是 btn1to1 也不是 btnVip
            currentTabIcon = menuUnclickLevels[style];
        }

        // Only button index 1 is restyled, and this overrides the icon updateOutsideMenuIcons set
        // just before calling here.
        ImageView imageView = findViewById(outsideMenuIds[1]);
        imageView.setImageDrawable(currentTabIcon);
    }

    /**
     * Slides the game-type highlight to the selected filter. The step is 0.1210 of the screen
     * width when ScreenScale.getScale() is at least baseRatio, else 0.1238. Example: on a
     * 1080 px screen at or above the base ratio the step is 130.68 px, so filter 3 lands at
     * groupBgOffset + 392.04 px. If gameFilterIndex matches no button, the highlight goes to one
     * step.
     */
    private void animateGameTypeIndicator() {
        float defaultTranslation;
        if (ScreenScale.getScale() >= ScreenScale.baseRatio) {
            defaultTranslation = 0.1210f * screenWidthPx;
        } else {
            defaultTranslation = 0.1238f * screenWidthPx;
        }
        float offsetX = defaultTranslation;
        // Every icon is first reset to unclicked, then only the matching filter gets its clicked
        // icon and sets the target offset.
        for (int i = 0; i < gameTypeIds.length; i++) {
            ImageView imageView = findViewById(gameTypeIds[i]);
            imageView.setImageDrawable(gameTypeUnclickIcons[i]);
            if (gameFilterIndex == i) {
                imageView = findViewById(gameTypeIds[i]);
                imageView.setImageDrawable(gameTypeClickIcons[i]);
                offsetX = groupBgOffset + defaultTranslation * i;
            }
        }
        // Animates to an absolute translationX, so repeated calls land on the same spot instead of
        // adding up.
        ObjectAnimator gameTypeAnim = ObjectAnimator.ofFloat(gameTypeSelectedBg, "translationX", offsetX);
        gameTypeAnim.setDuration(300);
        gameTypeAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The theme switches only when the slide ends, using gameFilterIndex as it is at
                // that moment.
                applyStyle(gameFilterIndex);
            }
        });
        gameTypeAnim.start();
    }

    /**
     * Resizes and slides the group highlight for the current tab. Example with
     * groupSelectedBgWidth 200 on a 1080 px screen: btn1to100 is 326 wide (200 with black lobby)
     * at 0; btn1to1 is 374 wide at 345.6 (338 at 230.04 with black lobby); btnVip is 172 wide at
     * 599.4. For btnFavor the width is unchanged and it slides back to 0.
     */
    private void animateGroupIndicator() {
        float translationX = 0f;
        if (currentTab == Click.btn1to100.ordinal()) {  // btn1to100
            groupSelectedBgParams.width = blackLobbyEnabled ? groupSelectedBgWidth : (int) (groupSelectedBgWidth * 1.63);
        }
        if (currentTab == Click.btn1to1.ordinal()) {  // btn1to1
            groupSelectedBgParams.width = (int) (groupSelectedBgWidth * (blackLobbyEnabled ? 1.69 : 1.87));
            translationX = screenWidthPx * (blackLobbyEnabled ? 0.213f : 0.32f);
        }
        boolean isEnabled = true;
        if (currentTab == Click.btnVip.ordinal()) {  // btnVip
            groupSelectedBgParams.width = (int) (groupSelectedBgWidth * 0.86);
            translationX = screenWidthPx * 0.555f;
            isEnabled = false;
        }
        // The changed width is applied 100 ms later, after the slide has started.
        postDelayed(this::applyGroupLayoutParams, 100);
        // The game-type row is disabled only for the VIP tab and re-enabled for every other tab.
        setGameTypeEnabled(isEnabled);
        ObjectAnimator groupAnim = ObjectAnimator.ofFloat(groupSelectedBg, "translationX", translationX);
        groupAnim.setDuration(200);
        groupAnim.start();
    }

    /**
     * Marks the outside button at currentTab as clicked and all others as unclicked. For VIP,
     * button index 1 also shows the VIP clicked icon and the style is forced to 0; other tabs use
     * the style of the current filter.
     */
    private void updateOutsideMenuIcons() {
        for (int i = 0; i < outsideMenuIds.length; i++) {
            ImageView imageView = findViewById(outsideMenuIds[i]);
            imageView.setImageDrawable(menuUnclickIcons[i]);
            if (currentTab == i) {
                imageView = findViewById(outsideMenuIds[i]);
                imageView.setImageDrawable(menuClickIcons[i]);
            }
        }
        if (currentTab == Click.btnVip.ordinal()) {  // btnVip
            ImageView imageView = findViewById(outsideMenuIds[1]);
            imageView.setImageDrawable(menuClickIcons[currentTab]);
            applyStyle(0);
        } else {
            applyStyle(gameFilterIndex);
        }
    }

    /**
     * Resizes and moves the outside menu highlight vertically. Example with selectedBgHeight 100:
     * btn1to100 is 100 high at 0; btn1to1 and btnVip are 100 high at 86, on the same button;
     * btnFavor is 65 high at 181.
     */
    private void animateSelectedBg() {
        float translationY = 0f;
        if (currentTab == Click.btn1to100.ordinal()) {  // btn1to100
            selectedBgParams.height = selectedBgHeight;
        }
        if (currentTab == Click.btn1to1.ordinal()) {  // btn1to1
            selectedBgParams.height = selectedBgHeight;
            translationY = selectedBgParams.height * 0.86f;
        }
        if (currentTab == Click.btnFavor.ordinal()) {
            selectedBgParams.height = (int) (selectedBgHeight * 0.65);
            translationY = selectedBgHeight * 1.81f;
        }
        if (currentTab == Click.btnVip.ordinal()) {  // btnVip
            selectedBgParams.height = selectedBgHeight;
            translationY = selectedBgParams.height * 0.86f;
        }
        // The new height is applied 100 ms after the move starts.
        postDelayed(this::applySelectedBgLayoutParams, 100);
        ObjectAnimator selectedBgAnim = ObjectAnimator.ofFloat(selectedBg, "translationY", translationY);
        selectedBgAnim.setDuration(200);
        selectedBgAnim.start();
    }

    /**
     * Ordinals 0..3 serve as tab indices across the class and match the outside menu id order and
     * the menu icon arrays.
     */
    enum Click {
        btn1to100,btn1to1,btnFavor,btnVip
    }

    /**
     * Searches the outside buttons, then their areas, then the group buttons, then the group
     * areas, and sets the row flags for the first match. Group indices 0 and 1 map straight to
     * btn1to100 and btn1to1, while group index 2 maps to btnVip (3). An id found in no list throws
     * IllegalArgumentException.
     */
    private int resolveTabIndex(View view) {
        for (int i = 0; i < outsideMenuIds.length; i++) {
            if (outsideMenuIds[i] == view.getId()) {
                isLobbyTab = true;
                isGroupTab = false;
                return i;
            }
        }
        for (int i = 0; i < outsideMenuAreaIds.length; i++) {
            if (outsideMenuAreaIds[i] == view.getId()) {
                isLobbyTab = true;
                isGroupTab = false;
                return i;
            }
        }
        // Reset only here, after the outside-menu lists have failed to match, so an outside click
        // leaves the previous group's VIP flag in place.
        isVipGroup = false;
        for (int i = 0; i < groupIds.length; i++) {
            if (groupIds[i] == view.getId()) {
                isLobbyTab = false;
                isGroupTab = true;

                if (i == 2) { // VIP Tab
                    isVipGroup = true;
                    return Click.btnVip.ordinal();
                }

                return i;
            }
        }
        for (int i = 0; i < groupAreaIds.length; i++) {
            if (groupAreaIds[i] == view.getId()) {
                isLobbyTab = false;
                isGroupTab = true;

                if (i == 2) { // VIP Tab
                    isVipGroup = true;
                    return Click.btnVip.ordinal();
                }

                return i;
            }
        }
        throw new IllegalArgumentException("找不到該TAB");
    }

    /**
     * Order matters: ids must be read before setupClickListeners, and views must be found before
     * scaling and reading their params. applyGroupOffset is posted so it runs after screenWidthPx
     * is set and the view is attached.
     */
    private void initView() {
        //layout
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.custom_view_game_menu_tab, this, true);
        //Control
        flowOutsideMenu = layout.findViewById(R.id.flowOutsideMenu);
        flowOutsideMenuArea = layout.findViewById(R.id.flowOutsideMenuArea);
        flowGroupArea = layout.findViewById(R.id.flowGroupArea);
        flowGroup = layout.findViewById(R.id.flowGroup);
        flowGameType = layout.findViewById(R.id.flowGameType);
        //IDs
        outsideMenuIds = flowOutsideMenu.getReferencedIds();
        outsideMenuAreaIds = flowOutsideMenuArea.getReferencedIds();
        groupAreaIds = flowGroupArea.getReferencedIds();
        groupIds = flowGroup.getReferencedIds();
        gameTypeIds = flowGameType.getReferencedIds();
        //Listeners
        setupClickListeners();
        //Setup
        selectedBg = layout.findViewById(R.id.selectedBg);
        groupSelectedBg = layout.findViewById(R.id.groupSelectedBg);
        gameTypeSelectedBg = layout.findViewById(R.id.gameTypeSelectedBg);
        expandBtn = layout.findViewById(R.id.expandBtn);
        expandBtnArea = layout.findViewById(R.id.expandBtnArea);
        expandBtnIcon = layout.findViewById(R.id.expandBtnIcon);
        expandBtnUnClick = layout.findViewById(R.id.expandBtnUnClick);
        insideMenu = layout.findViewById(R.id.insideMenu);
        insideMenuMagic = layout.findViewById(R.id.insideMenuMagic);
        groupBgArea = layout.findViewById(R.id.groupBgArea);
        groupBg = layout.findViewById(R.id.groupBg);
        gameTypeBg = layout.findViewById(R.id.gameTypeBg);
        outsideMenu = layout.findViewById(R.id.outsideMenu);
        gameTypeBgCover = layout.findViewById(R.id.gameTypeBgCover);
        //Scale
        screenScale = ScreenScale.getScale();
        ViewScaler.scaleViewHierarchy(selectedBg, screenScale);
        //default
        ((ImageView) findViewById(outsideMenuIds[0])).setImageDrawable(menuClickIcons[0]);
        ((ImageView) findViewById(gameTypeIds[0])).setImageDrawable(gameTypeClickIcons[0]);
        //參數
        selectedBgParams = selectedBg.getLayoutParams();
        selectedBgHeight = selectedBgParams.height;
        groupSelectedBgParams = groupSelectedBg.getLayoutParams();
        // Scaled here, unlike selectedBgHeight, which is taken as is.
        groupSelectedBgWidth = (int) (groupSelectedBgParams.width * ScreenScale.getScale());
        //Res
        resources = getResources();
        displayMetrics = resources.getDisplayMetrics();
        // Width comes from the display, not from this view, so offsets assume the menu spans the
        // screen.
        screenWidthPx = displayMetrics.widthPixels;
        //Expand btn
        expandBtn.setVisibility(VISIBLE);
        expandBtnArea.setVisibility(VISIBLE);
        expandBtnIcon.setVisibility(VISIBLE);
        expandBtnUnClick.setVisibility(INVISIBLE);
        insideMenuMagic.setVisibility(INVISIBLE);
        //Click
        expandBtnArea.setOnClickListener(this::onExpandAreaClick);
        //offset;
        post(this::applyGroupOffset);
    }

    /**
     * On a match, stores the position as gameFilterIndex and returns true; on no match,
     * gameFilterIndex is left unchanged.
     */
    private boolean selectGameTypeByView(View clicked) {
        for (int i = 0; i < gameTypeIds.length; i++) {
            if (gameTypeIds[i] == clicked.getId()) {
                gameFilterIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * groupIndex becomes the position in groupIds, so 0..2 with the black lobby shown.
     */
    private boolean selectGroupByView(View clicked) {
        for (int i = 0; i < groupIds.length; i++) {
            if (groupIds[i] == clicked.getId()) {
                groupIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Compares only against area ids, so a direct click on an outside menu button returns false
     * and logs no lobby event.
     */
    private boolean selectLobbyByView(View clicked) {
        for (int i = 0; i < outsideMenuIds.length; i++) {
            if (outsideMenuAreaIds[i] == clicked.getId()) {
                lobbyIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * The cover is hidden first and shown again only for VIP. For VIP (3) no loop index matches,
     * so group index 2 is marked explicitly.
     */
    private void updateGroupIcons() {
        gameTypeBgCover.setVisibility(GONE);
        for (int i = 0; i < groupIds.length; i++) {
            ImageView imageView = findViewById(groupIds[i]);
            imageView.setImageDrawable(groupUnclickIcons[i]);
            if (currentTab == i) {
                imageView = findViewById(groupIds[i]);
                imageView.setImageDrawable(groupClickIcons[i]);
            }
        }
        if (currentTab == Click.btnVip.ordinal()) {  // btnVip
            ImageView imageView = findViewById(groupIds[2]);
            imageView.setImageDrawable(groupClickIcons[2]);
            gameTypeBgCover.setVisibility(VISIBLE);
        }
    }

    /**
     * The game-type highlight starts at a fixed offset when ScreenScale.getScale() is at
     * least baseRatio; below that groupBgOffset stays 0. Example: 1080 px gives (1080 - 720) *
     * 0.06 = 21.6 px, 720 px gives 0, and narrower screens give a negative offset. A duration of 0
     * makes it a jump, not a slide.
     */
    private void applyGroupOffset() {
        if (ScreenScale.getScale() >= ScreenScale.baseRatio) {
            // groupBgOffset is also added to each step in animateGameTypeIndicator, so it shifts
            // every filter position, not only the first. Example: 1080 px gives 21.6 px.
            groupBgOffset = (float) ((screenWidthPx - 720) * 0.06);
            ObjectAnimator gameTypeAnim = ObjectAnimator.ofFloat(gameTypeSelectedBg, "translationX", groupBgOffset);
            gameTypeAnim.setDuration(0);
            gameTypeAnim.start();
        }
    }

    /**
     * Every button and area in the five Flows routes to onClick; the expand area gets its own
     * listener in initView.
     */
    private void setupClickListeners() {
        //menu tab
        for (int id : flowOutsideMenu.getReferencedIds()) {
            findViewById(id).setOnClickListener(this);
        }
        //group
        for (int id : flowGroup.getReferencedIds()) {
            findViewById(id).setOnClickListener(this);
        }
        //game type
        for (int id : flowGameType.getReferencedIds()) {
            findViewById(id).setOnClickListener(this);
        }
        //lobby area
        for (int id : flowOutsideMenuArea.getReferencedIds()) {
            findViewById(id).setOnClickListener(this);
        }
        //group area
        for (int id : flowGroupArea.getReferencedIds()) {
            findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * With no listener set, neither the callback nor the indicator animation runs.
     */
    private void notifyTabChanged() {
        if (tabListener != null) {
            tabListener.onTabSelected(currentTab, gameFilterIndex);
            animateGameTypeIndicator();
        }
    }

    /** Folds the inside menu in when it is out. */
    public void collapse() {
        if (insideMenuExpanded) {
            toggleInsideMenu();
        }
    }

    /**
     * Expanded state comes back from InsideMenuLayout. The expand icon rotates to 180 or 0 degrees
     * 150 ms later, and the magic overlay shows at once on expand but hides 200 ms after a
     * collapse.
     */
    public void toggleInsideMenu() {
        insideMenuExpanded = insideMenu.toggleExpanded();
        // 處理圖示旋轉
        float rotationAngle = insideMenuExpanded ? 180f : 0f;
        postDelayed(() -> rotateExpandIcon(rotationAngle), 150);
        // MAGIC 效果
        if (insideMenuExpanded) {
            insideMenuMagic.setVisibility(VISIBLE);
        } else {
            postDelayed(this::hideInsideMenuMagic, 200);
        }
    }

    @Override
    public void onClick(View v) {
        // gameRoomIndex starts from the current filter; a game-type click reads it again below.
        gameRoomIndex = gameFilterIndex;
        String[] gameRoomNames = {"全部", "輪轉", "視訊", "柏青", "電子", "棋牌"};
        // Game-type clicks notify and log only; they never reach setCurrentTab.
        if (selectGameTypeByView(v)) {
            gameRoomIndex = gameFilterIndex;
            notifyTabChanged();
            String[] lobbyNames = { "體驗廳", "一般廳", "近期玩過", "貴賓廳" };
            Map<String, String> params = new HashMap<>();
            // Labels are indexed by groupIndex, the last group clicked; this branch has four
            // labels and the group branch three.
            params.put("LobbyRoom", lobbyNames[groupIndex]);
            // A VipBlack group logs the first room label whatever filter is selected.
            if (groupIndex == GameMenuFragment.GameMenuTabDefine.VipBlack.ordinal())
                gameRoomIndex = 0;
            params.put("GameRoom", gameRoomNames[gameRoomIndex]);
            FirebaseAnalyticsHelper.logEventWithParams(getClass().getName(), "Lobby_Click_GameRoom", params);
        } else {
            if (selectGroupByView(v)) {
                String[] lobbyNames = { "體驗廳", "一般廳", "貴賓廳" };
                Map<String, String> params = new HashMap<>();
                params.put("LobbyRoom", lobbyNames[groupIndex]);
                // The third group button logs the first room label.
                if (groupIndex == 2)
                    gameRoomIndex = 0;
                params.put("GameRoom", gameRoomNames[gameRoomIndex]);
                FirebaseAnalyticsHelper.logEventWithParams(getClass().getName(), "Lobby_Click_GameRoom", params);
            } else if (selectLobbyByView(v)) {
                String[] lobbyNames = { "體驗廳", "一般廳", "近期玩過" };
                Map<String, String> params = new HashMap<>();
                params.put("LobbyRoom", lobbyNames[lobbyIndex]);
                if (groupIndex == GameMenuFragment.GameMenuTabDefine.VipBlack.ordinal() || lobbyIndex == 2)
                    gameRoomIndex = 0;
                params.put("GameRoom", gameRoomNames[gameRoomIndex]);
                // Each lobby index logs its own event name with the same params.
                if (lobbyIndex == 0)
                    FirebaseAnalyticsHelper.logEventWithParams(getClass().getName(), "Lobby_Click_Experience", params);
                if (lobbyIndex == 1)
                    FirebaseAnalyticsHelper.logEventWithParams(getClass().getName(), "Lobby_Click_General", params);
                if (lobbyIndex == 2)
                    FirebaseAnalyticsHelper.logEventWithParams(getClass().getName(), "Lobby_Click_Recent", params);
            }
            // Any click outside the game-type row marks tabClicked so setCurrentTab runs its
            // expand and collapse handling.
            tabClicked = true;
            setCurrentTab(resolveTabIndex(v));
        }
    }

    /**
     * animateGroupIndicator runs first so the highlight uses the new flag. Hiding also hides the
     * third group button and its area and splits the first two areas 43% and 57% of groupBgArea.
     */
    public void setBlackLobbyVisibility(boolean isVisible) {
        blackLobbyEnabled = isVisible;
        animateGroupIndicator();
        findViewById(groupIds[2]).setVisibility(isVisible ? VISIBLE : GONE);
        findViewById(groupAreaIds[2]).setVisibility(isVisible ? VISIBLE : GONE);
        if (!blackLobbyEnabled) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.constrainPercentWidth(groupAreaIds[0], 0.43f);
            constraintSet.constrainPercentWidth(groupAreaIds[1], 0.57f);
            constraintSet.applyTo(groupBgArea);
        }
    }

    /**
     * Applies a tab index, a Click ordinal. Example: after the VIP group is clicked (tab 3), a
     * click on lobby button 1 toggles the inside menu, since the previous tab was VIP. It then
     * remaps to 3 because isVipGroup is still true, which equals currentTab, so nothing is
     * redrawn.
     */
    public void setCurrentTab(int tab) {
        // btnVip is ignored while the black lobby is hidden, so currentTab never becomes VIP then.
        if (tab == Click.btnVip.ordinal() && !blackLobbyEnabled) {  // btnVip
            return;
        }
        // Selected state follows the requested tab even when it matches currentTab, and uses the
        // tab before any remap below.
        for (int i = 0; i < outsideMenuIds.length; i++) {
            findViewById(outsideMenuIds[i]).setSelected(i == tab);
        }
        if (tabClicked) {
            tabClicked = false;
            if (isLobbyTab) {
                // Clicking the current lobby tab again toggles the inside menu, except for the
                // favourite tab.
                if (tab == currentTab) {
                    if (tab != Click.btnFavor.ordinal()) {  // btnFavor
                        toggleInsideMenu();
                    }
                } else {
                    // Switching to favourite collapses an open inside menu and swaps the expand
                    // button for its inactive version.
                    if (tab == Click.btnFavor.ordinal()) {  // btnFavor
                        if (insideMenuExpanded) {
                            rotateOnCollapse = true;
                            toggleInsideMenu();
                        }
                        expandBtn.setVisibility(INVISIBLE);
                        expandBtnArea.setVisibility(INVISIBLE);
                        expandBtnIcon.setVisibility(INVISIBLE);
                        expandBtnUnClick.setVisibility(VISIBLE);
                    } else {
                        expandBtn.setVisibility(VISIBLE);
                        expandBtnArea.setVisibility(VISIBLE);
                        expandBtnIcon.setVisibility(VISIBLE);
                        expandBtnUnClick.setVisibility(INVISIBLE);
                        if (tab == Click.btn1to1.ordinal() && currentTab == Click.btnVip.ordinal()) {  // btn1to1
                            toggleInsideMenu();
                        }
                        if (tab == Click.btn1to1.ordinal() && isVipGroup) {  // btn1to1
                            tab = Click.btnVip.ordinal();  // btnVip
                        }
                    }
                }
            }
        }
        // With no listener, currentTab still changes but no callback or redraw follows.
        if (tab != currentTab) {
            currentTab = tab;
            if (tabListener != null) {
                tabListener.onTabSelected(tab, gameFilterIndex);
                updateOutsideMenuIcons();
                animateSelectedBg();
                scheduleIconUpdate();
                animateGroupIndicator();
            }
        }
    }

    /**
     * Must be set before tab changes are expected to redraw anything.
     */
    public void setTabListener(OnTabSelectedListener listener) { this.tabListener = listener;  }

    /**
     * Has no range check; the index must be valid for the six-entry game-type and style arrays.
     */
    public void setGameFilterIndex(int index) {
        gameFilterIndex = index;
        notifyTabChanged();
    }

    /**
     * Returns -1 until a tab has been applied.
     */
    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Runs 100 ms later, alongside the delayed layout-param updates.
     */
    private void scheduleIconUpdate() {
        postDelayed(this::updateGroupIcons, 100);
    }

    /**
     * Setting the same changed params object back on the view makes it lay out again with the new
     * width.
     */
    private void applyGroupLayoutParams() {
        groupSelectedBg.setLayoutParams(groupSelectedBgParams);
    }

    /**
     * Same as applyGroupLayoutParams, for the height of selectedBg.
     */
    private void applySelectedBgLayoutParams() {
        selectedBg.setLayoutParams(selectedBgParams);
    }

    /**
     * Toggles directly and does not go through setCurrentTab, so currentTab is unchanged.
     */
    private void onExpandAreaClick(View v) {
        toggleInsideMenu();
    }

    private void rotateExpandIcon(float rotation) { expandBtnIcon.setRotation(rotation); }

    private void hideInsideMenuMagic() {
        insideMenuMagic.setVisibility(INVISIBLE);
    }

    private OnTabSelectedListener tabListener;
}
