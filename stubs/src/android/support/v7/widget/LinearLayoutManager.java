// Stand-in for recyclerview-v7 LinearLayoutManager (vertical), with the obfuscated names the app calls,
// answering from the stand-in RecyclerView's rows.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    /** scrollToPositionWithOffset */
    public void b(int position, int offset) {
        if (recyclerView != null)
            recyclerView.scrollToRow(position, offset);
    }

    /** getChildCount: the rows now on screen */
    public int v() {
        return recyclerView == null ? 0 : recyclerView.visibleRowCount();
    }

    /** getItemCount */
    public int F() {
        return recyclerView == null || recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
    }

    /** findFirstVisibleItemPosition */
    public int m() {
        return recyclerView == null ? -1 : recyclerView.firstVisibleRow();
    }
}
