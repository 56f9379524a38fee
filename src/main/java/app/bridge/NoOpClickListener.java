/*
 * Button handler that does nothing itself; the AlertDialog closes on its own after any button
 * press.
 */
package app.bridge;

import android.content.DialogInterface;

import com.evvotec.avihzpay.PrintActivity;

public class NoOpClickListener implements DialogInterface.OnClickListener {
    public NoOpClickListener(PrintActivity.ReceiptPrintTask task) {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
