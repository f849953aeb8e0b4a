/*
 * Picks the art for a group's row. Each group id maps to one of six drawables in four parallel
 * sets, all through one shared wrap-around index.
 */
package sgt.o8app.ui.game;

import com.sgt.apk.R;

/** The battle hall's rooms (group ids) and the art of each room's row. */
public final class GroupIds {
    /** Six rooms; 1193 and 1232 open four. */
    public static final int[] standardIds = {1, 2, 3, 4, 5, 6};
    public static final int[] alternateIds = {1, 2, 3, 4};

    /**
     * Each set holds six drawables, with entry i serving group i + 1. All four sets must keep the
     * same order to stay in step.
     */
    private static final int[] BACKGROUNDS = {R.drawable.style_bg_group_0, R.drawable.style_bg_group_1,
            R.drawable.style_bg_group_2, R.drawable.style_bg_group_3, R.drawable.style_bg_group_4,
            R.drawable.style_bg_group_5};
    private static final int[] RANK_ICONS = {R.drawable.style_bg_game_type_0, R.drawable.style_bg_game_type_1,
            R.drawable.style_bg_game_type_2, R.drawable.style_bg_game_type_3, R.drawable.style_bg_game_type_4,
            R.drawable.style_bg_game_type_5};
    private static final int[] ALT_BACKGROUNDS = {R.drawable.style_inside_menu_0, R.drawable.style_inside_menu_1,
            R.drawable.style_inside_menu_2, R.drawable.style_inside_menu_3, R.drawable.style_inside_menu_4,
            R.drawable.style_inside_menu_5};
    private static final int[] ALT_RANK_ICONS = {R.drawable.style_inside_menu_magic_0,
            R.drawable.style_inside_menu_magic_1, R.drawable.style_inside_menu_magic_2,
            R.drawable.style_inside_menu_magic_3, R.drawable.style_inside_menu_magic_4,
            R.drawable.style_inside_menu_magic_5};

    private GroupIds() {
    }

    private static int pick(int[] art, int groupId) {
        // floorMod keeps the index within the array even for ids outside 1 to 6. For example,
        // group 1 gives 0, group 7 gives 0, group 0 gives 5, and group -1 gives 4.
        return art[Math.floorMod(groupId - 1, art.length)];
    }

    public static int backgroundFor(int groupId) {
        return pick(BACKGROUNDS, groupId);
    }

    public static int rankIconFor(int groupId) {
        return pick(RANK_ICONS, groupId);
    }

    public static int altBackgroundFor(int groupId) {
        return pick(ALT_BACKGROUNDS, groupId);
    }

    public static int altRankIconFor(int groupId) {
        return pick(ALT_RANK_ICONS, groupId);
    }
}
