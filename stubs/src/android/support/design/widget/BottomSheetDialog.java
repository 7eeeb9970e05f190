// Stand-in for the design library's BottomSheetDialog: a framework Dialog whose content sits at the
// bottom of the screen, full width.
package android.support.design.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class BottomSheetDialog extends Dialog {
    public BottomSheetDialog(Context context) {
        super(context, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
    }

    @Override
    public void setContentView(View view) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(view);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
