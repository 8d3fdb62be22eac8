// Stand-in for the material dialog library's dialog and builder, built on android.app.AlertDialog.
package c.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

public class f_2 {

    /** Button callback. */
    public interface m_2 {
        void a(f_2 dialog, int which);
    }

    private final AlertDialog dialog;

    f_2(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public static class d_2 {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence positiveText;
        private m_2 positiveCallback;
        private boolean cancelable = true;
        private boolean cancelOnTouchOutside = true;
        private boolean autoDismiss = true;

        public d_2(Context context) {
            this.context = context;
        }

        public d_2 v(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public d_2 f(int contentRes) {
            content = context.getText(contentRes);
            return this;
        }

        public d_2 h(CharSequence text) {
            content = text;
            return this;
        }

        public d_2 s(int positiveRes) {
            positiveText = context.getText(positiveRes);
            return this;
        }

        public d_2 r(m_2 callback) {
            positiveCallback = callback;
            return this;
        }

        public d_2 c(boolean value) {
            cancelable = value;
            return this;
        }

        public d_2 d(boolean value) {
            cancelOnTouchOutside = value;
            return this;
        }

        public d_2 a(boolean value) {
            autoDismiss = value;
            return this;
        }

        public f_2 b() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (title != null) {
                builder.setTitle(title);
            }
            if (content != null) {
                builder.setMessage(content);
            }
            if (positiveText != null) {
                // Real listener is set in the OnShowListener so that dismissal can be controlled.
                builder.setPositiveButton(positiveText, null);
            }
            builder.setCancelable(cancelable);
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(cancelOnTouchOutside);
            final f_2 result = new f_2(alert);
            alert.setOnShowListener(di -> {
                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setOnClickListener(v -> {
                        if (positiveCallback != null) {
                            positiveCallback.a(result, DialogInterface.BUTTON_POSITIVE);
                        }
                        if (autoDismiss) {
                            alert.dismiss();
                        }
                    });
                }
            });
            return result;
        }

        public f_2 u() {
            f_2 result = b();
            result.show();
            return result;
        }
    }
}
