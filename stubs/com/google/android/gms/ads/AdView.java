package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the banner view of Google's ads library, which can't be had here: no ad is
 * fetched; a loaded request shows the word "Ad" in place of one.
 */
public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
    }

    /**
     * Only clears the text; nothing is released.
     */
    public void destroy() {
        setText("");
    }
}
