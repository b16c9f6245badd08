/*
 * Draws one vertical line per frame gain, one pixel column each, starting at frame offset, and
 * colours frames in [start, end) differently from the rest.
 */
package com.daltavia.audioeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the frame gains one column a frame, from offset on, with the selection from start to end
 * in its own colour.
 */
public class WaveformView extends View {
    private static final int SELECTED_COLOR = 0xFF64B5F6;
    private static final int UNSELECTED_COLOR = 0xFF9E9E9E;

    /**
     * One gain per frame; while it is null, onDraw draws nothing.
     */
    public int[] gains;
    public int offset;
    /**
     * start is inclusive and end is exclusive, both as frame indices.
     */
    public int start;
    public int end;
    private final Paint paint = new Paint();

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (gains == null) {
            return;
        }
        // max starts at 1, so an all-zero gain array never divides by zero.
        int max = 1;
        for (int gain : gains) {
            max = Math.max(max, gain);
        }
        float middle = getHeight() / 2f;
        // Stops at whichever comes first, the view's right edge or the last frame.
        for (int x = 0; x < getWidth() && offset + x < gains.length; x++) {
            int frame = offset + x;
            paint.setColor(frame >= start && frame < end ? SELECTED_COLOR : UNSELECTED_COLOR);
            // Scales the loudest frame to the full half-height. Example: middle 100, max 50 and
            // gain 25 give 50 px above and below the centre line.
            float height = gains[frame] * middle / max;
            canvas.drawLine(x, middle - height, x, middle + height, paint);
        }
    }
}
