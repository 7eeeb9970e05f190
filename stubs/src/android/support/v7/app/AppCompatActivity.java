// Stand-in for appcompat-v7 AppCompatActivity: the real support FragmentActivity, with the support action
// bar handed on to the framework's own (Activity.setActionBar over the framework Toolbar). The app's
// theme has no window action bar, as the real library asks.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar supportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        supportActionBar = null;
    }

    public ActionBar getSupportActionBar() {
        if (supportActionBar == null && getActionBar() != null)
            supportActionBar = new ActionBar(getActionBar());
        return supportActionBar;
    }
}
