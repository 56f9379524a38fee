// Stand-in for the app's API server (it can't be had here): an HTTP server on this machine that
// answers what ApiService calls, keeping accounts, tokens and sent mails in memory. The app's
// baseURL and baseApiURL settings point at it (http://localhost:8089/api/).
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class ApiServer {
    public static final int PORT = 8089;
    public static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    public static class Account {
        public String name, email, phone, password, deviceToken;
        public boolean verified;
    }

    /** A mail the server sent: its address, subject and link. */
    public static class Mail {
        public final String to, subject, link;

        public Mail(String to, String subject, String link) {
            this.to = to;
            this.subject = subject;
            this.link = link;
        }
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final Map<String, String> verificationCodes = new ConcurrentHashMap<>();
    public final List<Mail> mails = new ArrayList<>();
    public final HttpServer server;

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/api/", this::handle);
    }

    public ApiServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        try {
            if (path.equals("verify") && exchange.getRequestMethod().equals("GET")) {
                String code = exchange.getRequestURI().getQuery().replaceFirst("^code=", "");
                Account account = accounts.get(verificationCodes.getOrDefault(code, ""));
                if (account == null) {
                    reply(exchange, 404, message("Link verifikasi tidak valid."));
                } else {
                    account.verified = true;
                    verificationCodes.remove(code);
                    reply(exchange, 200, message("Email berhasil diverifikasi."));
                }
                return;
            }
            JsonObject body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            if (body == null) body = new JsonObject();
            switch (path) {
                case "register": register(exchange, body); break;
                case "login": login(exchange, body); break;
                case "forgetPassword": forgetPassword(exchange, body); break;
                case "resendVerificationEmail": resend(exchange, body); break;
                case "updateAndroidDeviceToken": updateDeviceToken(exchange, body); break;
                default: reply(exchange, 404, message("Not found."));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, message("Bad request."));
        }
    }

    public void register(HttpExchange exchange, JsonObject body) throws IOException {
        JsonObject errors = new JsonObject();
        String name = text(body, "name"), email = text(body, "email"), phone = text(body, "phone");
        String password = text(body, "password");
        if (name.length() < 3) error(errors, "name", "Nama minimal 3 karakter.");
        if (!EMAIL.matcher(email).matches()) error(errors, "email", "Email tidak valid.");
        else if (accounts.containsKey(email)) error(errors, "email", "Email sudah terdaftar.");
        if (!phone.matches("\\+?[0-9]{9,15}")) error(errors, "phone", "Handphone harus 9 sampai 15 digit.");
        if (password.length() < 6) error(errors, "password", "Password minimal 6 karakter.");
        if (!password.equals(text(body, "password_confirmation"))) {
            error(errors, "password_confirmation", "Konfirmasi password tidak cocok.");
        }
        if (errors.size() > 0) {
            JsonObject reply = message("Data yang diberikan tidak valid.");
            reply.add("errors", errors);
            reply(exchange, 422, reply);
            return;
        }
        Account account = new Account();
        account.name = name;
        account.email = email;
        account.phone = phone;
        account.password = password;
        accounts.put(email, account);
        sendVerification(account);
        reply(exchange, 201, message("Registrasi berhasil, silahkan verifikasi email anda."));
    }

    public void login(HttpExchange exchange, JsonObject body) throws IOException {
        Account account = accounts.get(text(body, "email"));
        if (account == null || !account.password.equals(text(body, "password"))) {
            JsonObject reply = message("Email atau password salah.");
            JsonObject errors = new JsonObject();
            error(errors, "email", "Email atau password salah.");
            reply.add("errors", errors);
            reply(exchange, 422, reply);
        } else if (!account.verified) {
            JsonObject reply = message("Email belum diverifikasi.");
            reply.addProperty("need_verification", true);
            reply(exchange, 200, reply);
        } else {
            String token = UUID.randomUUID().toString();
            tokens.put(token, account.email);
            JsonObject reply = new JsonObject();
            reply.addProperty("token", token);
            reply(exchange, 200, reply);
        }
    }

    public void forgetPassword(HttpExchange exchange, JsonObject body) throws IOException {
        Account account = accounts.get(text(body, "email"));
        if (account == null) {
            reply(exchange, 404, message("Email tidak terdaftar."));
            return;
        }
        synchronized (mails) {
            mails.add(new Mail(account.email, "Reset Password", "http://localhost:" + PORT + "/api/reset?code=" + UUID.randomUUID()));
        }
        reply(exchange, 200, message("Link reset password telah dikirim ke email anda."));
    }

    public void resend(HttpExchange exchange, JsonObject body) throws IOException {
        Account account = accounts.get(text(body, "email"));
        if (account == null) {
            reply(exchange, 404, message("Email tidak terdaftar."));
            return;
        }
        sendVerification(account);
        reply(exchange, 200, message("Email verifikasi telah dikirim."));
    }

    public void updateDeviceToken(HttpExchange exchange, JsonObject body) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String email = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (email == null) {
            reply(exchange, 401, message("Unauthenticated."));
            return;
        }
        accounts.get(email).deviceToken = text(body, "device_token");
        reply(exchange, 200, message("Device token disimpan."));
    }

    public void sendVerification(Account account) {
        String code = UUID.randomUUID().toString();
        verificationCodes.put(code, account.email);
        synchronized (mails) {
            mails.add(new Mail(account.email, "Verifikasi Email", "http://localhost:" + PORT + "/api/verify?code=" + code));
        }
    }

    public static String text(JsonObject body, String field) {
        return body.has(field) && !body.get(field).isJsonNull() ? body.get(field).getAsString().trim() : "";
    }

    public static void error(JsonObject errors, String field, String message) {
        JsonArray messages = new JsonArray();
        messages.add(message);
        errors.add(field, messages);
    }

    public static JsonObject message(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", message);
        return reply;
    }

    public static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
