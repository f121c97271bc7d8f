package com.zensara.util.device;

import android.content.Context;

/**
 * dip to pixel conversion for the screen's density.
 */
public class UnitConverter {
    public static int dip2px(Context context, float dip)
    {
        // Adding 0.5 rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5 + 0.5, which is 5
        // px.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
