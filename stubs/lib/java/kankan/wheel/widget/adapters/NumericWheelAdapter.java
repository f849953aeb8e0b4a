// Stand-in for the kankan wheel widget's number adapter (android-wheel, not served by any
// registry): the whole numbers from minValue to maxValue.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {
    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        return Math.max(0, maxValue - minValue + 1);
    }

    @Override
    protected CharSequence getItemText(int index) {
        return index >= 0 && index < getItemsCount() ? String.valueOf(minValue + index) : null;
    }
}
