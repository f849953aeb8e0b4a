/*
 * Seals onCreate, onDestroy and onDestroyView, and forwards each one, after super, to an
 * overridable hook: onInit, onTearDown or onCleanupView. A hook runs only while ModelHelper is
 * initialized and a WebsiteFacade exists.
 */
package app.base;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import sgt.utils.website.WebsiteFacade;
import sgt.utils.website.model.ModelHelper;

public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isServiceUnavailable()) {
            // A failed check at create dismisses the dialog at once; dismissAllowingStateLoss
            // tolerates state already saved.
            dismissAllowingStateLoss();
            return;
        }
        onInit(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (!isServiceUnavailable())
            onTearDown();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (!isServiceUnavailable())
            onCleanupView();
    }

    public boolean isServiceUnavailable() {
        if (!ModelHelper.isInitialized() || WebsiteFacade.getInstance() == null)
            return true;
        return false;
    }

    public void onInit(Bundle savedInstanceState) {

    }

    public void onTearDown() {

    }

    public void onCleanupView() {

    }
}
