// Stand-in for appcompat-v7 MenuBuilder: the framework's own menu (com.android.internal.view.menu.MenuBuilder),
// with its Callback under both the real and the obfuscated names (each hands on to the other).
package android.support.v7.view.menu;

import android.content.Context;
import android.view.MenuItem;

public class MenuBuilder extends com.android.internal.view.menu.MenuBuilder {
    public interface Callback {
        /**
         * Unlike appcompat's abstract methods, each default here calls its twin of the other name,
         * so an implementer must override one of each pair.
         */
        default boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
            return a(menu, item);
        }

        default void onMenuModeChange(MenuBuilder menu) {
            a(menu);
        }

        default boolean a(MenuBuilder menu, MenuItem item) {
            return onMenuItemSelected(menu, item);
        }

        default void a(MenuBuilder menu) {
            onMenuModeChange(menu);
        }
    }

    public MenuBuilder(Context context) {
        super(context);
    }

    public void setCallback(final Callback callback) {
        super.setCallback(new com.android.internal.view.menu.MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(com.android.internal.view.menu.MenuBuilder menu, MenuItem item) {
                return callback.onMenuItemSelected(MenuBuilder.this, item);
            }

            @Override
            public void onMenuModeChange(com.android.internal.view.menu.MenuBuilder menu) {
                callback.onMenuModeChange(MenuBuilder.this);
            }
        });
    }

    /** setCallback */
    public void a(Callback callback) {
        setCallback(callback);
    }
}
