/*
 * Methods the web page inside the main activity calls from JavaScript: saving a base64 PDF or
 * Excel file under Downloads and opening it, opening a link, logging out, picking a phone contact,
 * and starting receipt printing. The constructor expects a MainActivity as its Context and keeps
 * it for launching intents, with permission checks going through PermissionHelper. Requests use
 * code 4 for storage, 12 for contacts and 2 for enabling Bluetooth.
 */
package app.bridge;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.permission.PermissionHelper;

import com.evvotec.avihzpay.LoginActivity;
import com.evvotec.avihzpay.MainActivity;
import com.evvotec.avihzpay.PrintActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class WebBridge {
    public MainActivity activity;
    public org.slf4j.Logger logger;
    public PermissionHelper permissions;

    public WebBridge(Context c) {
        // The cast throws ClassCastException if the bridge is built with any other Context.
        this.activity = (MainActivity)c;

        this.logger = org.slf4j.LoggerFactory.getLogger(MainActivity.class);

        this.permissions = new PermissionHelper(c);
    }

    @JavascriptInterface
    public void convertToFileAndStore(
        String b64,
        String filePath,
        String filename,
        String filetype
    ) {
        this.logger.info("START convertToFileAndStore: base64: " + b64 + " type: " + filePath + " filename: " + filename + " mime:" + filetype);

        // Without storage permission the call only asks for it and returns; the page has to call
        // again once it is granted.
        if (!this.permissions.hasStoragePermission()) {
            this.logger.info("convertToFileAndStore: requestPermission");

            this.permissions.requestPermission(4);
        }
        else {
            try {
                File file;
                File baseDir;

                // filename comes from the page, so it may contain separators or ".."; the check
                // below rejects any result outside baseDir.
                String directory = "/" + filename;

                // From Android 10 the file goes to the app's own Downloads folder, which needs no
                // shared-storage access; earlier versions write to the public Downloads folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    baseDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    file = new File(
                        baseDir,
                        directory
                    );
                }
                else {
                    baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    file = new File(
                        baseDir + directory
                    );
                }

                if (!isInsideDirectory(baseDir, file)) {
                    throw new IOException("Invalid filename: " + filename);
                }

                // The authority is the package name plus ".provider", which has to match a
                // FileProvider declared for this app; the viewer receives this content URI, not
                // the raw path.
                Uri fileUri = FileProvider.getUriForFile(
                    this.activity,
                    this.activity.getApplicationContext().getPackageName() + ".provider",
                    file);

                // false truncates any existing file of the same name.
                FileOutputStream fileOutputStream = new FileOutputStream(file, false);

                // The matching data-URL prefix is removed first so that only the base64 payload
                // reaches Base64.decode.
                if (filetype.equals("pdf")) {
                    fileOutputStream.write(
                        Base64.decode(b64.replaceFirst("^data:application/pdf;base64,", ""), Base64.DEFAULT)
                    );
                }
                else if (filetype.equals("excel")) {
                    fileOutputStream.write(
                        Base64.decode(b64.replaceFirst("^data:application/vnd.ms-excel;base64,", ""), Base64.DEFAULT)
                    );
                }

                fileOutputStream.flush();
                fileOutputStream.close();

                String message = "";

                if (filetype.equals("pdf")) {
                    message = "PDF FILE DOWNLOADED!";
                }
                else if (filetype.equals("excel")) {
                    message = "EXCEL FILE DOWNLOADED!";
                }

                Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();

                this.logger.info("convertToFileAndStore: " + message);

                String mimeType = "";

                Intent target = new Intent(Intent.ACTION_VIEW);

                if (filetype.equals("pdf")) {
                    mimeType = "application/pdf";

                    target.setDataAndType(fileUri, mimeType);
                }
                else if (filetype.equals("excel")) {
                    mimeType = "application/vnd.ms-excel";

                    target.setDataAndType(fileUri, mimeType);
                }

                // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets it
                // open the content URI.
                target.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                this.activity.startActivity(target);

            } catch (Exception e) {
                // Any failure, including the path check, is logged and its message shown as a
                // toast.
                e.printStackTrace();

                this.logger.info("convertToFileAndStore-error: " + e.getMessage());

                Toast.makeText(this.activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and adds a trailing
     * separator so a sibling with a longer name does not pass: with base /d/Download,
     * /d/Download/a.pdf passes but /d/Download2/a.pdf and /d/Download/../a.pdf do not. A null
     * baseDir falls back to the current directory.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = (baseDir == null ? new File("") : baseDir).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    @JavascriptInterface
    public void openUrl(String url) {
        try {
            // The argument is a JSON string with "app" and "url" keys, not a bare URL; bad JSON, a
            // missing key or no app able to open the link only prints a stack trace.
            JSONObject responseObject = new JSONObject(url);

            String urlApp = responseObject.getString("app");

            // "whatsapp" is handed to the activity's openWhatsApp with the url value; every other
            // app value opens the url with ACTION_VIEW.
            if (urlApp.equals("whatsapp")) {
                this.activity.openWhatsApp(responseObject.getString("url"));
            }
            else {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setData(Uri.parse(responseObject.getString("url")));

                this.activity.startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void logoutNative() {
        SharedPreferences.Editor sharedPreferences = this.activity
            .getSharedPreferences("Pref", Context.MODE_PRIVATE)
            .edit();

        sharedPreferences.remove("token");

        // commit writes synchronously, so the token is gone before the login screen starts.
        sharedPreferences.commit();

        Intent loginIntent = new Intent(this.activity, LoginActivity.class);

        this.activity.startActivity(loginIntent);

        this.activity.finish();
    }

    @JavascriptInterface
    public void showContact() {
        this.logger.info("START showContact");

        // Checked against the helper's context; when missing, code 12 requests the permission and
        // the page must call again after it is granted.
        boolean hasReadContactPermission = androidx.core.content.ContextCompat.checkSelfPermission(this.permissions.context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        if (!hasReadContactPermission) {
            this.logger.info("showContact: requestPermissionReadContact");

            this.permissions.requestPermission(12);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_PICK);

            intent.setType("vnd.android.cursor.dir/phone_v2");

            // With no contact picker installed nothing happens; otherwise the pick comes back to
            // the activity's result handling under request code 12.
            if (intent.resolveActivity(this.activity.getPackageManager()) != null) {
                this.logger.info("showContact: open contact selector");

                this.activity.startActivityForResult(intent, 12);
            }
        }
    }

    @JavascriptInterface
    public void printMloStruk(String json, String role) {
        // Same flow as printReceiptTransaction without the logging: no adapter means nothing
        // happens, a disabled adapter may ask to enable Bluetooth, and an enabled one opens
        // PrintActivity with the JSON as "data" and the role as "type".
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            return;
        }

        // filePickerEnabled gates the enable prompt: it is cleared before the request, so while it
        // stays false a disabled adapter makes this call do nothing.
        if (!mBluetoothAdapter.isEnabled() && this.activity.filePickerEnabled) {
            this.activity.filePickerEnabled = false;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            this.activity.startActivityForResult(
                enableBtIntent,
                2
            );
            return;
        }

        if (mBluetoothAdapter.isEnabled()) {
            Intent printIntent = new Intent(this.activity, PrintActivity.class);

            printIntent.putExtra("data", json);
            printIntent.putExtra("type", role);

            this.activity.startActivity(printIntent);
        }
    }

    @JavascriptInterface
    public void printReceiptTransaction(String json, String role) {
        this.logger.info("START printReceiptTransaction");

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            this.logger.info("FINISH bluetooth not supported");

            return;
        }

        // If Bluetooth is off and filePickerEnabled is already false, neither branch runs and the
        // call returns without any effect.
        if (!mBluetoothAdapter.isEnabled() && this.activity.filePickerEnabled) {
            logger.info("printReceiptTransaction: enabling bluetooth request");

            this.activity.filePickerEnabled = false;

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            this.activity.startActivityForResult(
                enableBtIntent,
                2
            );
        }
        else if (mBluetoothAdapter.isEnabled()) {
            // Open print activity if bluetooth enabled
            this.logger.info("printReceiptTransaction: open PrintActivity");

            Intent printIntent = new Intent(this.activity, PrintActivity.class);

            printIntent.putExtra("data", json);
            printIntent.putExtra("type", role);

            this.activity.startActivity(printIntent);
        }
    }
}
