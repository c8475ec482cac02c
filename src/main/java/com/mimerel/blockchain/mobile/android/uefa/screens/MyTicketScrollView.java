/*
 * A ScrollView that, once the user lifts a finger and no new lift comes within
 * AUTO_SCROLL_DURATION, animates so that the child under the vertical centre moves to the top. A
 * touch listener set in every constructor records touching, cancels any running focus animation on
 * touch-down, and restarts a delayed runnable on each lift. That runnable calls onEndScroll, which
 * looks up the container tagged "ticket_detail_item" and starts the animation.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class MyTicketScrollView extends ScrollView {

    /**
     * Used in milliseconds both as the wait after the finger lifts and as the animation length.
     */
    static final long AUTO_SCROLL_DURATION = 1000;
    /**
     * True from the start of a focus animation until its end listener runs.
     */
    boolean isFocusing = false;
    boolean isTouching = false;

    ObjectAnimator focusAnimation;

    /**
     * Created on the first ACTION_UP, on the thread delivering touch events.
     */
    Handler delayedRepositionner = null;

    Runnable onScrollEndedRunnable = null;

    /**
     * Constructor
     *
     * @param context
     */
    public MyTicketScrollView(Context context) {
        super(context);
        initOnTouchListener();
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
    public MyTicketScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOnTouchListener();
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public MyTicketScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initOnTouchListener();
    }

    /**
     * Init listener on touch of scrollView
     */
    private void initOnTouchListener() {

        // Every constructor calls this, so the runnable is only built when it does not exist yet.
        if (onScrollEndedRunnable == null) {
            onScrollEndedRunnable = new Runnable() {
                @Override
                public void run() {
                    // Runs its work only if a touch-down happened since the last run, and clears
                    // the flag first.
                    if (isTouching) {
                        isTouching = false;
                        onEndScroll();
                    }
                }
            };
        }

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isTouching = true;
                        if (focusAnimation != null) {
                            // A new touch stops any running focus animation so the user's scroll
                            // takes over.
                            focusAnimation.pause();
                            focusAnimation.cancel();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        v.performClick();
                        //On mettra un timer d'un temps donné
                        if (delayedRepositionner != null) {
                            // Removing the pending runnable restarts the wait: two lifts 600 ms
                            // apart give a single run 1000 ms after the second.
                            delayedRepositionner.removeCallbacks(onScrollEndedRunnable);
                        } else {
                            delayedRepositionner = new Handler();
                        }
                        delayedRepositionner.postDelayed(onScrollEndedRunnable, AUTO_SCROLL_DURATION);
                        break;
                }
                // Returning false lets the ScrollView still handle the event and scroll normally.
                return false;
            }
        });
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Called after a delay once the touch is released
     */
    private void onEndScroll() {
        //Find a way to know which view is currently at the center of the scroll view
        int scrollY = this.getScrollY();
        // The view tagged "ticket_detail_item" must be a LinearLayout or the cast fails; if it is
        // absent, nothing happens.
        LinearLayout containerView = (LinearLayout) this.findViewWithTag("ticket_detail_item");
        if (containerView != null) {
            final int size = containerView.getChildCount();

            if (size > 0) {

                // scrollY plus half the view height is the centre in content coordinates. For
                // example, scrollY 900 and height 1200 give 1500, so a child spanning 1400 to 2000
                // is chosen and the scroll animates to 1400.
                int centerPoint = this.getHeight() / 2;
                //Parse view, to know which element is under the center position
                View currentCenterViw = null;

                for (int i = 0; i < size; i++) {
                    View childView = containerView.getChildAt(i);
                    // Child top and bottom are relative to the container and are compared directly
                    // with scroll positions. The range is half-open, so a point on a shared edge
                    // picks the lower child, and a point in no child starts no animation.
                    if (childView != null &&
                            scrollY + centerPoint >= childView.getTop() &&
                            scrollY + centerPoint < childView.getBottom()) {
                        currentCenterViw = childView;
                        //animate Scroll to current center view
                        isFocusing = true;

                        // ObjectAnimator drives the "scrollY" property through setScrollY, from
                        // the current position to the chosen child's top.
                        focusAnimation = ObjectAnimator.ofInt(this, "scrollY", currentCenterViw.getTop()).setDuration(AUTO_SCROLL_DURATION);
                        focusAnimation.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                isFocusing = false;
                            }
                        });
                        focusAnimation.start();
                    }
                }
            }
        }
    }
}
