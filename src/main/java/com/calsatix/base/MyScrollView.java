package com.calsatix.base;

import android.content.Context;
import android.widget.ScrollView;

/**
 * The vertical scroll view that holds a category's grid and its load-more button.
 */
public class MyScrollView extends ScrollView {

    /**
     * This is the only constructor, so the view can only be built from code, not inflated from
     * XML.
     */
    public MyScrollView(Context context) {
        super(context);
    }
}
