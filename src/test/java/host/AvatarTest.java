/*
 * Opens the member's profile and sets the avatar twice, first from the album and then from the
 * camera. Each round feeds a 640x480 picture and confirms the crop. It then waits until the stored
 * AVATAR_URL is the website's base URL plus the member's avatar path. The shown drawable must also
 * be a new bitmap and not the default avatar resource.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.sgt.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sgt.utils.website.model.GlobalModel;
import sgt.utils.website.model.ModelHelper;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest extends StartJob {
    @Test
    public void anAlbumPictureAndThenACameraPictureBecomeTheShownAvatar() throws Exception {
        reachLobby();
        phone.step("click:newGameMenu_iv_headIcon");
        waitFor(() -> texts().contains("Change nickname"));
        // The array order fixes the round order.
        for (String source : new String[] {"swipeBox_btn_02", "swipeBox_btn_01"}) { // the album, then the camera
            // Kept so the newly loaded drawable can be told apart from it by identity.
            Drawable before = avatar().getDrawable();
            phone.step("wait:600");
            phone.step("click:member_portfolio_iv_avatar");
            phone.step("wait:600");
            phone.step("click:" + source);
            phone.step("wait:600");
            phone.step("picture:640x480");
            // Exactly one finish button shown means the crop preview is up.
            waitFor(() -> shown("capture_btn_finish") == 1); // the cropped picture's preview
            phone.step("click:capture_btn_finish");
            // the website keeps the upload as the avatar, and the profile shows the picture loaded from there
            waitFor(() -> (phone.website.baseUrl() + member.avatarUrl).equals(ModelHelper.getString(GlobalModel.MemberFields.AVATAR_URL))
                    && avatar().getDrawable() != before && avatar().getDrawable() instanceof BitmapDrawable
                    && shadowOf(avatar().getDrawable()).getCreatedFromResId() != R.drawable.ic_default_avatar);
        }
    }

    /**
     * Looked up from the current top activity on each call instead of being held.
     */
    ImageView avatar() {
        return phone.top().findViewById(R.id.member_portfolio_iv_avatar);
    }
}
