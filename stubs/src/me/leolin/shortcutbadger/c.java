// Stand-in for me.leolin.shortcutbadger.ShortcutBadger (obfuscated name `c`): a plain launcher badge holding its count.
package me.leolin.shortcutbadger;

import android.content.Context;

public class c {
    public static int count;

    /** applyCount(Context, int) */
    public static boolean a(Context context, int badgeCount) {
        count = badgeCount;
        return true;
    }

    /** removeCount(Context) */
    public static boolean a(Context context) {
        count = 0;
        return true;
    }
}
