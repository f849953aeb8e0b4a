/*
 * A non-cancelable, frameless loading dialog that shows a rotating image and a message.
 * newInstance stores the message and scale in the fragment arguments, and onCreateView reads them
 * to fill in the text and scale the inflated layout. The show listener is kept in a field and
 * attached to the dialog in onCreateDialog, or attached directly if the dialog already exists.
 * setMessage changes the text once the view exists, and the rotation is cleared when the fragment
 * is destroyed.
 */
package sgt.o8app.ui.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sgt.apk.R;

public class LoadingDialogFragment extends DialogFragment {

	 private Dialog dialog = null;
    private ImageView animationView = null;
    private TextView messageView = null;
    private Animation rotateAnimation = null;
    private DialogInterface.OnShowListener showListener = null;

    public static LoadingDialogFragment newInstance(String message, double scale) {
        // Delegates to the full overload with a null show listener.
        return newInstance(message, scale, null);
    }

    public static LoadingDialogFragment newInstance(String message, double scale, DialogInterface.OnShowListener onShowListener) {
        LoadingDialogFragment instance = new LoadingDialogFragment();
        // The listener lives in a field and not in the arguments bundle, so a fragment that the
        // system recreates from its arguments comes back without it.
        instance.setOnShowListener(onShowListener);
        Bundle args = new Bundle();
        args.putString("message", message);
        // Arguments survive fragment recreation, which is why onCreateView reads the message and
        // scale from here rather than from fields.
        args.putDouble("scale", scale);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // Attaches whatever listener was set before the dialog existed; later changes go through
        // setOnShowListener.
        dialog.setOnShowListener(showListener);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps cannot close it, so it must be dismissed in code. setStyle
        // has to run before onCreateDialog, which is why it sits in onCreate.
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.progressDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments is non-null only for instances made through newInstance, and a scale of 1.0
        // leaves sizes unchanged.
        double scale = getArguments().getDouble("scale");

        View view = inflater.inflate(R.layout.new_dialog_progress_load_anim, container, false);
        messageView = (TextView) view.findViewById(R.id.progress_tv_message);
        rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading_rotate);

        animationView = (ImageView) view.findViewById(R.id.progress_iv_animation);
        animationView.startAnimation(rotateAnimation);

        String message = getArguments().getString("message");
        messageView.setText(message);

        ViewScaler.scaleViewHierarchy(view, scale);
        return view;
    }

    @Override
    public void onDestroy() {
        // The view may never have been created, hence the null check.
        if(animationView != null) {
            animationView.clearAnimation();
        }
        rotateAnimation = null;
        super.onDestroy();
    }

    /**
     * message 변경.
     */
    public void setMessage(String message) {
        // Before onCreateView runs, the call has no effect, and the message from the arguments is
        // shown instead.
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    /**
     * OnShowListener 지정.
     */
    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        showListener = listener;
        if (dialog != null) {
            dialog.setOnShowListener(listener);
        }
    }
}
