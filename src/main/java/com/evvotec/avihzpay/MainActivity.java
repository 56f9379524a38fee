/*
 * Hosts the signed-in web portal in a WebView and connects it to the device. On creation it
 * fetches the Firebase instance token and posts it to the API with the stored bearer token. It
 * then configures the WebView, exposes a WebBridge to page scripts under the name handler, and
 * loads the proxy URL with an Authorization header. Navigation is routed by URL, a contact picked
 * under request 12 is passed to the page's passContactNumber function, and file-chooser results
 * under request 8 complete the page's pending file input.
 */
package com.evvotec.avihzpay;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.evvotec.avihzpay.data.network.ApiService;
import com.evvotec.avihzpay.data.network.request.UpdateAndroidDeviceToken;

import app.bridge.UpdateDeviceTokenCallback;
import app.bridge.WebBridge;
import app.permission.PermissionHelper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import java.util.HashMap;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public WebView webView;
    public org.slf4j.Logger logger;
    /**
     * The pending WebView file-chooser callback. At most one is kept, and each must be answered
     * with a value or null before it is dropped.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * True for two seconds after a back press with no web history left. A second press inside that
     * window closes the activity.
     */
    public boolean backPressedOnce = false;
    public PermissionHelper permissionHelper = new PermissionHelper(this);
    /**
     * Set back to true when request code 2 returns.
     */
    public boolean filePickerEnabled = true;

    public final static int ZERO = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 12 is the contact pick. The page is called only on RESULT_OK, so a cancel
        // sends it nothing.
        if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                // data holds the picked contact's URI. Only the number and type columns are
                // queried, and only the first row is read.
                Uri contactData = data.getData();
                String[] projection = {Phone.NUMBER, Phone.TYPE};
                Cursor cursor = getContentResolver().query(contactData, projection, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    // empty or canceled
                    logger.info("getContact: empty or canceled");
                } else {
                    String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));

                    // A missing number is still sent to the page, as an empty string.
                    if (number == null || number.isEmpty()) {
                        number = "";
                    } else {
                        if (number.contains(" ")) {
                            number = number.replace(" ", "");
                        }

                        if (number.contains("-")) {
                            number = number.replace("-", "");
                        }

                        number = number.trim();

                        // Numbers shorter than five characters skip prefix rewriting, which also
                        // keeps substring(0, 3) within bounds.
                        if (number.length() >= 5) {
                            // A number containing a plus has its first three characters replaced
                            // by 0. For example, "+62 812-3456" is "+628123456" at this point and
                            // becomes "08123456".
                            if (number.contains("+")) {
                                String prefix = number.substring(0, 3);
                                number = number.replace(prefix, "0");
                            }

                            // Without a plus, a leading 628 becomes 08, so "628123456" gives
                            // "08123456".
                            if (number.substring(0, 3).equals("628")) {
                                String suffix = number.substring(3, number.length());
                                number = "08" + suffix;
                            }
                        }
                    }
                    logger.info("getContact: success");
                    // JSONObject.quote wraps and escapes the number so it forms a valid JavaScript
                    // string literal inside the call.
                    webView.evaluateJavascript("javascript:passContactNumber(" + JSONObject.quote(number) + ")", null);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (requestCode == 8) {
            if (resultCode == RESULT_OK)
            {
                // With no pending chooser there is nothing to answer, so the result is dropped.
                if (fileChooserCallback == null) {
                    return;
                }

                logger.info("fileUploaded!");
                // parseResult turns the returned intent into the URI array that the page's file
                // input receives.
                fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            } else {
                logger.info("file chooser result not ok!");
                // be sure to peg the object back to null if there is no result
                // so we don't prevent any uploads later on
                if (fileChooserCallback == null) {
                    return;
                }
                fileChooserCallback.onReceiveValue(null);
            }

            // Cleared after use so the next onShowFileChooser starts with no pending callback.
            fileChooserCallback = null;
        } else if (requestCode == 2) {
            // Code 2 only re-enables filePickerEnabled; its result data is not read.
            filePickerEnabled = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        Task<InstanceIdResult> instanceIdTask = instanceId.getInstanceId();
        // The listener is registered on the main-thread executor, so it runs after onCreate
        // finishes and logger has been assigned.
        OnCompleteListener<InstanceIdResult> completeListener = new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w("FCM", "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                String token = task.getResult().getToken();

                SharedPreferences pref = getSharedPreferences("Pref", MODE_PRIVATE);
                // Token and email were saved by LoginCallback after sign-in. The email only feeds
                // the log line and UpdateDeviceTokenCallback.
                String bearerToken = pref.getString("token", "");
                String auth = "Bearer " + bearerToken;
                String email = pref.getString("email", "");

                Retrofit.Builder builder = new Retrofit.Builder();
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                logging.setLevel(HttpLoggingInterceptor.Level.NONE);
                OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                httpClient.addInterceptor(logging);
                builder.client(httpClient.build());

                // This call uses the baseApiURL resource, not the baseURL used for login.
                builder.baseUrl(getResources().getString(R.string.baseApiURL));
                builder.addConverterFactory(GsonConverterFactory.create());

                Retrofit retrofit = builder.build();

                ApiService service = retrofit.create(ApiService.class);
                logger.info("UpdateAndroidDeviceToken: email: "+email+" url: " + retrofit.baseUrl() + "updateAndroidDeviceToken");
                service.updateAndroidDeviceToken(auth, new UpdateAndroidDeviceToken(token))
                        .enqueue(new UpdateDeviceTokenCallback(MainActivity.this, email));
            }
        };
        // Register the completion listener on the instance id task
        instanceIdTask.addOnCompleteListener(TaskExecutors.MAIN_THREAD, completeListener);

        // requestWindowFeature has to precede setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_main);

        logger = org.slf4j.LoggerFactory.getLogger(MainActivity.class);
        webView = findViewById(R.id.web);

        // JavaScript must be on for page scripts, including calls into the handler bridge added
        // below, to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.getSettings().setLoadsImagesAutomatically(true);
        WebView.setWebContentsDebuggingEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Without permissions the chooser is not opened. A permission request with code 8
                // is made and false is returned, so the WebView treats this attempt as not
                // handled.
                if (!permissionHelper.hasPermissions()) {
                    permissionHelper.requestPermissions(8);
                    return false;
                }

                // An earlier unanswered callback is given null first, so the WebView is not left
                // waiting on it once it is replaced.
                if (fileChooserCallback != null)
                {
                    fileChooserCallback.onReceiveValue(null);
                    fileChooserCallback = null;
                }
                fileChooserCallback = filePathCallback;
                try {
                    Intent intent = fileChooserParams.createIntent();
                    // The type is widened to any file, overriding the accept types the page asked
                    // for.
                    intent.setType("*/*");
                    startActivityForResult(intent, 8);
                } catch (Exception e) {
                    Log.e("error dari intent", String.valueOf(e));
                    Toast.makeText(getApplicationContext(), "Terjadi kesalahan dalam membuka filepicker", Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // This overload serves API 24 and up. The String overload below applies the same
            // routing on older releases.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri currentUri = request.getUrl();
                String str = currentUri.toString();

                // matches tests the whole URL against the auth proxy pattern. Any URL that fails
                // the test is either kept inside or handed out.
                if(!str.matches("https://portal.service.example/auth/proxy")){
                    // Only the portal's own pages load here, where the bridge is exposed; others open outside.
                    if (!str.startsWith(getString(R.string.frontendURL))) {
                        // ACTION_VIEW lets the system choose an outside app or browser for the
                        // address.
                        startActivity(new Intent(Intent.ACTION_VIEW, currentUri));
                        return true;
                    }
                    // Frontend pages are loaded with loadUrl and true is returned, so the WebView
                    // does not also load the original request.
                    webView.loadUrl(currentUri.toString());
                    return true;
                }else{
                    // Reaching the auth proxy sends the user back to LoginActivity and closes this
                    // screen. Returning false lets the WebView continue the load.
                    Intent intent = new Intent(MainActivity.this.getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                return false;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri currentUri = Uri.parse(url);
                String str = currentUri.toString();

                if(!str.matches("https://portal.service.example/auth/proxy")){
                    if (!str.startsWith(getString(R.string.frontendURL))) {
                        startActivity(new Intent(Intent.ACTION_VIEW, currentUri));
                        return true;
                    }
                    webView.loadUrl(url);
                    return true;
                }else{
                    Intent intent = new Intent(MainActivity.this.getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                final ProgressBar progressBar = findViewById(R.id.loadingBar);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ProgressBar progressBar = findViewById(R.id.loadingBar);
                // The progress drawable is reset on every page start before the bar is shown, and
                // onPageFinished hides it again.
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar));
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // The WebBridge, given this activity, becomes reachable from page scripts as
        // window.handler.
        webView.addJavascriptInterface(new WebBridge(this), "handler");

        SharedPreferences pref = getSharedPreferences("Pref", MODE_PRIVATE);
        String user = pref.getString("token", "");
        HashMap<String, String> headerMap = new HashMap<>();
        // The stored login token goes as a bearer Authorization header on this first load only.
        // Later navigations through loadUrl(url) add no headers.
        headerMap.put("Authorization", "Bearer "+user);

        // On re-creation the page is not reloaded here, because onRestoreInstanceState restores
        // the WebView's saved state instead.
        if (savedInstanceState == null) {
            webView.loadUrl(getResources().getString(R.string.proxyURL), headerMap);
        }
    }

    /**
     * Opens a link in the messaging app if its package is installed; getPackageInfo throws
     * NameNotFoundException when it is not, and that becomes a toast. A web-client send link is
     * rewritten to the short form: the host is swapped, send?phone= is dropped so the number
     * becomes the path, and &text= becomes ?text= so the text becomes the first query parameter.
     */
    public void openWhatsApp(String data) {
        PackageManager packageManager = getPackageManager();

        try {
            String url = data;
            packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);

            if (url.contains("https://web.whatsapp.com/")) {
                url = url.replace("web.whatsapp.com", "wa.me").replace("send?phone=", "")
                        .replace("&text=", "?text=");
            }

            Toast.makeText(getApplicationContext(), "Opening Whastapp...", Toast.LENGTH_SHORT).show();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Whatsapp is not installed in this device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A small OK/Cancel prompt used by the permission handlers. Only OK runs the given listener;
     * Cancel just dismisses.
     */
    public final void showConfirmDialog(String message, DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("OK", listener);
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history, and only when none is left does the two-press exit
        // apply.
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            if (backPressedOnce) {
                finish();
            } else {
                backPressedOnce = true;
                Toast.makeText(this, "Tekan lagi untuk keluar", Toast.LENGTH_SHORT).show();
                // The Handler is bound to the main thread's looper. After 2000 ms it resets the
                // flag, so a later single press warns again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 12){
            // For the contact permission, only a denied first result gets a response. The
            // explanation dialog appears only when the system says a rationale should be shown,
            // and its OK button asks again with code 12.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Ijin tidak diberikan, tidak bisa baca kontak.", Toast.LENGTH_LONG).show();
                if (Build.VERSION.SDK_INT >= 23 && shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
                ) {
                    showConfirmDialog("Ijin harus diberikan supaya bisa membaca kontak hp",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS }, 12);
                                    }
                                }
                            });
                }
            }
        }else if(requestCode == 4) {
            // Results for request 4 come in the order requested, write then read, matching the
            // array passed below. An empty result, as from an interrupted request, is ignored.
            if (grantResults.length <= 0) {
                return;
            }

            boolean writePermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            boolean readPermission = (grantResults[1] == PackageManager.PERMISSION_GRANTED);

            if (writePermission && readPermission) {
                return;
            }

            Toast.makeText(this, "Ijin tidak diberikan, tidak bisa download.", Toast.LENGTH_LONG).show();
            // The rationale check looks at the write permission only.
            if (Build.VERSION.SDK_INT >= 23 && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                showConfirmDialog("Ijin harus diberikan supaya bisa mengunduh struk",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= 23) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 4);
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's back and forward history is stored in the same bundle, to be restored by
        // onRestoreInstanceState.
        webView.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }
}
