package app.chat;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sgt.apk.R;

import app.util.ScreenScale;
import sgt.o8app.ui.common.ViewScaler;

/**
 * A member's appraisal detail (account age, points, level, rating) as plain lines; the close icon
 * or a tap outside dismisses it.
 */
public class AppraisalDetailDialog extends Dialog {
    private final TextView contentView;

    public AppraisalDetailDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(context, R.layout.common_dialog_new_card, null);
        ViewScaler.scaleViewHierarchy(view, ScreenScale.getScale());
        setContentView(view);
        setCanceledOnTouchOutside(true);
        contentView = view.findViewById(R.id.common_dialog_new_card_tv_message);
        view.findViewById(R.id.common_dialog_new_card_iv_close).setOnClickListener(v -> dismiss());
    }

    public void setContent(String content) {
        contentView.setText(content);
    }
}
