/*
 * Reports single taps on RecyclerView rows to a TouchItemClickListener without taking the touch
 * stream away from the list.
 */
package com.zenvivio.smartrouter2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RouterTouchListener implements RecyclerView.OnItemTouchListener {
    private TouchItemClickListener listener;
    GestureDetector gestureDetector;

    public interface TouchItemClickListener {
        public void onItemClick(View v, int pos);
    }

    public RouterTouchListener(Context context, TouchItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        View childView = recyclerView.a(event.getX(), event.getY());

        // The detector returns true when a tap ends, because onSingleTapUp is the only callback
        // here that returns true; the listener then gets the view returned by a(x, y) and the
        // value of f for it.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(event)) {
            listener.onItemClick(childView, recyclerView.f(childView));
        }

        // Always false, so the list and its rows still receive every event, and this class's
        // onTouchEvent is not called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
