/*
 * Stand-in for the registration web site that controllers/GClientRegistrationController talks to
 * (through utils/HttpUtils), which is not part of this project. A plain HTTP server on 127.0.0.1
 * that answers the site's operations for real: get_version (starts a session, cookie v=...),
 * register_request and register (create the account), init_phone_verify and phone_verify (an SMS
 * code, kept in the site's SMS outbox), register_activate. An account it creates becomes a profile
 * of this machine's server: it is added to profiles.json in the engine stand-in's folder (see
 * standin.core.Store), without keys, so the first login on a device makes them. GET serves the
 * files of the site's folder (e.g. a server configuration file). The app is pointed at it through
 * the Settings value registration_root_url (http://127.0.0.1:PORT/).
 */
package standin.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class RegistrationSite {

    private static final String API_VERSION = "3.0";
    private static final Gson GSON = new Gson();

    /** One visitor's session (cookie v=id). */
    private static final class Session {
        String phone;
        String smsCode;
        boolean phoneVerified;
    }

    private final HttpServer mServer;
    private final File mStore;
    private final File mSite;
    private final String mDomain;
    private final Map<String, Session> mSessions = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    /**
     * @param store  the engine stand-in's folder, where profiles.json lists this server's accounts
     * @param domain the domain of the accounts it creates (the public server's)
     * @param site   the site's own folder: files it serves, sms_outbox.json and mail_outbox.json
     */
    public RegistrationSite(File store, String domain, File site) throws IOException {
        mStore = store;
        mDomain = domain;
        mSite = site;
        site.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The root URL to put in the registration_root_url setting. */
    public String rootUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The last SMS text the site sent to this phone, or null. */
    public synchronized String lastSms(String phone) {
        JsonArray outbox = readArray(new File(mSite, "sms_outbox.json"));
        for (int i = outbox.size() - 1; i >= 0; i--) {
            JsonObject sms = outbox.get(i).getAsJsonObject();
            if (sms.get("phone").getAsString().equals(phone)) {
                return sms.get("text").getAsString();
            }
        }
        return null;
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            if ("GET".equals(x.getRequestMethod())) {
                File file = new File(mSite, x.getRequestURI().getPath().replaceFirst("^/+", ""));
                if (!file.isFile() || !file.getCanonicalPath().startsWith(mSite.getCanonicalPath())) {
                    reply(x, 404, "not found", null);
                } else {
                    reply(x, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), null);
                }
                return;
            }
            if (!x.getRequestURI().getPath().endsWith("/registration")) {
                reply(x, 404, "not found", null);
                return;
            }
            String body = read(x.getRequestBody());
            int at = body.indexOf("args=");
            Map<String, String> params = new HashMap<>();
            for (String pair : (at >= 0 ? body.substring(0, at) : body).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            JsonObject args = at >= 0 ? JsonParser.parseString(body.substring(at + 5)).getAsJsonObject() : new JsonObject();
            String op = params.get("op");
            String cookie = null;
            Session session;
            synchronized (this) {
                if ("get_version".equals(op)) {
                    cookie = Long.toHexString(mRandom.nextLong());
                    mSessions.put(cookie, new Session());
                    session = mSessions.get(cookie);
                } else {
                    session = mSessions.get(sessionId(x));
                }
                reply(x, 200, GSON.toJson(answer(op, params, args, session)), cookie);
            }
        } catch (Exception e) {
            reply(x, 500, String.valueOf(e), null);
        }
    }

    private JsonObject answer(String op, Map<String, String> params, JsonObject args, Session session) {
        String version = "get_version".equals(op) ? str(args, "version") : params.get("version");
        if (!API_VERSION.equals(version) && !(API_VERSION + ".0").equals(version) && !"3".equals(version)) {
            return result(false, "API version does not match", "API_VERSION_DOES_NOT_MATCH");
        }
        if ("get_version".equals(op)) {
            return result(true, "", "SUCCESS");
        }
        if (session == null) {
            return result(false, "No session: reload the page", "INVALID_REQUEST");
        }
        switch (op == null ? "" : op) {
            case "init_phone_verify": {
                String phone = str(args, "sms_phone");
                if (!phone.matches("\\d{7,15}")) {
                    return result(false, "Invalid phone number", "INVALID_REQUEST");
                }
                session.phone = phone;
                session.phoneVerified = false;
                session.smsCode = String.format(Locale.US, "%04d", mRandom.nextInt(10000));
                append(new File(mSite, "sms_outbox.json"), obj("phone", phone, "text", "Your code: " + session.smsCode));
                return result(true, "The code was sent to +" + phone, "SUCCESS");
            }
            case "phone_verify":
                if (session.smsCode == null || !str(args, "sms_phone").equals(session.phone)
                        || !session.smsCode.equals(str(args, "code").trim())) {
                    return result(false, "Invalid code", "FAILURE");
                }
                session.phoneVerified = true;
                return result(true, "The phone is verified", "SUCCESS");
            case "register":
            case "register_request":
                return register(args, session, "register".equals(op));
            case "register_activate":
                return result(false, "Nothing to activate", "NOP");
            default:
                return result(false, "Unknown operation", "INVALID_REQUEST");
        }
    }

    /** Creates the account; register (after a phone check) needs the verified phone. */
    private JsonObject register(JsonObject args, Session session, boolean byPhone) {
        String login = str(args, "login").trim().toLowerCase(Locale.US);
        String password;
        try {
            password = URLDecoder.decode(str(args, "password"), "UTF-8");
        } catch (Exception e) {
            password = str(args, "password");
        }
        if (login.isEmpty()) {
            return fieldError("login", "LOGIN_IS_EMPTY", "Enter a login");
        }
        if (!login.matches("[a-z0-9_\\-]+")) {
            return fieldError("login", "LOGIN_HAS_INVALID_SYMBOLS", "The login may hold only letters, digits, _ and -");
        }
        if (login.length() < 3 || login.length() > 32) {
            return fieldError("login", "LOGIN_HAS_INVALID_LENGTH", "The login must have 3 to 32 characters");
        }
        if (password.isEmpty()) {
            return fieldError("pass", "PASSWORD_IS_EMPTY", "Enter a password");
        }
        if (password.length() < 6) {
            return fieldError("pass", "PASSWORD_HAS_INVALID_LENGTH", "The password must have at least 6 characters");
        }
        String email = str(args, "email").trim();
        if (!byPhone && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fieldError("email", "EMAIL_ADDRESS_HAS_INVALID_FORMAT", "Invalid e-mail address");
        }
        if (byPhone && !session.phoneVerified) {
            return result(false, "Verify the phone first", "INVALID_REQUEST");
        }
        File profiles = new File(mStore, "profiles.json");
        JsonArray accounts = readArray(profiles);
        for (JsonElement a : accounts) {
            JsonObject p = a.getAsJsonObject();
            if ((str(p, "login") + "@" + str(p, "domain")).equals(login + "@" + mDomain)) {
                return fieldError("login", "LOGIN_IS_NOT_UNIQUE", "The login " + login + " is taken");
            }
        }
        accounts.add(obj("login", login, "domain", mDomain, "password", password, "nick", login, "status", 7,
                "email", email, "phone", byPhone ? session.phone : ""));
        write(profiles, accounts);
        if (!byPhone) {
            append(new File(mSite, "mail_outbox.json"), obj("to", email,
                    "text", "Your account " + login + "@" + mDomain + " is ready."));
        }
        return result(true, "The account " + login + " was created", "SUCCESS");
    }

    private static JsonObject result(boolean status, String description, String result) {
        return obj("status", status, "description", description, "result", result);
    }

    private static JsonObject fieldError(String field, String code, String message) {
        JsonObject r = result(false, message, code);
        JsonObject errors = new JsonObject();
        errors.add(field, obj("code", code, "message", message));
        r.add("errors", errors);
        return r;
    }

    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String sessionId(HttpExchange x) {
        String header = x.getRequestHeaders().getFirst("Cookie");
        if (header == null) {
            return null;
        }
        for (String part : header.replace("[", "").replace("]", "").split("[;,]")) {
            part = part.trim();
            if (part.startsWith("v=")) {
                return part.substring(2);
            }
        }
        return null;
    }

    private static JsonArray readArray(File file) {
        try {
            return file.isFile() ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()
                    : new JsonArray();
        } catch (Exception e) {
            return new JsonArray();
        }
    }

    private static void write(File file, JsonElement value) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void append(File file, JsonObject item) {
        JsonArray list = readArray(file);
        list.add(item);
        write(file, list);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange x, int code, String text, String cookie) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        if (cookie != null) {
            x.getResponseHeaders().add("Set-Cookie", "v=" + cookie + "; path=/");
        }
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }
}
