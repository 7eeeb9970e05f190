// Stand-in for appcompat-v7 ActionBar, with the obfuscated names the app calls, handed on to the
// framework android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayHomeAsUpEnabled */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setDisplayShowHomeEnabled */
    public void b(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    /** setTitle */
    public void a(String title) {
        bar.setTitle(title);
    }

    /** setTitle from a string resource */
    public void a(int titleRes) {
        bar.setTitle(titleRes);
    }
}
