// Stand-in for the wheel picker library's LinkagePickerView, which no registry serves: up to
// three WheelViews side by side, where turning one refills the ones after it from a data source.
package com.syvonix.lib.applet.externallib.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import app.format.Formatter;
import app.wheel.WheelCascadeSource;
import app.wheel.WheelDataSource;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import java.util.List;
import java.util.function.Consumer;

public class LinkagePickerView extends LinearLayout {
    private final WheelView linkage1WheelView, linkage2WheelView, linkage3WheelView;
    private WheelCascadeSource cascadeSource;
    private WheelDataSource dataSource;

    public LinkagePickerView(Context context) {
        this(context, null);
    }

    public LinkagePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        linkage1WheelView = addWheel();
        linkage2WheelView = addWheel();
        linkage3WheelView = addWheel();
        linkage1WheelView.setOnItemSelectedListener((wheel, adapter, position) -> {
            if (cascadeSource != null) linkage2WheelView.setData(cascadeSource.getItems(linkage1WheelView));
            else if (dataSource != null) linkage2WheelView.setData(dataSource.getItems(linkage1WheelView));
        });
        linkage2WheelView.setOnItemSelectedListener((wheel, adapter, position) -> {
            if (cascadeSource != null) {
                linkage3WheelView.setData(cascadeSource.getLinkedItems(linkage1WheelView, linkage2WheelView));
            }
        });
    }

    private WheelView addWheel() {
        WheelView wheel = new WheelView(getContext());
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return wheel;
    }

    private void each(Consumer<WheelView> action) {
        action.accept(linkage1WheelView);
        action.accept(linkage2WheelView);
        action.accept(linkage3WheelView);
    }

    /** Three linked wheels: the second from the first's item, the third from both. */
    public void setData(List<?> data, WheelCascadeSource source) {
        cascadeSource = source;
        dataSource = null;
        linkage1WheelView.setData(data);
    }

    /** Two linked wheels: the second from the first's item; the third is hidden. */
    public void setData(List<?> data, WheelDataSource source) {
        cascadeSource = null;
        dataSource = source;
        linkage3WheelView.setVisibility(View.GONE);
        linkage1WheelView.setData(data);
    }

    public void setSelectedItems(Object first, Object second, Object third, boolean compareText) {
        setSelectedItems(first, second, compareText);
        linkage3WheelView.setSelectedItem(third, compareText);
    }

    public void setSelectedItems(Object first, Object second, boolean compareText) {
        linkage1WheelView.setSelectedItem(first, compareText);
        linkage2WheelView.setSelectedItem(second, compareText);
    }

    public void setSelectedPositions(int first, int second, int third) {
        linkage1WheelView.setSelectedPosition(first);
        linkage2WheelView.setSelectedPosition(second);
        linkage3WheelView.setSelectedPosition(third);
    }

    public WheelView getLinkage1WheelView() {
        return linkage1WheelView;
    }

    public WheelView getLinkage2WheelView() {
        return linkage2WheelView;
    }

    public WheelView getLinkage3WheelView() {
        return linkage3WheelView;
    }

    public Object getLinkage1SelectedItem() {
        return linkage1WheelView.getSelectedItem();
    }

    public Object getLinkage2SelectedItem() {
        return linkage2WheelView.getSelectedItem();
    }

    public Object getLinkage3SelectedItem() {
        return linkage3WheelView.getSelectedItem();
    }

    public Formatter getTextFormatter() {
        return linkage1WheelView.getTextFormatter();
    }

    public void setTextFormatter(Formatter formatter) {
        each(w -> w.setTextFormatter(formatter));
    }

    public float getTextSize() {
        return linkage1WheelView.getTextSize();
    }

    public void setTextSize(float sp) {
        each(w -> w.setTextSize(sp));
    }

    public float getLineSpacing() {
        return linkage1WheelView.getLineSpacing();
    }

    public void setLineSpacing(float dp) {
        each(w -> w.setLineSpacing(dp));
    }

    public int getVisibleItems() {
        return linkage1WheelView.getVisibleItems();
    }

    public void setVisibleItems(int count) {
        each(w -> w.setVisibleItems(count));
    }

    public boolean getCurved() {
        return linkage1WheelView.getCurved();
    }

    public void setCurved(boolean curved) {
        each(w -> w.setCurved(curved));
    }

    public float getDividerHeight() {
        return linkage1WheelView.getDividerHeight();
    }

    public void setDividerHeight(float dp) {
        each(w -> w.setDividerHeight(dp));
    }

    public void setAutoFitTextSize(boolean autoFit) {
        each(w -> w.setAutoFitTextSize(autoFit));
    }

    public void setShowDivider(boolean show) {
        each(w -> w.setShowDivider(show));
    }

    public void setDividerColorRes(int colorRes) {
        each(w -> w.setDividerColorRes(colorRes));
    }

    public void setSelectedTextColorRes(int colorRes) {
        each(w -> w.setSelectedTextColorRes(colorRes));
    }

    public void setNormalTextColorRes(int colorRes) {
        each(w -> w.setNormalTextColorRes(colorRes));
    }
}
