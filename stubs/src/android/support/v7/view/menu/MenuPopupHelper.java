// Stand-in for appcompat-v7 MenuPopupHelper: the framework's own (com.android.internal.view.menu.MenuPopupHelper),
// with the obfuscated names the app calls.
package android.support.v7.view.menu;

import android.content.Context;
import android.view.View;

public class MenuPopupHelper extends com.android.internal.view.menu.MenuPopupHelper {
    public MenuPopupHelper(Context context, MenuBuilder menu, View anchorView) {
        super(context, menu, anchorView);
    }

    /** setForceShowIcon */
    public void a(boolean forceShowIcon) {
        setForceShowIcon(forceShowIcon);
    }

    /** show at an offset from the anchor */
    public void a(int x, int y) {
        show(x, y);
    }
}
