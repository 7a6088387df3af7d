// Stand-in for the outside ad service: shows a plain placeholder instead of real ads.
package com.appyet.ads;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/** Fills ad slots with a placeholder and counts ad refreshes. */
public class AdHelper {
    private int updateCount;

    public void fillAdSlot(ViewGroup slot) {
        TextView ad = new TextView(slot.getContext());
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.LTGRAY);
        ad.setTextColor(Color.BLACK);
        int height = Math.round(50 * slot.getResources().getDisplayMetrics().density);
        slot.removeAllViews();
        slot.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public void update() {
        updateCount++;
    }

    public int getUpdateCount() {
        return updateCount;
    }
}
