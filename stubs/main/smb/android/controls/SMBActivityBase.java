// Stand-in for the smb Android controls library (not served by any registry), written for this project:
// the Activity base with the app's alert, confirm, input, message and loading dialogs.
package smb.android.controls;

import android.app.Activity;
import android.view.View;

public class SMBActivityBase extends Activity {

    /** Hears the answer of an alert (always true) or confirm dialog. */
    public interface ConfirmListener {
        void onConfirm(boolean confirm);
    }

    /** Hears the text entered in an input dialog. */
    public interface InputListener {
        void onInput(String text);
    }

    private final SMBDialogs dialogs = new SMBDialogs(this);

    public SMBActivityBase getActivityContext() {
        return this;
    }

    public View getContentRootView() {
        return findViewById(android.R.id.content);
    }

    public void showAlertDialog(String title, String message, ConfirmListener listener) {
        dialogs.alert(title, message, listener);
    }

    public void showConfirmDialog(String title, String message, ConfirmListener listener) {
        dialogs.confirm(title, message, listener);
    }

    public void showInput(String title, String message, String value, InputListener listener) {
        dialogs.input(title, message, value, listener);
    }

    public void showMessage(String title, String message) {
        dialogs.message(title, message);
    }

    public void showLoading(String message) {
        dialogs.showLoading(message);
    }

    public void hideLoading() {
        dialogs.hideLoading();
    }

    @Override
    protected void onDestroy() {
        dialogs.hideLoading();
        super.onDestroy();
    }
}
