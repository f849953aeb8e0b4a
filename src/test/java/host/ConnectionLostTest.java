package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionLostTest extends StartJob {
    @Test
    public void theLobbyIsCoveredFromTapsWhileTheNetworkIsDownAndFreedWhenItReturns() throws Exception {
        reachLobby();
        ViewGroup content = phone.top().findViewById(android.R.id.content);
        View overlay = ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        assertFalse(overlay.isShown());
        phone.step("offline");
        waitFor(() -> heartbeat() && overlay.isShown());
        // the dim takes a finger's tap: the bag's tab under it is out of reach
        assertThrows(IllegalArgumentException.class, () -> phone.step("tap:toolBarItem_iv_icon#2"));
        phone.step("online");
        waitFor(() -> heartbeat() && !overlay.isShown());
        phone.step("tap:toolBarItem_iv_icon#2");
    }

    /** Half a minute on the lobby's clock: its next keep-online heartbeat goes out. */
    private boolean heartbeat() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        return true;
    }
}
