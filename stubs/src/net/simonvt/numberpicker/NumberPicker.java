// Stand-in for net.simonvt.numberpicker.NumberPicker (the app's variant picks the hour of a 12-hour clock,
// the app never sets a range): the framework android.widget.NumberPicker, 1..12.
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {
    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(1);
        setMaxValue(12);
    }
}
