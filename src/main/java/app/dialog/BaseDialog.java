package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;

import java.util.regex.Pattern;

/** Base of the app's own dialogs: no title, a see-through window for the layout's own background. */
public class BaseDialog extends android.app.Dialog {

    private static final Pattern HTML_TAG = Pattern.compile("</?[a-zA-Z][^<>]*>|&[a-zA-Z]+;|&#[0-9]+;");

    public BaseDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /** Whether the text holds HTML markup (a tag or an entity), to be shown through Html.fromHtml. */
    protected boolean isHtml(CharSequence text) {
        return text != null && HTML_TAG.matcher(text).find();
    }
}
