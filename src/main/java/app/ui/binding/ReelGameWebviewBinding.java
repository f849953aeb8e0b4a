/*
 * Holds the reel game screen's web view, which ReelGameWebviewBindingImpl passes in after it maps
 * the layout; this base only stores it.
 */
package app.ui.binding;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/** Views of activity_reel_game_webview (ReelGameWebViewActivity): the game's web view. */
public abstract class ReelGameWebviewBinding extends ViewDataBinding {
    @NonNull
    public final WebView webView;

    protected ReelGameWebviewBinding(Object bindingComponent, View root, int localFieldCount, WebView webView) {
        super(bindingComponent, root, localFieldCount);
        this.webView = webView;
    }
}
