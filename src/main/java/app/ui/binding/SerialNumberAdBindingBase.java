/*
 * Holds the serial-number offer view's list, title image and countdown text for a concrete
 * subclass that finds them and passes them in. This base only stores the three views in final
 * fields and does no binding itself.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of op_serial_number_ad_layout (OpSerialNumberAd): the offer list, the title image and the
 * countdown text.
 */
public abstract class SerialNumberAdBindingBase extends ViewDataBinding {
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    public final ImageView titleBox;
    @NonNull
    public final TextView countText;

    protected SerialNumberAdBindingBase(Object bindingComponent, View root, int localFieldCount,
            RecyclerView recyclerView, ImageView titleBox, TextView countText) {
        super(bindingComponent, root, localFieldCount);
        this.recyclerView = recyclerView;
        this.titleBox = titleBox;
        this.countText = countText;
    }
}
