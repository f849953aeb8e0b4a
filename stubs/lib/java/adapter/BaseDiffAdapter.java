// Stand-in for SilenceDut's DiffAdapter (not served by any registry): a RecyclerView adapter whose
// rows are DiffItems, each shown by the holder class registered for its layout. Replacing the list
// (setDataList) updates only the rows whose entries came, went, moved or changed.
package adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.silencedut.diffadapter.holder.BaseDiffViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BaseDiffAdapter extends RecyclerView.Adapter<BaseDiffViewHolder<? extends DiffItem<?>>> {
    @SuppressWarnings("rawtypes")
    private final SparseArray<Class<? extends BaseDiffViewHolder>> holderClasses = new SparseArray<>();
    private final LayoutInflater inflater;
    private List<DiffItem<?>> dataList = new ArrayList<>();

    public BaseDiffAdapter(FragmentActivity activity) {
        inflater = LayoutInflater.from(activity);
    }

    /** Rows whose item's getItemViewId is itemViewId are shown by holderClass. */
    @SuppressWarnings("rawtypes")
    public void registerViewHolder(Class<? extends BaseDiffViewHolder> holderClass, int itemViewId) {
        holderClasses.put(itemViewId, holderClass);
    }

    public List<DiffItem<?>> getDataList() {
        return dataList;
    }

    public void setDataList(List<? extends DiffItem<?>> items) {
        final List<DiffItem<?>> oldList = dataList;
        final List<DiffItem<?>> newList = new ArrayList<>(items);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return newList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                DiffItem<?> before = oldList.get(oldPosition);
                DiffItem<?> after = newList.get(newPosition);
                return before.getClass() == after.getClass() && matchFeatures(before).equals(matchFeatures(after));
            }

            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                return ((DiffItem) oldList.get(oldPosition)).areUISame(newList.get(newPosition));
            }
        });
        dataList = newList;
        result.dispatchUpdatesTo(this);
    }

    private static Set<Object> matchFeatures(DiffItem<?> item) {
        Set<Object> features = new HashSet<>();
        item.appendMatchFeature(features);
        return features;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return dataList.get(position).getItemViewId();
    }

    @NonNull
    @Override
    public BaseDiffViewHolder<? extends DiffItem<?>> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(viewType, parent, false);
        try {
            return holderClasses.get(viewType)
                    .getConstructor(View.class, BaseDiffAdapter.class)
                    .newInstance(view, this);
        } catch (ReflectiveOperationException | NullPointerException e) {
            throw new IllegalStateException("no view holder for layout " + viewType, e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onBindViewHolder(@NonNull BaseDiffViewHolder<? extends DiffItem<?>> holder, int position) {
        ((BaseDiffViewHolder) holder).updateItem(dataList.get(position), position);
    }

    /** Payloads (strings or collections of strings) name the parts of the row to rebind. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onBindViewHolder(@NonNull BaseDiffViewHolder<? extends DiffItem<?>> holder, int position,
                                 @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        Set<String> parts = new HashSet<>();
        for (Object payload : payloads) {
            if (payload instanceof Collection) {
                for (Object part : (Collection<?>) payload) {
                    parts.add(String.valueOf(part));
                }
            } else {
                parts.add(String.valueOf(payload));
            }
        }
        ((BaseDiffViewHolder) holder).updatePartWithPayload(dataList.get(position), parts, position);
    }
}
