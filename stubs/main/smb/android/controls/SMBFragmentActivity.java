// Stand-in for the smb Android controls library (not served by any registry), written for this project:
// the support-v4 FragmentActivity base with the same dialogs as SMBActivityBase.
package smb.android.controls;

import android.support.v4.app.FragmentActivity;

public class SMBFragmentActivity extends FragmentActivity {

    private final SMBDialogs dialogs = new SMBDialogs(this);

    public SMBFragmentActivity getActivityContext() {
        return this;
    }

    public void showConfirmDialog(String title, String message, SMBActivityBase.ConfirmListener listener) {
        dialogs.confirm(title, message, listener);
    }

    public void showInput(String title, String message, String value, SMBActivityBase.InputListener listener) {
        dialogs.input(title, message, value, listener);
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
