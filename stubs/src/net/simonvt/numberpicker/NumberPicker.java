// Stand-in for net.simonvt.numberpicker.NumberPicker (the app's hour picker; the app never sets a range):
// the framework android.widget.NumberPicker, 0..23, the hour of the day the rule keeps.
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {
    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(0);
        setMaxValue(23);
    }
}
