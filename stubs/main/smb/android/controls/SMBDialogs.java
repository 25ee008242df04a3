// Stand-in for the smb Android controls library (not served by any registry), written for this project:
// the dialogs shared by SMBActivityBase and SMBFragmentActivity.
package smb.android.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.Westwingx.LEDBluetoothFlux.R;

class SMBDialogs {

    private final Activity activity;
    private ProgressDialog loading;

    SMBDialogs(Activity activity) {
        this.activity = activity;
    }

    /** One OK button; the listener hears onConfirm(true) when it is pressed. */
    void alert(String title, String message, final SMBActivityBase.ConfirmListener listener) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(true);
                    }
                }).show();
    }

    /** Confirm and cancel buttons; the listener hears which one was pressed. */
    void confirm(String title, String message, final SMBActivityBase.ConfirmListener listener) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(true);
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(false);
                    }
                }).show();
    }

    /** A text field filled with the given value; confirm hands its text to the listener. */
    void input(String title, String message, String value, final SMBActivityBase.InputListener listener) {
        final EditText editText = new EditText(activity);
        editText.setSingleLine(true);
        editText.setText(value);
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setView(editText)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onInput(editText.getText().toString());
                    }
                })
                .setNegativeButton(R.string.str_cancel, null).show();
    }

    void message(String title, String message) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.str_confirm, null).show();
    }

    void showLoading(String message) {
        if (loading == null) {
            loading = new ProgressDialog(activity);
            loading.setCancelable(false);
        }
        loading.setMessage(message);
        loading.show();
    }

    void hideLoading() {
        if (loading != null && loading.isShowing()) loading.dismiss();
    }
}
