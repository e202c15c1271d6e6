/*
 * A FrameLayout that draws, lays out and measures its children turned by one of the four Surface
 * rotation values held in rotation, and maps touch coordinates to match. setRotation stores a new
 * value, requests a new layout and tells every registered OnRotationChangedListener. With
 * setAutorotate(true, registry) the layout joins the registry, and each onAxisChanged call then
 * drives setRotation. onMeasure and onLayout swap the horizontal and vertical inputs for 90 and
 * 270. dispatchDraw turns the canvas, and dispatchTouchEvent maps each event with transformEvent
 * before the children see it. A menu view can be added to the bottom edge and removed again.
 */
package com.evvivo.tools.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;

import unnamed.OrientationListener;
import unnamed.OrientationListenerRegistry;
import unnamed.ValueProvider;

public class RotationLayout extends FrameLayout implements OrientationListener, ValueProvider {

    public interface OnRotationChangedListener {
        void onRotationChanged(int rotation);
    }

    private static final String TAG = "RotationLayout";
    /**
     * Listeners are called in the order they were added. Adding the same listener twice makes it
     * run twice per change.
     */
    private final ArrayList<OnRotationChangedListener> listeners;
    private final Context context;
    private boolean autorotate = false;
    /**
     * Holds one of Surface.ROTATION_0, 90, 180 or 270. Any other value falls to the default
     * branches, which act as ROTATION_0.
     */
    private int rotation = Surface.ROTATION_0;
    /**
     * The wrapper that setMenuView creates. It is null before the first call and after hideMenu.
     */
    private FrameLayout menuView;
    private boolean menuVisible = false;


    public RotationLayout(Context context) {
        super(context);
        this.context = context;
        this.listeners = new ArrayList<OnRotationChangedListener>();
    }

