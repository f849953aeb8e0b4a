/*
 * Feeds UTF-8 JSON bytes to the parsers and checks the model fields they fill. MaintainParser
 * appends to a caller's list. PlayerPointParser and VipLevelParser fill holder objects, while
 * MemberLevelParser returns an int. NotificationParser tells messages apart by CmdID before its
 * state parser reads the Data object.
 */
package data.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import sgt.utils.website.model.MaintainGame;
import sgt.utils.website.model.PlayerPoints;
import sgt.utils.website.model.VideoLiveState;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    private static byte[] json(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void maintainGamesAreAppendedAndABrokenEntryStopsTheList() {
        List<MaintainGame> games = new ArrayList<>();
        // The second entry lacks GroupID and the other fields, and the list ends with only the
        // first game.
        MaintainParser.parseMaintainGames(json("[{\"GameID\":7,\"GroupID\":2,\"GameCountDown\":300,\"GameStartTime\":1700000000000},"
                + "{\"GameID\":8}]"), games);
        assertEquals(1, games.size());
        assertEquals(7, games.get(0).gameId);
        assertEquals(2, games.get(0).groupId);
        assertEquals(300, games.get(0).gameCountDown);
        // 1700000000000 is beyond int range, so the field must hold a long.
        assertEquals(1700000000000L, games.get(0).gameStartTime);
    }

    @Test
    public void playerPointsAndLevels() {
        PlayerPoints points = new PlayerPoints();
        PlayerPointParser.parsePlayerPoint(json("{\"Point\":1200.5,\"UPoint\":3,\"MGameLM\":4,\"EGameLM\":5,\"RGameLM\":6}"), points);
        // A delta of 0 demands an exact match; 1200.5 is exact in binary.
        assertEquals(1200.5, points.point, 0);
        assertEquals(6, points.rGameLm, 0);
        assertEquals(12, MemberLevelParser.parseMemberLevel(json("{\"MemberLevel\":12}")));
        // With MemberLevel absent the result is 0.
        assertEquals(0, MemberLevelParser.parseMemberLevel(json("{}")));
        VipLevelParser.VipLevelHolder vip = new VipLevelParser.VipLevelHolder();
        VipLevelParser.parseVipLevel(json("{\"VipLevel\":3}"), vip);
        assertEquals(VipLevelParser.vipLevelName(3), vip.levelName);
        // Level 9 has no name and yields the empty string.
        assertEquals("", VipLevelParser.vipLevelName(9));
    }

    @Test
    public void notificationsAreToldApartByCmdId() {
        assertTrue(NotificationParser.isCmdId(json("{\"CmdID\":5}"), 5));
        assertFalse(NotificationParser.isCmdId(json("{\"CmdID\":5}"), 6));
        // Empty input and text that is not JSON both give false instead of throwing.
        assertFalse(NotificationParser.isCmdId(new byte[0], 5));
        assertFalse(NotificationParser.isCmdId(json("not json"), 5));
        VideoLiveState state = new VideoLiveState();
        NotificationParser.parseVideoLiveState(json("{\"CmdID\":5,\"Data\":{\"OpenState\":1}}"), state);
        assertEquals(1, state.openState);
    }
}
