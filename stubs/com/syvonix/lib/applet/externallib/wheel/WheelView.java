// Stand-in for the wheel picker library's WheelView, which no registry serves: a column of
// items that scrolls and flings by touch, settles on the item in the middle and reports it.
package com.syvonix.lib.applet.externallib.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;
import androidx.core.content.ContextCompat;
import app.format.Formatter;
import app.wheel.WheelAdapter;
import app.wheel2.WheelAdapterListener;

public class WheelView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private final WheelAdapter<Object> adapter = new WheelAdapter<>();
    private VelocityTracker tracker;
    private float lastY;
    /** Pixels scrolled: item i is in the middle at i * itemHeight(). */
    private int offset;
    private int position;
    private boolean settling;
    private Formatter textFormatter;
    private float textSize = 16f, lineSpacing = 8f, dividerHeight = 1f;
    private int visibleItems = 5;
    private boolean curved, showDivider, autoFitTextSize;
    private int selectedTextColor = Color.BLACK, normalTextColor = Color.GRAY, dividerColor = Color.LTGRAY;
    private WheelAdapterListener onItemSelectedListener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private float dp(float value, int unit) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    private int itemHeight() {
        paint.setTextSize(dp(textSize, TypedValue.COMPLEX_UNIT_SP));
        Paint.FontMetrics fm = paint.getFontMetrics();
        return Math.max(1, (int) (fm.descent - fm.ascent + dp(lineSpacing, TypedValue.COMPLEX_UNIT_DIP)));
    }

    private int maxOffset() {
        return Math.max(0, adapter.getItemCount() - 1) * itemHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        paint.setTextSize(dp(textSize, TypedValue.COMPLEX_UNIT_SP));
        for (int i = 0; i < adapter.getItemCount(); i++) {
            width = Math.max(width, paint.measureText(adapter.getItemText(i)));
        }
        setMeasuredDimension(resolveSize((int) width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(itemHeight() * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = itemHeight();
        float cy = getHeight() / 2f, cx = getWidth() / 2f;
        float base = dp(textSize, TypedValue.COMPLEX_UNIT_SP);
        int first = Math.max(0, offset / h - visibleItems / 2 - 1);
        int last = Math.min(adapter.getItemCount() - 1, offset / h + visibleItems / 2 + 1);
        for (int i = first; i <= last; i++) {
            float y = cy + i * h - offset;
            String text = adapter.getItemText(i);
            paint.setTextSize(base);
            float room = getWidth() - getPaddingLeft() - getPaddingRight();
            if (autoFitTextSize && room > 0 && paint.measureText(text) > room) {
                paint.setTextSize(base * room / paint.measureText(text));
            }
            paint.setColor(Math.abs(y - cy) < h / 2f ? selectedTextColor : normalTextColor);
            canvas.save();
            if (curved) {
                // Items shrink towards the edges as if drawn on a turning drum.
                float angle = Math.min(1f, Math.abs(y - cy) / cy) * (float) Math.PI / 2;
                canvas.scale(1f, (float) Math.cos(angle), cx, y);
            }
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText(text, cx, y - (fm.ascent + fm.descent) / 2, paint);
            canvas.restore();
        }
        if (showDivider) {
            paint.setColor(dividerColor);
            float d = dp(dividerHeight, TypedValue.COMPLEX_UNIT_DIP);
            canvas.drawRect(0, cy - h / 2f - d, getWidth(), cy - h / 2f, paint);
            canvas.drawRect(0, cy + h / 2f, getWidth(), cy + h / 2f + d, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tracker == null) tracker = VelocityTracker.obtain();
        tracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                settling = false;
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                offset = Math.max(0, Math.min(maxOffset(), offset + (int) (lastY - event.getY())));
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracker.computeCurrentVelocity(1000);
                int h = itemHeight();
                int velocity = -(int) tracker.getYVelocity();
                if (Math.abs(velocity) < ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
                    scroller.startScroll(0, offset, 0, Math.round(offset / (float) h) * h - offset);
                } else {
                    scroller.fling(0, offset, 0, velocity, 0, 0, 0, maxOffset());
                    // Snap where the fling ends to the nearest item.
                    scroller.setFinalY(Math.round(scroller.getFinalY() / (float) h) * h);
                }
                tracker.recycle();
                tracker = null;
                settling = true;
                invalidate();
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrY();
            postInvalidateOnAnimation();
        } else if (settling) {
            settling = false;
            int settled = Math.round(offset / (float) itemHeight());
            if (settled != position) select(settled);
            else invalidate();
        }
    }

    private void select(int newPosition) {
        position = Math.max(0, Math.min(adapter.getItemCount() - 1, newPosition));
        offset = position * itemHeight();
        invalidate();
        if (onItemSelectedListener != null) onItemSelectedListener.onAdapterChanged(this, adapter, position);
    }

    public void setData(java.util.List<?> data) {
        adapter.setData(data);
        scroller.forceFinished(true);
        settling = false;
        requestLayout();
        select(0);
    }

    public int getSelectedPosition() {
        return position;
    }

    public void setSelectedPosition(int selectedPosition) {
        scroller.forceFinished(true);
        settling = false;
        select(selectedPosition);
    }

    /** Selects the first item equal to item, or whose display text is item's text if compareText. */
    public void setSelectedItem(Object item, boolean compareText) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object candidate = compareText ? adapter.getItemText(i) : adapter.getItem(i);
            if (java.util.Objects.equals(candidate, compareText ? String.valueOf(item) : item)) {
                setSelectedPosition(i);
                return;
            }
        }
    }

    public Object getSelectedItem() {
        return adapter.getItem(position);
    }

    public WheelAdapterListener getOnItemSelectedListener() {
        return onItemSelectedListener;
    }

    public void setOnItemSelectedListener(WheelAdapterListener listener) {
        onItemSelectedListener = listener;
    }

    public Formatter getTextFormatter() {
        return textFormatter;
    }

    public void setTextFormatter(Formatter formatter) {
        textFormatter = formatter;
        adapter.setFormatter(formatter);
        requestLayout();
        invalidate();
    }

    public float getTextSize() {
        return textSize;
    }

    /** In sp. */
    public void setTextSize(float sp) {
        textSize = sp;
        offset = position * itemHeight();
        requestLayout();
        invalidate();
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    /** In dp, between two items. */
    public void setLineSpacing(float dp) {
        lineSpacing = dp;
        offset = position * itemHeight();
        requestLayout();
        invalidate();
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public boolean getCurved() {
        return curved;
    }

    public void setCurved(boolean curved) {
        this.curved = curved;
        invalidate();
    }

    public void setAutoFitTextSize(boolean autoFit) {
        autoFitTextSize = autoFit;
        invalidate();
    }

    public void setShowDivider(boolean show) {
        showDivider = show;
        invalidate();
    }

    public float getDividerHeight() {
        return dividerHeight;
    }

    /** In dp. */
    public void setDividerHeight(float dp) {
        dividerHeight = dp;
        invalidate();
    }

    public void setDividerColorRes(int colorRes) {
        dividerColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setSelectedTextColorRes(int colorRes) {
        selectedTextColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setNormalTextColorRes(int colorRes) {
        setNormalTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setNormalTextColor(int color) {
        normalTextColor = color;
        invalidate();
    }
}
