// Stand-in for material-dialogs (com.afollestad.materialdialogs) MaterialDialog, its Builder and
// SingleButtonCallback, with both the real and the obfuscated member names the app calls, on the
// framework android.app.AlertDialog. The buttons are plain framework Buttons made at build time, so they
// can be looked up (and enabled or disabled) before the dialog is shown, as the app does.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MaterialDialog extends AlertDialog {

    /** A button's action. Some callers override onClick, others the obfuscated a: each hands on to the other. */
    public interface SingleButtonCallback {
        default void onClick(MaterialDialog dialog, DialogAction which) {
            a(dialog, which);
        }

        default void a(MaterialDialog dialog, DialogAction which) {
            onClick(dialog, which);
        }
    }

    private final Builder builder;
    private View customView;
    private final Button[] buttons = new Button[3];

    protected MaterialDialog(Builder builder) {
        super(builder.context, builder.theme == Theme.DARK
                ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert);
        this.builder = builder;
        Context ctx = getContext();
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        if (builder.title != null) {
            TextView title = new TextView(ctx);
            title.setTextAppearance(android.R.style.TextAppearance_Material_Title);
            title.setText(builder.title);
            root.addView(title);
        }
        if (builder.content != null) {
            TextView content = new TextView(ctx);
            content.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
            content.setText(builder.content);
            content.setPadding(0, pad / 2, 0, 0);
            root.addView(content);
        }
        if (builder.customViewRes != 0) {
            FrameLayout frame = new FrameLayout(ctx);
            customView = LayoutInflater.from(ctx).inflate(builder.customViewRes, frame, false);
            frame.addView(customView);
            if (builder.wrapInScrollView) {
                ScrollView scroll = new ScrollView(ctx);
                scroll.addView(frame);
                root.addView(scroll);
            } else {
                root.addView(frame);
            }
        }
        LinearLayout bar = new LinearLayout(ctx);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(android.view.Gravity.END);
        CharSequence[] labels = {builder.positiveText, builder.neutralText, builder.negativeText};
        final DialogAction[] actions = {DialogAction.POSITIVE, DialogAction.NEUTRAL, DialogAction.NEGATIVE};
        for (int i = 2; i >= 0; i--) {
            final DialogAction action = actions[i];
            Button button = new Button(ctx, null, android.R.attr.borderlessButtonStyle);
            button.setText(labels[i]);
            button.setVisibility(labels[i] == null ? View.GONE : View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    press(action);
                }
            });
            buttons[i] = button;
            bar.addView(button);
        }
        root.addView(bar);
        setView(root);
    }

    private void press(DialogAction action) {
        SingleButtonCallback cb = action == DialogAction.POSITIVE ? builder.onPositive
                : action == DialogAction.NEGATIVE ? builder.onNegative : builder.onNeutral;
        if (cb != null)
            cb.onClick(this, action);
        if (builder.onAny != null)
            builder.onAny.onClick(this, action);
        // Every press dismisses the dialog after its callbacks; the real library lets
        // autoDismiss(false) turn that off, and this stub has no way to do so.
        dismiss();
    }

    public final View getCustomView() {
        return customView;
    }

    public final View h() {
        return getCustomView();
    }

    public final View getActionButton(DialogAction which) {
        return buttons[which.ordinal()];
    }

    public final View a(DialogAction which) {
        return getActionButton(which);
    }

    public static class Builder {
        protected final Context context;
        /**
         * The theme stays LIGHT unless set, while the real Builder starts from the light or dark
         * look of the context's theme.
         */
        protected Theme theme = Theme.LIGHT;
        /**
         * No method here sets neutralText, so the neutral button is always hidden, unlike the real
         * Builder, which has neutralText setters.
         */
        protected CharSequence title, content, positiveText, neutralText, negativeText;
        protected int customViewRes;
        protected boolean wrapInScrollView;
        protected SingleButtonCallback onPositive, onNegative, onNeutral, onAny;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder theme(Theme theme) {
            this.theme = theme;
            return this;
        }

        public Builder a(Theme theme) {
            return theme(theme);
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder a(int titleRes) {
            return title(titleRes);
        }

        public Builder a(String title) {
            return title(title);
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder b(int contentRes) {
            return content(contentRes);
        }

        public Builder b(String content) {
            return content(content);
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            this.customViewRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder b(int layoutRes, boolean wrapInScrollView) {
            return customView(layoutRes, wrapInScrollView);
        }

        public Builder positiveText(int res) {
            return positiveText(context.getText(res));
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder d(int res) {
            return positiveText(res);
        }

        public Builder c(String text) {
            return positiveText(text);
        }

        public Builder negativeText(int res) {
            return negativeText(context.getText(res));
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder e(int res) {
            return negativeText(res);
        }

        public Builder d(String text) {
            return negativeText(text);
        }

        public Builder onPositive(SingleButtonCallback cb) {
            this.onPositive = cb;
            return this;
        }

        public Builder a(SingleButtonCallback cb) {
            return onPositive(cb);
        }

        public Builder onNegative(SingleButtonCallback cb) {
            this.onNegative = cb;
            return this;
        }

        public Builder b(SingleButtonCallback cb) {
            return onNegative(cb);
        }

        public Builder onNeutral(SingleButtonCallback cb) {
            this.onNeutral = cb;
            return this;
        }

        public Builder c(SingleButtonCallback cb) {
            return onNeutral(cb);
        }

        public Builder onAny(SingleButtonCallback cb) {
            this.onAny = cb;
            return this;
        }

        public Builder d(SingleButtonCallback cb) {
            return onAny(cb);
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog b() {
            return build();
        }
    }
}
