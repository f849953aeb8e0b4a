/*
 * Checks that a VirtualTreasureObserver registered on the WebsiteFacade singleton turns a push on
 * its own command id into an onExpiredItems call. The same bytes dispatched under 1001 must reach
 * no callback. The JSON push goes straight to NativeEventCenter.dispatch, the Robolectric main
 * looper is idled so posted callbacks run, and the observer is removed before the assertions.
 */
package sgt.utils.website.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.fdsapi.VirtualTreasure;
import sgt.utils.website.internal.NativeEventCenter;

/** The virtual treasure push reaches the registered screen as expired items, other pushes don't. */
@RunWith(RobolectricTestRunner.class)
public class VirtualTreasureObserverTest {

    @Test
    public void expiredItemsPushReachesTheListener() throws Exception {
        // Slot 0 takes expired items, and slot 1 is shared by onItems and onItemTypes, so a call
        // to either fills slot 1 and fails the final assertNull.
        final Object[] got = new Object[2];
        VirtualTreasureObserver observer = new VirtualTreasureObserver(new VirtualTreasureObserver.VirtualTreasureListener() {
            @Override
            public void onItems(ArrayList<VirtualTreasure.ItemInfo> items) {
                got[1] = items;
            }

            @Override
            public void onItemTypes(ArrayList<VirtualTreasure.ItemTypeInfo> types, ArrayList<VirtualTreasure.TitleInfo> titles) {
                got[1] = types;
            }

            @Override
            public void onExpiredItems(ArrayList<VirtualTreasure.ItemInfo> items) {
                got[0] = items;
            }
        });
        WebsiteFacade.create(RuntimeEnvironment.getApplication());
        WebsiteFacade.getInstance().addObserver(observer);
        byte[] push = "{\"ExpiredItems\":[{\"ItemType\":5,\"ExpirationDate\":1700000000000,\"Count\":2}]}"
                .getBytes(StandardCharsets.UTF_8);
        // The same payload goes first to command 1001 and then to the observer's COMMAND; the test
        // expects a callback only from the second.
        NativeEventCenter.getInstance().dispatch(1001, push);
        NativeEventCenter.getInstance().dispatch(VirtualTreasureObserver.COMMAND, push);
        // Callbacks arrive through the main looper; without idling it, got[0] stays null and the
        // size call below throws NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        WebsiteFacade.getInstance().removeObserver(observer);

        @SuppressWarnings("unchecked")
        ArrayList<VirtualTreasure.ItemInfo> expired = (ArrayList<VirtualTreasure.ItemInfo>) got[0];
        assertEquals(1, expired.size());
        assertEquals(5, expired.get(0).ItemType);
        // The item carries the JSON values unchanged: type 5, count 2 and the expiration as a
        // long.
        assertEquals(1700000000000L, expired.get(0).ExpirationDate);
        assertEquals(2, expired.get(0).Count);
        assertNull(got[1]);
    }
}
