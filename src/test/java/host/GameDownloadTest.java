/*
 * Follows one game module through its life: download, update and deletion. Module 1's newer
 * version is set to appear once 1.0.0 is on the phone. The test downloads the first one-to-one
 * game from the lobby menu and sees 1.0.0 in the settings. Back in the lobby, the cell offers an
 * update; once installed, 1.0.1 is listed with its version text fitting and Slot's picture drawn,
 * and the module is then deleted. openDownloads serves both version checks and requires exactly
 * one installed module.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sgt.apk.R;
import sgt.o8app.ui.NewMainActivity;
import sgt.o8app.ui.game.GameMenuFragment;
import sgt.o8app.ui.game.gameMenu.GameMenuManager;
import sgt.o8app.ui.settings.GameVersionCheckActivity;

@RunWith(RobolectricTestRunner.class)
public class GameDownloadTest extends StartJob {
    @Test
    public void aGameDownloadedFromTheLobbysMenuBecomesPlayableIsUpdatedAndIsDeletedInTheSettings() throws Exception {
        phone.newModules("1"); // -DnewModule: Slot's module 1.0.1 comes out once the phone has 1.0.0
        reachLobby();
        phone.step("click:outsideMenu1to1");
        phone.step("wait:600");
        // Download icons appear only after the cells' module check, so the count is read after
        // this wait.
        waitFor(() -> shown("gameMenuItem_iv_download") > 0); // the cells' module check has come
        int downloads = shown("gameMenuItem_iv_download");
        phone.step("click:gameMenuItem_iv_download#1");
        // Waiting for the cell to leave DOWNLOAD_PROGRESS, then asserting SINGLE_BUTTON, makes a
        // failed download show as a wrong type rather than a timeout.
        waitFor(() -> GameMenuManager.getInstance().getOne2OneItems().get(0).layoutType
                != GameMenuFragment.MenuType.DOWNLOAD_PROGRESS);
        assertEquals(GameMenuFragment.MenuType.SINGLE_BUTTON, GameMenuManager.getInstance().getOne2OneItems().get(0).layoutType);
        // Exactly one download icon disappears: only the tapped cell changed.
        assertEquals(downloads - 1, shown("gameMenuItem_iv_download"));
        openDownloads();
        waitFor(() -> texts().contains("1.0.0"));
        phone.step("back");
        phone.step("wait:600");
        phone.step("back");
        // Two backs leave the settings; the lobby shows a dialog on its return, which the next
        // back closes.
        waitFor(() -> phone.top() instanceof NewMainActivity && phone.dialog() != null);
        phone.step("back"); // the page the lobby shows on its return
        waitFor(() -> GameMenuManager.getInstance().getOne2OneItems().get(0).layoutType == GameMenuFragment.MenuType.UPDATE_BUTTON);
        phone.step("wait:600");
        phone.step("click:gameMenuItem_iv_download#1"); // the update
        waitFor(() -> GameMenuManager.getInstance().getOne2OneItems().get(0).layoutType == GameMenuFragment.MenuType.SINGLE_BUTTON);
        openDownloads();
        waitFor(() -> texts().contains("1.0.1"));
        TextView version = phone.top().findViewById(R.id.game_version_tv_gameVersion); // beside the picture and DELETE in its half of the grid
        // The text area, the width minus both paddings, must be at least the measured text width,
        // so the version is not cut off.
        assertTrue(version.getWidth() - version.getTotalPaddingLeft() - version.getTotalPaddingRight() >= version.getPaint().measureText(version.getText().toString()));
        ImageView picture = phone.top().findViewById(R.id.game_version_tv_gameName); // Slot's own, not the error one
        // The top-left pixel of Slot's own drawable is the reference. Pixel (1,1) of the drawn
        // view is compared with it to tell Slot's picture from any other.
        int slot = BitmapFactory.decodeResource(picture.getResources(), R.drawable.menu_icon_img_slot).getPixel(0, 0);
        // Retried because the picture may be set after the list appears.
        waitFor(() -> {
            Bitmap shown = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
            picture.draw(new Canvas(shown));
            return shown.getPixel(1, 1) == slot;
        });
        phone.step("click:listGame_iv_delete#1");
        phone.step("wait:600");
        phone.step("click:dialog_btn_right");
        // No delete button remains once the deletion is confirmed.
        waitFor(() -> shown("listGame_iv_delete") == 0);
    }

    /** The settings' game downloads: the modules on the phone, each with its version. */
    void openDownloads() throws Exception {
        phone.step("wait:600");
        phone.step("click:newGameMenu_btn_settings");
        phone.step("wait:1000");
        // The clean entry is clicked only after it is shown.
        waitFor(() -> shown("fragment_settings_ll_clean") == 1);
        phone.step("click:fragment_settings_ll_clean");
        waitFor(() -> phone.top() instanceof GameVersionCheckActivity && shown("listGame_iv_delete") == 1);
    }
}
