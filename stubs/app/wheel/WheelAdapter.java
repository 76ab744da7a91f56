// Stand-in for the wheel picker library's adapter (repackaged here), which no registry serves:
// the items a WheelView shows and their display text.
package app.wheel;

import app.format.Formatter;
import java.util.ArrayList;
import java.util.List;

public class WheelAdapter<T> {
    private final List<T> data = new ArrayList<>();
    private Formatter formatter;

    public void setData(List<? extends T> items) {
        data.clear();
        if (items != null) data.addAll(items);
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
    }

    public int getItemCount() {
        return data.size();
    }

    public T getItem(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    public String getItemText(int position) {
        T item = getItem(position);
        return formatter != null ? formatter.format(item) : String.valueOf(item);
    }
}