    public RotationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.listeners = new ArrayList<OnRotationChangedListener>();
    }

    /**
     * Registers or unregisters this view, so orientation callbacks reach onAxisChanged only while
     * autorotate is on.
     */
    private void updateSensorListener(boolean autorotate,
                                      OrientationListenerRegistry sensorListenerRegistry) {
        if (autorotate) {
            sensorListenerRegistry.addListener(this);
        } else {
            sensorListenerRegistry.removeListener(this);
        }
    }

    @Override
    public void onOrientationChanged(float[] matrix, float[] anglesDegree, float timeStampNs) {
        // NOT USED
    }

    /**
     * Sensor axis changes are ignored unless autorotate was switched on through setAutorotate.
     */
    @Override
    public void onAxisChanged(int rotation) {
        if (autorotate) {
            setRotation(rotation);
        }
    }

    @Override
    public void onDisplayRotationChanged(int rotation) {
        // NOT USED
    }

    @Override
    public void onAccuracyChanged(int accuracy) {
        // NOT USED
    }

    /**
     * Exposes the current rotation constant as this provider's value.
     */
    @Override
    public int getCount() {
        return rotation;
    }

    public void setRotation(int rotation) {
        // A repeated value returns at once, with no layout pass and no listener calls.
        if (this.rotation != rotation) {
            this.rotation = rotation;
            // A layout is requested before listeners run, because measure and layout depend on
            // whether width and height are swapped.
            requestLayout();
            notifyRotationChanged();
        }
    }

    public void setAutorotate(boolean autorotate, OrientationListenerRegistry sensorListenerRegistry) {
        this.autorotate = autorotate;
        updateSensorListener(this.autorotate, sensorListenerRegistry);
    }

    public boolean isMenuVisible() {
        return menuVisible;
    }

    /**
     * Any earlier menu is emptied and removed first, so at most one menu wrapper is a child at a
     * time. The one params object places the given view inside the wrapper and the wrapper inside
     * this layout: full width, content height, at the bottom.
     */
    public void setMenuView(View view, Context context) {
        if (menuView != null) {
            menuView.removeAllViews();
            removeView(menuView);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        menuView = new FrameLayout(context);
        menuView.setBackgroundResource(android.R.drawable.menu_full_frame);
        menuView.addView(view, params);
        addView(menuView, params);
        menuVisible = true;
    }

    /**
     * Safe to call when no menu is shown. It still clears menuVisible.
     */
    public void hideMenu() {
        if (menuView != null) {
            menuView.removeAllViews();
            removeView(menuView);
            menuView = null;
        }
        menuVisible = false;
    }

    /**
     * custom onMeasure implementation to measure children with swapped width
     * and height when screen is rotated +-90°
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int maxHeight = 0;
        int maxWidth = 0;

        // Find out how big everyone wants to be
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (getConsiderGoneChildrenWhenMeasuring() || (child.getVisibility() != GONE)) {
                // For quarter turns, each child is measured with the height spec as its width
                // limit and the width spec as its height limit. Its sizes are then swapped back.
                // Example: a child measured 300 wide and 200 tall adds 200 to maxWidth and 300 to
                // maxHeight.
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {

            /* change height and width measurement behavior if screen is rotated */
                    measureChildWithMargins(child, heightMeasureSpec, 0, widthMeasureSpec, 0);

                    maxWidth = Math.max(maxWidth, child.getMeasuredHeight());
                    maxHeight = Math.max(maxHeight, child.getMeasuredWidth());
                } else {
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                    maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                    maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
                }
            }
        }

        // Account for padding too
        maxWidth += getPaddingLeft() + getPaddingRight();
        // Padding, minimum size and foreground size are applied to the swapped totals in this
        // layout's own unrotated frame.
        maxHeight += getPaddingTop() + getPaddingBottom();

        // Check against our minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        // Check against our foreground's minimum height and width
        final Drawable drawable = getForeground();
        if (drawable != null) {
            maxHeight = Math.max(maxHeight, drawable.getMinimumHeight());
            maxWidth = Math.max(maxWidth, drawable.getMinimumWidth());
        }

        Log.d(TAG, "WIDTH RotLayout MAXVALS2: width: " + maxWidth + " height: " + maxHeight);

        // set the dimensions
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));

    }

    /**
     * layouting children elements.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        Log.d(TAG, "Onlayout rotationlayout: " + rotation);
        // 0 rotation means same orientation as natural-instantiated device
        try {
            // For 90 and 270, left is swapped with top and right with bottom. FrameLayout
            // therefore places children in a box whose width is this view's height and whose
            // height is its width, matching the swapped measurement.
            switch (rotation) {
                case Surface.ROTATION_0:
                    super.onLayout(changed, left, top, right, bottom);
                    break;
                case Surface.ROTATION_90:
                    // changed orientation, layout children also switched
                    super.onLayout(changed, top, left, bottom, right);
                    break;
                case Surface.ROTATION_180:
                    super.onLayout(changed, left, top, right, bottom);
                    break;
                case Surface.ROTATION_270:
                    super.onLayout(changed, top, left, bottom, right);
                    break;
                default:
                    super.onLayout(changed, left, top, right, bottom);
                    break;
            }
        } catch (Exception e) {
            // layout errors are ignored
        }
    }

    private void layoutChildren(boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();

        if (changed) {
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                child.layout(left, top, right, bottom);
            }
        }

    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The canvas is moved and then turned, so rotated content lands back inside the view
        // bounds. For 90 with width 480, the origin moves to (480, 0), and after a 90-degree turn
        // a child's x axis runs down the screen.
        switch (rotation) {
            case Surface.ROTATION_90: // screen rotated +90
                canvas.translate(getWidth(), 0);
                canvas.rotate(90);
                break;
            case Surface.ROTATION_270: // screen rotated -90
                canvas.translate(0, getHeight());
                canvas.rotate(270);
                break;
            case Surface.ROTATION_180: // screen rotated 180
                canvas.translate(getWidth(), getHeight());
                canvas.rotate(180);
                break;
            default: // default, no transformation
                canvas.rotate(0);
                break;
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean gatherTransparentRegion(Region region) {
        // The region is emptied before FrameLayout adds to it.
        region.set(new Rect());
        return super.gatherTransparentRegion(region);
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // The dirty rectangle comes in unrotated child coordinates. Widening it to this view's
        // whole size makes the redraw cover the area where the rotated child is actually drawn.
        dirty.set(0, 0, this.getRight() - this.getLeft(), this.getBottom() - this.getTop());
        return super.invalidateChildInParent(location, dirty);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children receive a copy with rotated coordinates. The event passed in is not changed.
        return super.dispatchTouchEvent(transformEvent(ev));
    }

    /**
     * Maps a screen point into the children's rotated frame, using the current width and height.
     * Example for 90 with width 480: a touch at (100, 50) becomes (50, 380).
     */
    public MotionEvent transformEvent(MotionEvent invert) {
        float x = invert.getX();
        float y = invert.getY();
        switch (rotation) {
            case Surface.ROTATION_90: // screen rotated +90
                x = invert.getY();
                y = getWidth() - invert.getX();
                break;
            case Surface.ROTATION_270: // screen rotated -90
                x = getHeight() - invert.getY();
                y = invert.getX();
                break;
            case Surface.ROTATION_180: // screen rotated 180
                x = getWidth() - invert.getX();
                y = getHeight() - invert.getY();
                break;
            default: // default, no transformation
        }
        // The result comes from MotionEvent.obtain, so the caller's event keeps its own
        // coordinates.
        MotionEvent ev = MotionEvent.obtain(invert);
        ev.setLocation(x, y);
        return ev;
    }

    /**
     * Calculates backwards to screen coordinates
     *
     * @param invert The transformed coordinates
     * @return invert Original screen coordinates.
     */
    public MotionEvent reverseTransformEvent(MotionEvent invert) {
        float x = invert.getX();
        float y = invert.getY();
        switch (rotation) {
            case Surface.ROTATION_90: // screen rotated +90
                x = getWidth() - invert.getY();
                y = invert.getX();
                break;
            case Surface.ROTATION_270: // screen rotated -90
                x = invert.getY();
                y = getHeight() - invert.getX();
                break;
            case Surface.ROTATION_180: // screen rotated 180
                x = getWidth() - invert.getX();
                y = getHeight() - invert.getY();
                break;
            default: // default, no transformation
        }
        invert.setLocation(x, y);
        return invert;
    }

    /**
     * Sends the new value to each listener in list order, on the thread that called setRotation.
     */
    private void notifyRotationChanged() {
        for (final OnRotationChangedListener listener : listeners) {
            listener.onRotationChanged(rotation);
        }
    }

    public void addRotationListener(final OnRotationChangedListener listener) {
        this.listeners.add(listener);
    }

    public void removeRotationListener(final OnRotationChangedListener listener) {
        this.listeners.remove(listener);
    }
}
