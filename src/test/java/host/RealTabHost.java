package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's legacy TabHost shadow keeps tabs in a list of its own and never puts their indicators
 * into the TabWidget, where the lobby's tab bar looks them up. These empty shadows (robolectric.properties)
 * replace it, so TabHost and TabSpec run their real framework code, as on a phone.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
