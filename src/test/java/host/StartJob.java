package host;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

/**
 * The start jobs as a person runs them on the phone host, one job per test class: pom.xml runs each of these
 * classes in a JVM of its own, as a phone starts the app in a fresh process.
 */
public abstract class StartJob {
    final PhoneHost phone = new PhoneHost();

    @Before
    public void setUp() throws Exception {
        phone.standIns("erin001", "secret1", "Erin", 1234.5);
    }

    @After
    public void tearDown() {
        phone.website.stop();
        phone.chat.stop();
    }

    List<String> texts() {
        List<String> out = new ArrayList<>();
        Dialog dialog = phone.dialog();
        View root = (dialog != null ? dialog.getWindow() : phone.top().getWindow()).getDecorView();
        for (View v : PhoneHost.visible(root, new ArrayList<>())) {
            if (v instanceof TextView && ((TextView) v).length() > 0) {
                out.add(((TextView) v).getText().toString());
            }
        }
        return out;
    }
}
