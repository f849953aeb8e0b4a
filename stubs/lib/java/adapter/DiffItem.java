// Stand-in for the item base of SilenceDut's DiffAdapter (not served by any registry): what the
// adapter compares when its list is replaced. Two items are the same entry when their match
// features are equal; the same entry is redrawn unless areUISame says nothing shown changed.
package adapter;

import androidx.annotation.NonNull;

import java.util.Set;

public abstract class DiffItem<T extends DiffItem<T>> {

    public abstract boolean areUISame(@NonNull T other);

    @NonNull
    public abstract Object uniqueItemFeature();

    /** The item's layout, which is also its view type. */
    public abstract int getItemViewId();

    public void appendMatchFeature(@NonNull Set<Object> container) {
        container.add(uniqueItemFeature());
    }
}
