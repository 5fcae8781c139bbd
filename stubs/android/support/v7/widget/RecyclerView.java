package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Stand-in for the support library's RecyclerView, which the package registry does not serve.
 * A vertical list: it creates and binds one row per adapter position, and builds its rows anew
 * once after its adapter notifies changes: the notifications of one pass on the main thread
 * are gathered into one rebuild. An adapter may notify before it is attached.
 */
public class RecyclerView extends LinearLayout {

    private Adapter adapter;
    private boolean rebuildPending;
    private final Runnable rebuildRunnable = new Runnable() {
        @Override
        public void run() {
            rebuildPending = false;
            rebuild();
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    private void scheduleRebuild() {
        if (!rebuildPending) {
            rebuildPending = true;
            post(rebuildRunnable);
        }
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int position = 0; position < adapter.getItemCount(); position++) {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = adapter.onCreateViewHolder(this, viewType);
            holder.position = position;
            holder.viewType = viewType;
            adapter.onBindViewHolder(holder, position);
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
            changed();
        }

        public final void notifyItemRemoved(int position) {
            changed();
        }

        public final void notifyItemChanged(int position) {
            changed();
        }

        public final void notifyDataSetChanged() {
            changed();
        }

        private void changed() {
            if (recyclerView != null) {
                recyclerView.scheduleRebuild();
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
