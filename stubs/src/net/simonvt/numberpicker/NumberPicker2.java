// Stand-in for net.simonvt.numberpicker.NumberPicker2 (the app's minute picker, the app never sets a
// range): the framework android.widget.NumberPicker, 0..59, shown with two digits.
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker2 extends android.widget.NumberPicker {
    public NumberPicker2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(0);
        setMaxValue(59);
        setFormatter(new Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
    }
}
