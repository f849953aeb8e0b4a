/*
 * Holds direct references to the teaching layout's views, found once when the binding is made. The
 * static table maps each view id to a slot. The public constructor has mapBindings walk the root
 * and fill a nine-slot array, and the private constructor casts each slot to its field. The layout
 * binds no data, so the update hooks do nothing.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.sgt.apk.R;

/** Views of activity_teaching (the new-user guide): the step images, the skip button and its dialog. */
public class ActivityTeachingBinding extends ViewDataBinding {
    /**
     * Slot 0 is left for the root, so the ids take slots 1 to 8. Each number here must match the
     * index the private constructor reads.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.step1, 1);
        sViewsWithIds.put(R.id.step2, 2);
        sViewsWithIds.put(R.id.step13, 3);
        sViewsWithIds.put(R.id.skipBtn, 4);
        sViewsWithIds.put(R.id.mask, 5);
        sViewsWithIds.put(R.id.skipDialog, 6);
        sViewsWithIds.put(R.id.ivCancelBtn, 7);
        sViewsWithIds.put(R.id.ivEnterBtn, 8);
    }

    @NonNull
    public final ImageView step1;
    @NonNull
    public final ImageView step2;
    @NonNull
    public final ImageView step13;
    @NonNull
    public final ImageView skipBtn;
    @NonNull
    public final View mask;
    @NonNull
    public final ConstraintLayout skipDialog;
    @NonNull
    public final ImageView ivCancelBtn;
    @NonNull
    public final ImageView ivEnterBtn;

    public ActivityTeachingBinding(DataBindingComponent bindingComponent, @NonNull View root) {
        // 9 is the slot count: the root plus the eight views with ids.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, null, sViewsWithIds));
    }

    private ActivityTeachingBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 observable fields, since this layout has no variables.
        super(bindingComponent, root, 0);
        // Each cast throws ClassCastException if the layout's view for that id changes to another
        // type.
        step1 = (ImageView) bindings[1];
        step2 = (ImageView) bindings[2];
        step13 = (ImageView) bindings[3];
        skipBtn = (ImageView) bindings[4];
        mask = (View) bindings[5];
        skipDialog = (ConstraintLayout) bindings[6];
        ivCancelBtn = (ImageView) bindings[7];
        ivEnterBtn = (ImageView) bindings[8];
        ((View) bindings[0]).setTag(null);
        // Tags the root with this binding so the binding can be found again from the view.
        setRootTag(root);
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public boolean hasPendingBindings() {
        // With no variables there is never pending work, so executeBindings is never needed.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields, so no change ever asks for a rebind.
        return false;
    }
}
