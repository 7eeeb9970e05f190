// Stand-in for recyclerview-v7 DefaultItemAnimator: the stand-in RecyclerView does not animate rows.
package android.support.v7.widget;

public class DefaultItemAnimator {
}
