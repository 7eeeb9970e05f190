// Stand-in for recyclerview-v7 RecyclerView, with the nested types and the obfuscated names the app
// calls: a small working list over framework views. The rows sit in a vertical LinearLayout inside a
// ScrollView; each row is made by the adapter's view holders and bound to its position, and a notify
// call rebuilds the rows at the next layout pass. Item touch listeners see every touch event (in this
// view's coordinates), scroll listeners hear of every scroll.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }

    /** OnScrollListener */
    public abstract static class m {
        /** onScrolled */
        public void a(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            if (itemView == null)
                throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        /** getAdapterPosition */
        public final int e() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public void onViewRecycled(VH holder) {
            a(holder);
        }

        /** onViewRecycled */
        public void a(VH holder) {
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null)
                recyclerView.markDirty();
        }

        /** notifyDataSetChanged */
        public final void e() {
            notifyDataSetChanged();
        }

        /** notifyItemChanged */
        public final void c(int position) {
            // Rebinds every row, not just the one at position as recyclerview-v7 does; the
            // position argument is ignored.
            notifyDataSetChanged();
        }
    }

    private final LinearLayout rows;
    private Adapter adapter;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();
    private OnItemTouchListener activeTouchListener;
    private final List<m> scrollListeners = new ArrayList<>();
    private boolean dirty;
    private int pendingScrollRow = -1, pendingScrollOffset;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    /**
     * This setter and setHasFixedSize ignore their arguments, unlike recyclerview-v7; rows here
     * are never animated.
     */
    public void setItemAnimator(DefaultItemAnimator animator) {
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null)
            this.adapter.recyclerView = null;
        recycleFrom(0);
        this.adapter = adapter;
        if (adapter != null)
            adapter.recyclerView = this;
        markDirty();
    }

    Adapter getAdapter() {
        return adapter;
    }

    void markDirty() {
        dirty = true;
        requestLayout();
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private void recycleFrom(int first) {
        while (holders.size() > first) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            rows.removeView(holder.itemView);
            if (adapter != null)
                adapter.onViewRecycled(holder);
            holder.position = -1;
        }
    }

    /**
     * Binds a holder to every position: the holders there are recycled and bound again (as the real
     * list does after a change), new ones are made, the rest recycled and dropped.
     */
    @SuppressWarnings("unchecked")
    private void bindRows() {
        dirty = false;
        int count = adapter == null ? 0 : adapter.getItemCount();
        recycleFrom(count);
        // Unlike recyclerview-v7, which only makes views for rows on screen, a holder is made and
        // bound here for every position, and each kept holder is passed to onViewRecycled and
        // bound again on every rebuild.
        for (int i = 0; i < count; i++) {
            ViewHolder holder;
            if (i < holders.size()) {
                holder = holders.get(i);
                adapter.onViewRecycled(holder);
            } else {
                // The view type is always 0 here, since getItemViewType is never called.
                holder = adapter.onCreateViewHolder(this, 0);
                holders.add(holder);
                View v = holder.itemView;
                if (v.getParent() != null)
                    ((ViewGroup) v.getParent()).removeView(v);
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                rows.addView(v, lp instanceof MarginLayoutParams ? new LinearLayout.LayoutParams((MarginLayoutParams) lp)
                        : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dirty)
            bindRows();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollRow >= 0 && pendingScrollRow < rows.getChildCount()) {
            scrollTo(0, rows.getChildAt(pendingScrollRow).getTop() - pendingScrollOffset);
            pendingScrollRow = -1;
        }
    }

    void scrollToRow(int position, int offset) {
        pendingScrollRow = position;
        pendingScrollOffset = offset;
        requestLayout();
    }

    /** scrollToPosition */
    public void a(int position) {
        scrollToRow(position, 0);
    }

    /** findChildViewUnder */
    public View a(float x, float y) {
        for (int i = rows.getChildCount() - 1; i >= 0; i--) {
            View child = rows.getChildAt(i);
            float left = rows.getLeft() + child.getLeft() - getScrollX();
            float top = rows.getTop() + child.getTop() - getScrollY();
            if (x >= left && x <= left + child.getWidth() && y >= top && y <= top + child.getHeight())
                return child;
        }
        return null;
    }

    /** getChildAdapterPosition */
    public int f(View child) {
        for (ViewHolder holder : holders)
            if (holder.itemView == child)
                return holder.position;
        return -1;
    }

    /** addOnItemTouchListener */
    public void a(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    /** removeOnItemTouchListener */
    public void b(OnItemTouchListener listener) {
        touchListeners.remove(listener);
        if (activeTouchListener == listener)
            activeTouchListener = null;
    }

    /** addOnScrollListener */
    public void a(m listener) {
        scrollListeners.add(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Unlike recyclerview-v7, onRequestDisallowInterceptTouchEvent is never passed on to the
        // listeners, and they see every event even after a child asks its parents not to
        // intercept.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            activeTouchListener = null;
        if (activeTouchListener == null) {
            for (OnItemTouchListener listener : new ArrayList<>(touchListeners)) {
                if (listener.onInterceptTouchEvent(this, ev)) {
                    activeTouchListener = listener;
                    break;
                }
            }
        }
        if (activeTouchListener != null) {
            activeTouchListener.onTouchEvent(this, ev);
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (m listener : new ArrayList<>(scrollListeners))
            listener.a(this, l - oldl, t - oldt);
    }

    int firstVisibleRow() {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getTop() + rows.getChildAt(i).getBottom() > getScrollY())
                return i;
        return -1;
    }

    int visibleRowCount() {
        int count = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View child = rows.getChildAt(i);
            int top = rows.getTop() + child.getTop() - getScrollY();
            if (top + child.getHeight() > 0 && top < getHeight())
                count++;
        }
        return count;
    }
}
