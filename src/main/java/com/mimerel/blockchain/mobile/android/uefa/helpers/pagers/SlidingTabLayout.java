/*
 * Shows a horizontally scrolling strip with one tab per ViewPager page. setViewPager builds the
 * tabs from the adapter's titles, and a tap on a tab selects its page. A page-change listener
 * passes scroll positions to the inner TabStrip, which redraws the dividers and a sliding
 * indicator, and it scrolls the strip to the tab. The custom tab layout and colours are held in
 * fields and applied when tabs are built or drawn, so setCustomTabView has to come before
 * setViewPager to take effect.
 */
package com.mimerel.blockchain.mobile.android.uefa.helpers.pagers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, with the page titles. A tap selects the page; a bar
 * under the current tab follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Colours of the bar under a tab and of the line after it; 0 draws nothing.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * The only child of this scroll view; tabs are added to it, not to the layout itself.
     */
    private final TabStrip tabStrip;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to at least the visible width, so weighted tabs fill
        // the row.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.tabColorizer = tabColorizer;
        // Redraws at once, so new colours show without waiting for a scroll.
        tabStrip.invalidate();
    }

    /**
     * Each tab is inflated from layoutResId. The title goes to the TextView textViewId, or to the
     * tab itself when textViewId is 0.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first so the strip matches the latest pager; a null pager leaves it
        // empty.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // This listener keeps the indicator and the selection in step with swipes and with
            // page changes made in code.
            viewPager.addOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter gets no tabs.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView = null;
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                if (tabViewTextViewId != 0) {
                    titleView = (TextView) tabView.findViewById(tabViewTextViewId);
                } else if (tabView instanceof TextView) {
                    titleView = (TextView) tabView;
                }
            } else {
                // Default tab: a centred TextView that is the whole tab.
                titleView = new TextView(getContext());
                titleView.setGravity(Gravity.CENTER);
                tabView = titleView;
            }
            if (titleView != null) {
                titleView.setText(adapter.getPageTitle(i));
            }
            // Copied into a final local so each click listener captures its own tab's index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabView.setSelected(i == viewPager.getCurrentItem());
            // Width 0 with weight 1 splits the row equally, so four tabs each take a quarter.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Places the indicator under the current page immediately, rather than on the first scroll
        // event.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Scrolls so the tab's left edge, moved on by the swiped fraction of its width, lines
            // up with the strip's left. A tab at 300 px, 200 px wide, with offset 0.5 scrolls to
            // 400.
            scrollTo(tab.getLeft() + Math.round(offset * tab.getWidth()), 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the left-hand page during a swipe, and positionOffset the fraction moved
            // toward the next page, from 0 up to just under 1.
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // Marks only the chosen tab selected, so state-based tab styles follow the page.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
            // Snaps the indicator fully under the chosen tab.
            tabStrip.onPageScrolled(position, 0f);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        /**
         * Both are set from density: the bar is 3 dp high and the divider at least 1 px wide, so
         * density 0.4 rounds to 0 and is raised to 1.
         */
        private final int indicatorHeight;
        private final int dividerWidth;
        private TabColorizer tabColorizer;
        private int selectedPosition;
        /**
         * Current page and swipe fraction from the last onPageScrolled call, read by dispatchDraw.
         */
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            float density = getResources().getDisplayMetrics().density;
            indicatorHeight = Math.round(3 * density);
            dividerWidth = Math.max(1, Math.round(density));
        }

        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Children draw first, so dividers and the indicator are painted over them.
            super.dispatchDraw(canvas);
            // With no colorizer, nothing extra is drawn.
            if (tabColorizer == null || getChildCount() == 0) {
                return;
            }
            int height = getHeight();
            // Stops one before the last child, so dividers appear only between tabs, spanning the
            // middle half of the height from height/4 to 3*height/4.
            for (int i = 0; i < getChildCount() - 1; i++) {
                int color = tabColorizer.getDividerColor(i);
                if (color != 0) {
                    paint.setColor(color);
                    int right = getChildAt(i).getRight();
                    canvas.drawRect(right, height / 4, right + dividerWidth, height * 3 / 4, paint);
                }
            }
            View selected = getChildAt(selectedPosition);
            // A position past the last tab draws no indicator.
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            // During a swipe both edges move toward the next tab in proportion: a tab at 0..100
            // with the next at 100..200 and offset 0.25 draws 25..125.
            if (selectionOffset > 0f && next != null) {
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            int color = tabColorizer.getIndicatorColor(selectedPosition);
            if (color != 0) {
                paint.setColor(color);
                canvas.drawRect(left, height - indicatorHeight, right, height, paint);
            }
        }
    }
}
