// Stand-in for appcompat-v7 SearchView: the framework android.widget.SearchView, with the query listener
// under the obfuscated method names the app implements (a = submit, b = text changed).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {
    public interface OnQueryTextListener {
        /** onQueryTextSubmit */
        boolean a(String query);

        /** onQueryTextChange */
        boolean b(String newText);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQueryTextListener(final OnQueryTextListener listener) {
        super.setOnQueryTextListener(listener == null ? null : new android.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return listener.a(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return listener.b(newText);
            }
        });
    }
}
