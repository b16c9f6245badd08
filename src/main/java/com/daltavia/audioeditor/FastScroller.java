/*
 * Keeps a small handle beside a RecyclerView in step with the list's vertical scroll, and lets the
 * user drag that handle to jump through the list. The list's scroll listener moves the handle only
 * while the bubble is hidden, so the bubble's visibility also serves as the "dragging" flag. Touch
 * down and move pick a row from the finger's height, scroll the list to it, and show that row's
 * section title in the bubble. Release hides the bubble again, and scroll tracking resumes.
 * setRecyclerView must run before any touch arrives, because onTouchEvent reads recyclerView
 * directly.
 */
package com.daltavia.audioeditor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ringtone.ui.SectionIndexer;

/**
 * A handle beside a list that follows its scroll. Dragged, it scrolls the list and shows the
 * adapter's section title for the row it stands at.
 */
public class FastScroller extends LinearLayout {
    /**
     * The handle's colour at rest; DRAG_COLOR is the handle's colour during a drag and is always
     * the bubble's background.
     */
    private static final int IDLE_COLOR = 0xFF9FA8DA;
    private static final int DRAG_COLOR = 0xFF283593;

    public final TextView bubble;
    public final View handle;
    public RecyclerView recyclerView;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts the dp sizes below into pixels: 16 dp of side padding for the bubble, and an 8
        // by 48 dp handle.
        float dp = getResources().getDisplayMetrics().density;
        bubble = new TextView(context);
        bubble.setTextSize(24);
        bubble.setTextColor(Color.WHITE);
        bubble.setBackgroundColor(DRAG_COLOR);
        bubble.setPadding((int) (16 * dp), 0, (int) (16 * dp), 0);
        // The bubble stays hidden until a drag starts, and the scroll listener reads this state.
        bubble.setVisibility(GONE);
        handle = new View(context);
        handle.setBackgroundColor(IDLE_COLOR);
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(handle, new LayoutParams((int) (8 * dp), (int) (48 * dp)));
    }

    public void setRecyclerView(RecyclerView view) {
        recyclerView = view;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                // range is the scrollable distance, which is zero when the content fits; the range
                // > 0 check keeps the division below from dividing by zero. Example: range 1000,
                // offset 250 and a 400 px view give y = 100.
                int range = list.computeVerticalScrollRange() - list.computeVerticalScrollExtent();
                if (bubble.getVisibility() != VISIBLE && range > 0) {
                    moveHandle(getHeight() * list.computeVerticalScrollOffset() / (float) range);
                }
            }
        });
    }

    private void moveHandle(float y) {
        // Centres the handle on y, then clamps its top into [0, height - handleHeight]. With
        // height 400 and a 48 px handle, y 10 gives -14 and clamps to 0, while y 395 gives 371 and
        // clamps to 352.
        float top = Math.max(0, Math.min(y - handle.getHeight() / 2f, getHeight() - handle.getHeight()));
        handle.setY(top);
        // The bubble gets the same top, so it stays level with the handle.
        bubble.setY(top);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // With no adapter, count is 0, and the drag branch is skipped.
        int count = recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && count > 0) {
            // Maps the touch's fraction of the view height onto a row and clamps it to [0, count -
            // 1]. Example: height 400, 28 rows and y 200 give row 14; a y below the view gives the
            // last row.
            int position = Math.max(0, Math.min(count - 1, (int) (event.getY() / getHeight() * count)));
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            // The adapter must implement SectionIndexer, and the layout manager must be a
            // LinearLayoutManager; offset 0 puts the chosen row at the top.
            bubble.setText(((SectionIndexer) recyclerView.getAdapter()).getSectionTitle(position));
            bubble.setVisibility(VISIBLE);
            handle.setBackgroundColor(DRAG_COLOR);
            // During a drag, the handle follows the finger, not the list's scroll offset.
            moveHandle(event.getY());
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Hiding the bubble lets the scroll listener move the handle again.
            bubble.setVisibility(GONE);
            handle.setBackgroundColor(IDLE_COLOR);
            return true;
        }
        // Any other action, or a down or move on an empty list, falls through to LinearLayout's
        // default handling.
        return super.onTouchEvent(event);
    }
}
