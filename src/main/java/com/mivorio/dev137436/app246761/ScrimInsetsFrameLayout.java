/*
 * FrameLayout that receives the system-window insets and paints a drawable over the strips they
 * cover, so content laid out under the status and navigation bars gets a tinted band.
 * fitSystemWindows stores the insets and turns drawing on, and draw() then paints four bands after
 * the children. The drawable comes from XML and is tied to the view's lifetime through its
 * callback, set on attach and cleared on detach.
 */
package com.mivorio.dev137436.app246761;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * The scrim read from the insetForeground attribute; when it is null nothing is drawn.
     */
    private Drawable scrimDrawable;

    // this value is kept in memory so we don't create unnecessary instances of
    // Rect on each onDraw() call when the scrim drawable needs to be repetitevely
    // redrawn
    private Rect scrimBounds = new Rect();
    /**
     * Null until fitSystemWindows first runs, and draw() skips the scrim until then.
     */
    private Rect insets;

    private InsetsCallback insetsCallback;


    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyleAttr, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing is off until insets arrive; fitSystemWindows turns it back on only if a scrim
        // drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            // Translating by the scroll offset pins the bands to the visible edges while the
            // content scrolls.
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so that later changes to the caller's Rect do not change the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);

        // Asks for a redraw on the next animation frame so the bands follow the new insets.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Super is not called, so the insets are not applied as padding; returning true marks them
        // as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With the callback set, the drawable's invalidations, for example from animation, redraw
        // this view.
        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the callback means the drawable no longer refers to a detached view.
        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
