// Stand-in for Marqueen's text factory (com.gongwen.marqueen, not served by any registry): one
// single-line TextView per text.
package marquee;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.gongwen.marqueen.MarqueeFactory;

public class TextMarqueeFactory<E extends CharSequence> extends MarqueeFactory<TextView, E> {

    public TextMarqueeFactory(Context context) {
        super(context);
    }

    @Override
    protected TextView generateMarqueeItemView(E data) {
        TextView view = new TextView(mContext);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setText(data);
        return view;
    }
}
