package com.mimerel.blockchain.mobile.android.uefa.helpers.pagers;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The indicator strip of the ticket pages: a SlidingTabLayout of its own type for the layout.
 */
public class TicketDetailSlidingTabLayout extends SlidingTabLayout {

    public TicketDetailSlidingTabLayout(Context context) {
        super(context);
    }

    public TicketDetailSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
