// Stand-in for the material date-time picker's date dialog (com.wdullaer.materialdatetimepicker.date,
// a variant with a reset button), under the obfuscated names the app calls: an android.app.DialogFragment
// showing the framework DatePickerDialog, with the reset button as its neutral button.
package com.wdullaer.materialdatetimepicker.date;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

public class b_2 extends DialogFragment {
    /** The listener: a() reset, a(int,int) unused here, a(b_2,y,m,d) date set (month from 0). */
    public interface b_3 {
        void a();

        void a(int action, int selectedItemPosition);

        void a(b_2 view, int year, int monthOfYear, int dayOfMonth);
    }

    private b_3 listener;
    private int year, month, day;
    private String resetLabel;
    private DialogInterface.OnDismissListener onDismissListener;

    /** newInstance(listener, year, month, day) with the reset button's label */
    public static b_2 a(b_3 listener, int year, int month, int day, String resetLabel) {
        b_2 dialog = new b_2();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = month;
        dialog.day = day;
        dialog.resetLabel = resetLabel;
        return dialog;
    }

    /** A look or behaviour flag of the library (theme, vibration, ...): the framework dialog has none. */
    public void a(boolean flag) {
    }

    public void b(boolean flag) {
    }

    public void c(boolean flag) {
    }

    public void d(boolean flag) {
    }

    /** setAccentColor: the framework dialog keeps its theme's colours. */
    public void b(int color) {
    }

    /** setOnDismissListener */
    public void a(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                if (listener != null)
                    listener.a(b_2.this, y, m, d);
            }
        }, year, month, day);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, resetLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null)
                    listener.a();
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null)
            onDismissListener.onDismiss(dialog);
    }
}
