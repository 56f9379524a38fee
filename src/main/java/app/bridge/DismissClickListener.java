/*
 * Dialog button handler whose only effect is to close the dialog the pressed button belongs to,
 * such as the no-printer notice.
 */
package app.bridge;

import android.content.DialogInterface;

import com.evvotec.avihzpay.PrintActivity;

public class DismissClickListener implements DialogInterface.OnClickListener {
    public DismissClickListener(PrintActivity activity) {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
