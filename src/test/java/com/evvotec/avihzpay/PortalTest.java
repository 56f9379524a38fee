/*
 * Tests MainActivity's portal WebView and its JavaScript bridge under Robolectric. Before each
 * test, the local API server gets one account whose token is also saved in the "Pref" preferences,
 * so the MainActivity built afterwards finds a token and loads the portal. Each test then drives
 * the WebViewClient, the WebChromeClient or the bridge registered as "handler". It checks what
 * resulted: started intents, permission requests and their codes, toasts, dialogs, files on disk
 * and JavaScript sent to the page.
 */
package com.evvotec.avihzpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import app.bridge.WebBridge;
import app.permission.PermissionHelper;
import apistub.ApiServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The shadow listed here replaces FileChooserParams.parseResult for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTest.FileChooserResult.class)
public class PortalTest {
    private ApiServer server;
    private Application app;
    private ApiServer.Account account;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView web;
    /**
     * This is the object MainActivity registered under the JavaScript name "handler"; the cast
     * fails if that name holds anything else.
     */
    private WebBridge bridge;

    /** Stands in for the device's WebView provider, which Robolectric lacks, to read a picker's result. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // RESULT_OK with data that carries a Uri yields a one-element array. A cancel, missing
            // data, or data without a Uri yields null, and null is what the page's callback then
            // receives.
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }

    /** The contact picker's data: one phone number. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; each contact case sets it before
         * the pick.
         */
        static String number;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row fills the requested columns by position: the number goes into the first
            // column and the mobile type into the second. The query must therefore ask for exactly
            // two columns in that order, or addRow throws. The Uri and selection are ignored, and
            // one row is always returned.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{number, Phone.TYPE_MOBILE});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void openPortal() throws Exception {
        // Set before MainActivity is built, so that Retrofit, which checks this property, sees an
        // Android VM.
        System.setProperty("java.vm.name", "Dalvik");
        server = new ApiServer().start();
        account = new ApiServer.Account();
        account.email = "agen@example.com";
        // The server knows the account by email and maps the bearer token to it, so the token
        // saved below is accepted.
        server.accounts.put(account.email, account);
        server.tokens.put("token-1", account.email);
        app = RuntimeEnvironment.getApplication();
        // commit writes before it returns, so the token and email are in place when setup runs
        // onCreate.
        app.getSharedPreferences("Pref", 0).edit().putString("token", "token-1").putString("email", account.email).commit();
        // setup runs create, start and resume, so the WebView has already loaded the portal when
        // each test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.webView);
        bridge = (WebBridge) web.getJavascriptInterface("handler");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Intent next() {
        // Each call removes the intent it returns. Tests also call it to discard an intent they do
        // not check, so the next call sees only the one after it.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    @Test
    public void loadsPortalWithBearerTokenAndKeepsLinksInside() {
        assertEquals("http://localhost:8089/auth/proxy", web.getLastLoadedUrl());
        assertEquals("Bearer token-1", web.getLastAdditionalHttpHeaders().get("Authorization"));

        WebViewClient client = web.getWebViewClient();
        client.onPageStarted(activity.webView, "http://localhost:8089/home", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingBar).getVisibility());
        client.onPageFinished(activity.webView, "http://localhost:8089/home");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingBar).getVisibility());

        // A link on the portal's own host is loaded in the WebView and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "http://localhost:8089/laporan"));
        assertEquals("http://localhost:8089/laporan", web.getLastLoadedUrl());
        assertNull(next());

        // A link to another host leaves the WebView where it was and is handed to an outside
        // viewer instead.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "http://example.com/promo"));
        assertEquals("http://localhost:8089/laporan", web.getLastLoadedUrl());
        assertEquals("http://example.com/promo", next().getData().toString());

        // The auth/proxy path on a different host is not taken over: false is returned,
        // LoginActivity starts and the portal closes.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://portal.service.example/auth/proxy"));
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWalksHistoryThenNeedsTwoPresses() {
        // While history exists, back steps the WebView back instead of leaving.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        // With no history, the first press only shows a toast, and the second press finishes the
        // activity.
        activity.onBackPressed();
        assertEquals("Tekan lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendsInstanceIdTokenToTheServer() throws Exception {
        // Waits until the server has recorded a device token, because the upload completes after
        // setup returns.
        SignInTest.await(() -> account.deviceToken != null);
        // The server must hold exactly the token stored in the instance_id preferences under the
        // package name plus "|*".
        String token = app.getSharedPreferences("instance_id", 0).getString(app.getPackageName() + "|*", "");
        assertEquals(token, account.deviceToken);
        assertEquals(36, token.length());
    }

    @Test
    public void fileChooserAsksPermissionThenHandsResultToPage() {
        // One-element arrays let the lambda record what it receives while the locals stay
        // effectively final.
        final Uri[][] received = new Uri[1][];
        final boolean[] called = {false};
        ValueCallback<Uri[]> callback = value -> {
            called[0] = true;
            received[0] = value;
        };
        // FileChooserParams is abstract, so the test supplies every method; createIntent gives the
        // chooser a plain GET_CONTENT intent.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        WebChromeClient chrome = web.getWebChromeClient();
        // Without storage permission the chooser is refused and storage is requested with code 8.
        assertFalse(chrome.onShowFileChooser(activity.webView, callback, params));
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);

        grant(PermissionHelper.STORAGE);
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, params));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, chooser.requestCode);
        assertEquals("*/*", chooser.intent.getType());
        Uri picked = Uri.parse("content://files/struk.pdf");
        // The result passes through FileChooserResult.parseResult, so the page's callback receives
        // the picked Uri as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        // Cleared so the check below proves that a cancelled pick still calls back, with null.
        called[0] = false;
        chrome.onShowFileChooser(activity.webView, callback, params);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(called[0]);
        assertNull(received[0]);
    }

    @Test
    public void downloadsStoreDecodedFilesAndOpenThem() throws Exception {
        // Without storage permission nothing is written, and the bridge asks for STORAGE with code
        // 4.
        bridge.convertToFileAndStore("data:application/pdf;base64,JVBERi0=", "", "struk.pdf", "pdf");
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(PermissionHelper.STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "struk.pdf").exists());
        // Discards any intent the refused call started, so the next read sees only the viewer.
        next();

        grant(PermissionHelper.STORAGE);
        File downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The base64 payload is decoded and written under the given name in the app's external
        // downloads folder.
        bridge.convertToFileAndStore("data:application/pdf;base64," + Base64.encodeToString("%PDF-1.4".getBytes(), 0), "", "struk.pdf", "pdf");
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(downloads, "struk.pdf").toPath())));
        // The saved file is then opened with ACTION_VIEW, the PDF type, and a content URI under
        // the app's provider authority rather than a file path.
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.evvotec.avihzpay.provider/downloads/struk.pdf", view.getData().toString());

        // The "excel" kind is stored the same way and is viewed as application/vnd.ms-excel.
        bridge.convertToFileAndStore("data:application/vnd.ms-excel;base64," + Base64.encodeToString("xls".getBytes(), 0), "", "laporan.xls", "excel");
        assertEquals("xls", new String(Files.readAllBytes(new File(downloads, "laporan.xls").toPath())));
        assertEquals("application/vnd.ms-excel", next().getType());

        // A name that climbs out of the downloads folder is refused with a toast. No file appears
        // in the parent folder, and no viewer starts.
        bridge.convertToFileAndStore("JVBERi0=", "", "../x.pdf", "pdf");
        assertEquals("Invalid filename: ../x.pdf", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(downloads.getParentFile(), "x.pdf").exists());
        assertNull(next());
    }

    @Test
    public void openUrlRewritesWhatsAppLinksAndViewsOthers() {
        // The bridge takes JSON that names the app and the URL to open.
        String whatsapp = "{\"app\":\"whatsapp\",\"url\":\"https://web.whatsapp.com/send?phone=6281234&text=halo\"}";
        bridge.openUrl(whatsapp);
        // Without the com.whatsapp package installed, only a toast is shown.
        assertEquals("Whatsapp is not installed in this device", ShadowToast.getTextOfLatestToast());
        assertNull(next());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // Once the package is installed, the link is rewritten: the phone query value 6281234
        // becomes the path of the short link, and the text query stays.
        bridge.openUrl(whatsapp);
        assertEquals("https://wa.me/6281234?text=halo", next().getData().toString());

        // The browser value opens the URL unchanged with ACTION_VIEW.
        bridge.openUrl("{\"app\":\"browser\",\"url\":\"https://example.com/bantuan\"}");
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/bantuan", view.getData().toString());
    }

    @Test
    public void logoutRemovesTokenAndOpensLogin() {
        // Logout deletes the saved token, opens LoginActivity and closes the portal.
        bridge.logoutNative();
        assertFalse(app.getSharedPreferences("Pref", 0).contains("token"));
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contactNumberIsNormalisedForThePage() {
        // Without contacts permission, the bridge asks for READ_CONTACTS with code 12; next() then
        // discards any intent that call started.
        bridge.showContact();
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
        next();

        grant(Manifest.permission.READ_CONTACTS);
        Intent pick = new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/phone_v2");
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new android.content.pm.ActivityInfo();
        picker.activityInfo.packageName = "com.android.contacts";
        picker.activityInfo.name = "Picker";
        // Registers an activity for the phone picker intent in Robolectric's package manager, so
        // that intent can be resolved.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, picker);
        // Serves the content URI returned below from Contacts, under the authority that URI names.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");

        // The expected values come from dropping +, spaces and dashes and turning the leading 62
        // into 0. So "+62 812-3456-7890" gives 6281234567890 and then 081234567890, and
        // "628123456789" gives 08123456789.
        String[][] cases = {{"+62 812-3456-7890", "081234567890"}, {"628123456789", "08123456789"}};
        for (String[] c : cases) {
            Contacts.number = c[0];
            bridge.showContact();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(12, started.requestCode);
            // The picked data row is read from Contacts, and the normalised number reaches the
            // page through passContactNumber.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
            assertEquals("javascript:passContactNumber(\"" + c[1] + "\")", web.getLastEvaluatedJavascript());
        }
    }

    @Test
    public void printingAsksForBluetoothOnceThenOpensPrintScreen() {
        // With Bluetooth off, the first print asks the user to enable it, for result with code 2.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        bridge.printReceiptTransaction("{}", "prepaid");
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, next().getAction());
        // A second print at this point starts nothing more.
        bridge.printMloStruk("{}", "resi");
        assertNull(next());
        // After an OK answer to the enable request, filePickerEnabled is true.
        shadowOf(activity).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
        assertTrue(activity.filePickerEnabled);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With Bluetooth on, PrintActivity opens with the page's data and type passed unchanged as
        // extras.
        bridge.printReceiptTransaction("{\"ref_id\":\"1\"}", "prepaid");
        Intent print = next();
        assertEquals(PrintActivity.class.getName(), print.getComponent().getClassName());
        assertEquals("{\"ref_id\":\"1\"}", print.getStringExtra("data"));
        assertEquals("prepaid", print.getStringExtra("type"));
        bridge.printMloStruk("{}", "resi");
        assertEquals("resi", next().getStringExtra("type"));
    }

    @Test
    public void refusedPermissionsShowRationaleThatAsksAgain() {
        PackageManager pm = app.getPackageManager();
        // Rationale is allowed for contacts and storage, so each refusal below leads to a
        // rationale dialog.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        int denied = PackageManager.PERMISSION_DENIED;

        activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{denied});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's positive button asks again with the original code 12; idle runs the work
        // the click posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A refused storage request, code 4, shows a toast as well as the dialog, and the dialog's
        // positive button asks again with code 4.
        activity.onRequestPermissionsResult(4, PermissionHelper.STORAGE, new int[]{denied, denied});
        assertEquals("Ijin tidak diberikan, tidak bisa download.", ShadowToast.getTextOfLatestToast());
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
