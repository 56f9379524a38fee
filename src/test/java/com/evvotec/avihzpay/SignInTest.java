/*
 * Drives the landing, login, registration and email-verification screens under Robolectric against
 * a local ApiServer stub. The tests seed accounts into the stub, type into fields and click
 * buttons. They then read the results from what the stub recorded, from field errors and
 * snackbars, from saved preferences and from the next started activity. Network replies arrive
 * asynchronously, so await() alternates sleeping with draining the main looper until a condition
 * holds. Setup starts a fresh stub and clears the snackbar singleton before each test, and
 * teardown stops the stub.
 */
package com.evvotec.avihzpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import apistub.ApiServer;

import com.google.android.material.textfield.TextInputLayout;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        // As on a device, Retrofit then calls back on the main thread.
        System.setProperty("java.vm.name", "Dalvik");
        // A new stub per test, so accounts, tokens and mails never carry over between tests.
        server = new ApiServer().start();
        // The snackbar queue is a static singleton that outlives each test's looper: a snackbar
        // left showing by an earlier test would hold back this test's snackbars.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls at most 250 times with 20 ms sleeps, about five seconds, and idles the main looper
     * each round so posted callbacks and UI updates run. The final assertion fails the test if the
     * condition never became true.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Seeds the stub with an account keyed by its email; every seeded account has the password
     * "rahasia1", which the login tests rely on.
     */
    private ApiServer.Account account(String email, boolean verified) {
        ApiServer.Account account = new ApiServer.Account();
        account.name = "Agen Satu";
        account.email = email;
        account.phone = "081234567890";
        account.password = "rahasia1";
        account.verified = verified;
        server.accounts.put(email, account);
        return account;
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the layout shows no error, so assertEquals can also check that a field is
     * clean.
     */
    private static String error(View root, int id) {
        CharSequence error = ((TextInputLayout) root.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private LoginActivity login(String email, String password) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled in.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity.getWindow().getDecorView(), R.id.input_email, email);
        type(activity.getWindow().getDecorView(), R.id.input_password, password);
        activity.findViewById(R.id.btn_login_login).performClick();
        return activity;
    }

    /**
     * Returns null when no snackbar is on screen, because its text view is then absent.
     */
    private static String snackbar(android.app.Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static String nextActivity(android.app.Activity activity) {
        // Each call takes the next queued start intent, so consecutive checks see consecutive
        // navigations.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void landingLeadsToLoginAndRegistration() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), nextActivity(landing));
        // The first intent was already taken, so this check sees only the registration screen's
        // intent.
        landing.findViewById(R.id.btn_register).performClick();
        assertEquals(RegisterActivity.class.getName(), nextActivity(landing));
    }

    @Test
    public void loginWithEmptyFieldsShowsFieldErrorsAndSendsNothing() {
        // A password of a single space is reported as empty, just like the blank email.
        LoginActivity activity = login("", " ");
        View root = activity.getWindow().getDecorView();
        assertEquals("Email harus diisi.", error(root, R.id.input_layout_email));
        assertEquals("Password harus diisi.", error(root, R.id.input_layout_password));
        // The flag stays false because validation failed before any request was made.
        assertFalse(activity.loginInProgress);
    }

    @Test
    public void loginWithVerifiedAccountSavesTokenAndOpensPortal() throws Exception {
        account("agen@example.com", true);
        LoginActivity activity = login("agen@example.com", "rahasia1");
        // Checked straight after the click, before the looper runs the reply: the login is busy
        // and its button is disabled.
        assertTrue(activity.loginInProgress);
        assertFalse(activity.findViewById(R.id.btn_login_login).isEnabled());
        // Back is pressed while the request is still pending.
        activity.onBackPressed();
        assertFalse("back is ignored while busy", activity.isFinishing());
        await(() -> activity.isFinishing());
        SharedPreferences pref = activity.getSharedPreferences("Pref", 0);
        // The saved token must be one the stub issued for this email, which proves it came from
        // the server reply.
        assertEquals("agen@example.com", server.tokens.get(pref.getString("token", "")));
        assertEquals("agen@example.com", pref.getString("email", ""));
        assertEquals(MainActivity.class.getName(), nextActivity(activity));
    }

    @Test
    public void loginOfUnverifiedAccountOpensVerification() throws Exception {
        account("baru@example.com", false);
        LoginActivity activity = login("baru@example.com", "rahasia1");
        // The stub accepts the password but reports the account as unverified, so login goes to
        // verification and passes the email along.
        await(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerifyEmailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("baru@example.com", next.getStringExtra("email"));
    }

    @Test
    public void loginWithWrongPasswordShowsServerErrors() throws Exception {
        account("agen@example.com", true);
        LoginActivity activity = login("agen@example.com", "salah123");
        // The server's message appears twice: as the email field error and as a snackbar, which
        // may show a little later and so is awaited separately.
        await(() -> !activity.loginInProgress);
        assertEquals("Email atau password salah.", error(activity.getWindow().getDecorView(), R.id.input_layout_email));
        await(() -> "Email atau password salah.".equals(snackbar(activity)));
        assertTrue(activity.findViewById(R.id.btn_login_login).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void connectionFailureShowsSnackbarAndEnablesButtons() throws Exception {
        // Stopping the stub before the click makes the request fail at connection level rather
        // than with a server error.
        server.stop();
        LoginActivity activity = login("agen@example.com", "rahasia1");
        await(() -> "Koneksi error, periksa koneksi internet".equals(snackbar(activity)));
        assertFalse(activity.loginInProgress);
        assertTrue(activity.findViewById(R.id.btn_login_login).isEnabled());
        // Every button disabled during the attempt must come back, not just the login button.
        assertTrue(activity.findViewById(R.id.btn_register_login).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_forget_password).isEnabled());
    }

    @Test
    public void forgetPasswordChecksEmailAndShowsServerMessage() throws Exception {
        account("agen@example.com", true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btn_forget_password).performClick();
        // Idling lets the dialog show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog has its own window, so its root view, not the activity's, is searched for its
        // fields.
        View root = dialog.findViewById(R.id.input_forget_password).getRootView();
        Button reset = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        type(root, R.id.input_forget_password, "bukan-email");
        reset.performClick();
        // A malformed address is rejected on the device and the dialog stays open for another try.
        assertEquals("Email harus berupa alamat email yang benar.", error(root, R.id.input_layout_forget_password));
        assertTrue(dialog.isShowing());

        type(root, R.id.input_forget_password, "tidakada@example.com");
        reset.performClick();
        // A well-formed but unknown address reaches the server; its reply appears as a snackbar on
        // the activity and the dialog closes.
        await(() -> "Email tidak terdaftar.".equals(snackbar(activity)));
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.btn_forget_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new dialog is opened because the first one was dismissed.
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        type(second.findViewById(R.id.input_forget_password).getRootView(), R.id.input_forget_password, "agen@example.com");
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Link reset password telah dikirim ke email anda.".equals(snackbar(activity)));
        // The stub records outgoing mail, so the reset link is confirmed as sent to the registered
        // address.
        assertEquals("agen@example.com", server.mails.get(0).to);
    }

    private RegisterActivity register(String name, String email, String phone, String password, String confirm, boolean agree) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        type(root, R.id.input_name, name);
        type(root, R.id.input_email, email);
        type(root, R.id.input_phone, phone);
        type(root, R.id.input_password, password);
        type(root, R.id.input_confirm_password, confirm);
        ((android.widget.CheckBox) activity.findViewById(R.id.check_box_agreement)).setChecked(agree);
        activity.findViewById(R.id.btn_register).performClick();
        return activity;
    }

    @Test
    public void registrationChecksEveryField() {
        // Every field is invalid at once, which shows that validation reports all errors rather
        // than stopping at the first.
        RegisterActivity activity = register("ab", "bukan-email", "0812", "12345", "54321", false);
        View root = activity.getWindow().getDecorView();
        assertEquals("Nama minimal mengandung 3 karakter", error(root, R.id.input_layout_name));
        assertEquals("Email harus berupa alamat email yang benar.", error(root, R.id.input_layout_email));
        assertEquals("Handphone minimal 9 digit.", error(root, R.id.input_layout_phone));
        assertEquals("Password panjang minimal 6.", error(root, R.id.input_layout_password));
        assertEquals("Konfirmasi Password tidak cocok dengan Password.", error(root, R.id.input_layout_confirm_password));
        // The agreement message is a snackbar, so it appears only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Syarat & Ketentuan harus dicentang.", snackbar(activity));
        assertFalse(activity.registering);

        // With every field empty, each field gets its "required" message instead of its format or
        // length message.
        activity = register("", "", "", "", "", true);
        root = activity.getWindow().getDecorView();
        assertEquals("Nama harus diisi.", error(root, R.id.input_layout_name));
        assertEquals("Email harus diisi.", error(root, R.id.input_layout_email));
        assertEquals("Handphone harus diisi.", error(root, R.id.input_layout_phone));
        assertEquals("Password harus diisi.", error(root, R.id.input_layout_password));
        assertEquals("Konfirmasi Password harus diisi.", error(root, R.id.input_layout_confirm_password));
        assertFalse(activity.registering);
    }

    @Test
    public void registrationOpensVerificationWithTheEmail() throws Exception {
        RegisterActivity activity = register("Agen Baru", "baru@example.com", "081234567890", "rahasia1", "rahasia1", true);
        assertTrue(activity.registering);
        await(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerifyEmailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("baru@example.com", next.getStringExtra("email"));
        // A newly registered account starts unverified and keeps the password that was entered.
        assertFalse(server.accounts.get("baru@example.com").verified);
        assertEquals("rahasia1", server.accounts.get("baru@example.com").password);
    }

    @Test
    public void registrationWithTakenEmailShowsServerFieldError() throws Exception {
        account("agen@example.com", true);
        RegisterActivity activity = register("Agen Dua", "agen@example.com", "081234567890", "rahasia1", "rahasia1", true);
        await(() -> !activity.registering);
        // The stub rejects the duplicate email, and that reply appears as an error on the email
        // field.
        assertEquals("Email sudah terdaftar.", error(activity.getWindow().getDecorView(), R.id.input_layout_email));
        assertTrue(activity.findViewById(R.id.btn_register).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void verificationShowsAddressResendsAndLeadsToLogin() throws Exception {
        account("baru@example.com", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyEmailActivity.class).putExtra("email", "baru@example.com");
        VerifyEmailActivity activity = Robolectric.buildActivity(VerifyEmailActivity.class, intent).setup().get();
        assertEquals("baru@example.com", ((TextView) activity.findViewById(R.id.txt_email)).getText().toString());

        activity.resendButton.performClick();
        // The progress bar goes back to INVISIBLE when the request finishes, whether it succeeds
        // or fails.
        await(() -> activity.progressBar.getVisibility() == View.INVISIBLE);
        assertEquals("baru@example.com", server.mails.get(0).to);
        assertEquals("Email telah berhasil dikirim", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // With the account removed, the stub rejects the resend, which is reported by a failure
        // toast.
        server.accounts.remove("baru@example.com");
        activity.resendButton.performClick();
        await(() -> activity.progressBar.getVisibility() == View.INVISIBLE);
        assertEquals("Gagal mengirim email", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        activity.loginButton.performClick();
        assertEquals(LoginActivity.class.getName(), nextActivity(activity));
        assertTrue(activity.isFinishing());
    }
}
