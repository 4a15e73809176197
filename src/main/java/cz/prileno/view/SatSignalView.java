/*
 * Reuses SatLocView's satellite list and paints to draw signal bars instead of the sky plot. The
 * width is split into 32 slots, and PRN p fills slot p-1 from the bottom up in proportion to SNR.
 * Slot outlines are drawn over all bars, and no radar grid appears because super.onDraw is not
 * called.
 */
package cz.prileno.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import cz.prileno.Satellite;

public class SatSignalView extends SatLocView {
    public SatSignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int size = this.getWidth();
        final int size1 = this.getHeight();

        if (sat != null) {
            for (Satellite s : sat) {
                if (s.isUsedInFix()) {
                    satFillPaint.setColor(Color.BLUE);
                    satTextPaint.setColor(Color.WHITE);
                } else {
                    satFillPaint.setColor(Color.GRAY);
                    satTextPaint.setColor(Color.BLACK);
                }
                final int w = size / 32;
                // Bar top at height·(100 - SNR)/100: SNR 40 starts 60% of the way down, and there
                // is a 2 px gap on each side inside its slot.
                canvas.drawRect(2 + w * (s.getPrn() - 1), size1 * (100 - s.getSnr()) / 100.0f, w * s.getPrn() - 2,
                        size1, satFillPaint);
            }
        }
        // Outlines are drawn after the bars so that every slot shows a border, even one with no
        // satellite.
        for (int i = 0; i < 32; i++) {
            final int w = size / 32;
            canvas.drawRect(2 + w * i, 0, w * (i + 1) - 2, size1, satPaint);
        }
    }
}
