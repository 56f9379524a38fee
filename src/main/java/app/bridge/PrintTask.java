/*
 * Background job that prints one receipt over Bluetooth: a progress dialog shows before the work,
 * the rows for the printer's paper width are sent one by one, and then either a success or a
 * connection-error dialog follows. Each lifecycle step casts this to
 * PrintActivity.ReceiptPrintTask to reach its progressDialog and activityRef, so the class works
 * only through that subclass.
 */
package app.bridge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import app.printer.bluetooth.ReceiptBuilder;

import com.evvotec.avihzpay.PrintActivity;
import com.evvotec.avihzpay.R;

import org.json.JSONArray;

public abstract class PrintTask extends AsyncTask<Void, Void, String> {
	public ReceiptBuilder printJob;

	public PrintTask(ReceiptBuilder printJob) {
		this.printJob = printJob;
	}

	@Override
	public void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	public void onPreExecute(){
		super.onPreExecute();
		if(printJob == null){
			cancel(true);
		}
		PrintActivity.ReceiptPrintTask task = (PrintActivity.ReceiptPrintTask) this;
		task.progressDialog = new ProgressDialog(task.activityRef.get(), 0);
		task.progressDialog.setMessage("Mencetak... Harap tunggu");
		task.progressDialog.setCancelable(false);
		task.progressDialog.show();
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		PrintActivity.ReceiptPrintTask task = (PrintActivity.ReceiptPrintTask) this;
		task.progressDialog.dismiss();
		new AlertDialog.Builder(task.activityRef.get()).setTitle("Sukses").setIcon(R.drawable.ic_print)
				.setMessage("Mencetak Struk Berhasil.").setPositiveButton("Ok", new FinishActivityListener(task)).show();
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
		PrintActivity.ReceiptPrintTask task = (PrintActivity.ReceiptPrintTask) this;
		task.progressDialog.dismiss();
		new AlertDialog.Builder(task.activityRef.get()).setTitle("Terjadi kesalahan koneksi").setIcon(R.drawable.ic_print)
				.setMessage("Silahkan cek koneksi bluetooth printer anda.").setPositiveButton("Ok", new NoOpClickListener(task)).show();
	}

	/**
	 * Always returns null; an exception makes it cancel, and AsyncTask then calls onCancelled
	 * instead of onPostExecute, which is what picks the error dialog over the success one.
	 */
	@Override
	public String doInBackground(Void... arg0) {
		try {
			printJob.initPrinter();

			// pick the receipt rows for the paper width
			float paperWidth = printJob.paperWidth;
			JSONArray rows;
			// Widths are matched exactly, so only 58 and 80 select a row set.
			if (paperWidth == 58.0F) {
				rows = printJob.form.receipt58();
			} else if (paperWidth == 80.0F) {
				rows = printJob.form.receipt80();
			} else {
				rows = null;
			}
			// Each row is itself a JSONArray that toText turns into formatted text for the
			// printer.
			for (int i = 0; i < rows.length(); i++) {
				JSONArray row = rows.getJSONArray(i);
				printJob.printer.printFormattedText(printJob.toText(row));
			}

			// close the printer connection
			printJob.printer.disconnectPrinter();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("bluetooth_print", "doInBackground: should cancel");
			if (printJob.connection != null) {
				printJob.connection.disconnect();
			}
			cancel(true);
		}
		return null;
	}
}
