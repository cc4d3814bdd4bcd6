/*
 * Provides a RecyclerView adapter base that keeps its rows in the public items list, inflates
 * every row from one layout, and leaves only binding to subclasses. RecyclerView calls
 * onCreateViewHolder, which delegates to createViewHolder, and then onBindViewHolder, which passes
 * the list element at that position to bindItem.
 */
package adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    public final int layoutId;
    public OnItemClickListener itemClickListener;
    public final ArrayList<Object> items = new ArrayList<>();

    public ItemAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    public final ItemViewHolder createViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        ItemViewHolder holder = new ItemViewHolder(v);
        // The listener is read only when a holder is created, so holders made before
        // itemClickListener is set never get a click handler; the position is read at click time.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(root ->
                    itemClickListener.onItemClick(v, holder.getLayoutPosition()));
        }
        return holder;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // position must be below items.size(), the count reported by getItemCount, or items.get
        // throws.
        bindItem(holder, items.get(position), position);
    }

    public abstract void bindItem(ItemViewHolder holder, Object item, int position);

    @NonNull
    @Override
    public final ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createViewHolder(parent);
    }
}
