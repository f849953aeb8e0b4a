package host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import app.util.ScreenScale;

import com.sgt.apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextSizeTest extends StartJob {
    @Test
    public void aTextSizePickedInTheOptionsShowsThereAndInTheChat() throws Exception {
        member.phone = "0912000111";
        reachLobby();
        for (String step : "click:newGameMenu_btn_settings;wait:600;click:fragment_settings_ll_chat_option".split(";")) {
            phone.step(step);
        }
        // the first visit after the log-in: Event notifications reads ON, as the website holds it
        ImageView event = phone.top().findViewById(R.id.option_img_activity_notification);
        waitFor(() -> shadowOf(event.getDrawable()).getCreatedFromResId() == R.drawable.on);
        for (String step : "wait:600;click:option_btn_textsize;wait:600;click:Large".split(";")) {
            phone.step(step);
        }
        waitFor(() -> texts().contains("Large")); // the options again, showing the size picked
        // the options, the settings, then the offer the lobby shows on return
        for (String step : "wait:600;back;wait:600;back;wait:600;back;wait:600;click:toolBarItem_iv_icon#4".split(";")) {
            phone.step(step);
        }
        waitFor(() -> phone.dialog() == null && texts().contains("Channel"));
        phone.step("type:realTime_et_input=hello lobby");
        phone.step("click:realTime_btn_send");
        waitFor(() -> texts().contains("hello lobby"));
        TextView line = phone.top().findViewById(R.id.chatListItem_tv_textview);
        // the big chat size, scaled to this screen as every lobby view
        assertEquals(phone.top().getResources().getDimension(R.dimen.chat_text_size_big) * ScreenScale.getScale(), line.getTextSize(), 0.5f);
    }
}
