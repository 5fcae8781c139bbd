package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's RecyclerView, which the package registry does not serve.
 * A vertical list. As the real one, it applies the row changes its adapter announces, gathered
 * over one pass on the main thread, in one layout: removed rows go, inserted and changed rows
 * are created and bound anew, and the other rows keep their views and binding and only learn
 * their new position. When the announced changes do not lead to the adapter's item count, the
 * layout throws an inconsistency error. An adapter may notify before it is attached.
 */
public class RecyclerView extends LinearLayout {

    private static final int INSERTED = 0, REMOVED = 1, CHANGED = 2, ALL_CHANGED = 3;

    private Adapter adapter;
    /** The row holders of the last layout; null for a row that is to be created and bound. */
    private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
    /** The announced changes since the last layout, each a kind and a position. */
    private final List<int[]> changes = new ArrayList<int[]>();
    private boolean layoutPending;
    private final Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            layoutPending = false;
            layout();
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * The layout manager is ignored here, while the real RecyclerView lays out no rows without
     * one.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            // Here an adapter notifies only one RecyclerView, unlike the real one, which notifies
            // every RecyclerView it is attached to.
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        changes.clear();
        changes.add(new int[]{ALL_CHANGED, 0});
        // Rows are created and bound at once inside setAdapter, whereas the real RecyclerView only
        // requests a layout.
        layout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    private void announce(int kind, int position) {
        changes.add(new int[]{kind, position});
        if (!layoutPending) {
            layoutPending = true;
            post(layoutRunnable);
        }
    }

    @SuppressWarnings("unchecked")
    private void layout() {
        removeAllViews();
        if (adapter == null) {
            holders.clear();
            changes.clear();
            return;
        }
        try {
            for (int[] change : changes) {
                if (change[0] == INSERTED) {
                    holders.add(change[1], null);
                } else if (change[0] == REMOVED) {
                    holders.remove(change[1]);
                } else if (change[0] == CHANGED) {
                    holders.set(change[1], null);
                } else {
                    holders.clear();
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        holders.add(null);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalStateException("Inconsistency detected. Invalid item position", e);
        } finally {
            changes.clear();
        }
        if (holders.size() != adapter.getItemCount()) {
            throw new IllegalStateException("Inconsistency detected. The announced changes leave "
                    + holders.size() + " rows, the adapter has " + adapter.getItemCount());
        }
        for (int position = 0; position < holders.size(); position++) {
            ViewHolder holder = holders.get(position);
            if (holder == null) {
                int viewType = adapter.getItemViewType(position);
                holder = adapter.onCreateViewHolder(this, viewType);
                holder.viewType = viewType;
                holder.position = position;
                adapter.onBindViewHolder(holder, position);
                holders.set(position, holder);
            }
            holder.position = position;
            addView(holder.itemView);
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyItemInserted(int position) {
            changed(INSERTED, position);
        }

        public final void notifyItemRemoved(int position) {
            changed(REMOVED, position);
        }

        public final void notifyItemChanged(int position) {
            changed(CHANGED, position);
        }

        public final void notifyDataSetChanged() {
            changed(ALL_CHANGED, 0);
        }

        private void changed(int kind, int position) {
            if (recyclerView != null) {
                recyclerView.announce(kind, position);
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        private int position = -1;
        private int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }

        public final int getItemViewType() {
            return viewType;
        }
    }
}
