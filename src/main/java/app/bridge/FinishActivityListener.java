/*
 * Ends the print screen when the success dialog's Ok is pressed, by finishing the activity the
 * print task reaches through its activityRef.
 */
package app.bridge;

import android.content.DialogInterface;
import android.util.Log;

import com.evvotec.avihzpay.PrintActivity;

public class FinishActivityListener implements DialogInterface.OnClickListener {
    public final PrintActivity.ReceiptPrintTask task;

    public FinishActivityListener(PrintActivity.ReceiptPrintTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Log.d("debug", "onClick: finish ok");
        this.task.activityRef.get().finish();
    }
}
