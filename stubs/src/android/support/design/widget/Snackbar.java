// Stand-in for the design library's Snackbar: a framework TextView shown at the bottom of the screen's
// CoordinatorLayout (or content frame) for the given time, then removed, telling its Callback of both.
// a() is the obfuscated show().
package android.support.design.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Snackbar {
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;
    private static final int DISMISS_EVENT_TIMEOUT = 2;

    public static class Callback {
        public void onShown(Snackbar snackbar) {
        }

        public void onDismissed(Snackbar snackbar, int event) {
        }
    }

    private final ViewGroup parent;
    private final TextView view;
    private final int duration;
    private Callback callback;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
        view = new TextView(parent.getContext());
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF323232);
        view.setPadding(pad, pad, pad, pad);
    }

    public static Snackbar make(View view, int resId, int duration) {
        ViewGroup fallback = null;
        View v = view;
        while (v != null) {
            if (v instanceof CoordinatorLayout)
                return new Snackbar((ViewGroup) v, view.getResources().getText(resId), duration);
            if (v instanceof FrameLayout && (v.getId() == android.R.id.content || fallback == null))
                fallback = (ViewGroup) v;
            if (v.getId() == android.R.id.content)
                break;
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return new Snackbar(fallback, view.getResources().getText(resId), duration);
    }

    public Snackbar setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /** show */
    public void a() {
        ViewGroup.LayoutParams lp;
        if (parent instanceof CoordinatorLayout) {
            CoordinatorLayout.LayoutParams clp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            clp.gravity = Gravity.BOTTOM;
            lp = clp;
        } else {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
        }
        // Each bar is added at once, so several can overlap; the design library shows one at a
        // time and queues the rest.
        parent.addView(view, lp);
        if (callback != null)
            callback.onShown(this);
        // Every duration but LENGTH_SHORT hides after 2750 ms here, while the design library keeps
        // a LENGTH_INDEFINITE bar until it is dismissed.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.removeView(view);
                if (callback != null)
                    callback.onDismissed(Snackbar.this, DISMISS_EVENT_TIMEOUT);
            }
        }, duration == LENGTH_SHORT ? 1500 : 2750);
    }
}
