/*
 * A GridView that calls its Callback after every dispatchDraw, once the children have been drawn
 * for that frame.
 */
package com.dralarix.urlreader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that tells its Callback each time it has drawn, so the screen can act on the listing
 * it now shows.
 */
public class UEGridView extends GridView {

    interface Callback {
        void onUEDraw();
    }

    private Callback mCallback;

    public UEGridView(Context context) {
        super(context);
    }

    public UEGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UEGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The callback runs after super, so the visible rows are drawn when it fires. It runs on
        // every redraw, so a callback that invalidates this view each time would keep it
        // redrawing.
        super.dispatchDraw(canvas);
        if (mCallback != null) {
            mCallback.onUEDraw();
        }
    }
}
