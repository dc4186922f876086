/*
 * Part of the engine stand-in (see Engine): the prompts the engine puts in front of the user
 * (message boxes, the secret or code prompt, file copy progress, the SMS code prompt), locking and
 * unlocking the app, and the problem report.
 */
package standin.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PromptsFlow {

    /** model/VMessageBox.BoxType ordinals and button bits. */
    static final int BOX_ERROR = 1;
    static final int BOX_WARNING = 2;
    static final int BOX_QUESTION = 3;
    static final int BOX_INFO = 4;
    static final int BUTTON_OK = 0x1;
    static final int BUTTON_YES = 0x2;
    static final int BUTTON_NO = 0x4;
    static final int BUTTON_CANCEL = 0x8;

    /** VAskSmsCode.State ordinals. */
    private static final int SMS_IDLE = 0;
    private static final int SMS_WAITING_FOR_CODE = 2;

    /** What runs when the user answers a prompt. */
    interface Answer {
        void on(Engine e, String id) throws Exception;
    }

    /** What runs once a prompt was passed. */
    interface Done {
        void run(Engine e) throws Exception;
    }

    /** One SMS the server sent (the machine's SMS gateway keeps them in sms_outbox.json). */
    static final class Sms {
        String phone;
        String text;
        long time;
    }

    private static final Map<String, Answer> sBoxes = new HashMap<>();
    private static int sNextBox;
    private static Done sSecretDone;
    private static Done sSmsDone;
    private static String sSmsPhone;
    private static String sSmsCode;
    private static volatile boolean sCopyCancelled;
    private static volatile boolean sCopyShown;
    private static boolean sLocked;

    private PromptsFlow() {
    }

    static void register() {
        Engine.register("VMessageBox", PromptsFlow::messageBoxAnswer);
        Engine.register("vasksecretdialog", PromptsFlow::askSecretAnswer);
        Engine.register("vasksmscodedialog", PromptsFlow::askSmsCodeAnswer);
        Engine.register("vfilescopy", PromptsFlow::filesCopyAnswer);
        Engine.register("vunlockdialog", PromptsFlow::unlockAnswer);
    }

    // ---------------------------------------------------------------------------------------------
    // Message boxes

    /** Shows a message box; answer (may be null) gets accept, no or cancel. Returns its ident. */
    static String messageBox(Engine e, String title, String message, int type, int buttons, Answer answer) {
        String ident = "mb" + (++sNextBox);
        sBoxes.put(ident, answer);
        e.proxy("create", "VMessageBox", ident);
        e.send("belmedex::VMessageBox/" + ident, "activate", Engine.obj("title", title, "message", message,
                "type", type, "buttons", buttons, "showdontask", false));
        e.proxy("show", "VMessageBox", ident);
        return ident;
    }

    /** An error box with an OK button. */
    static void error(Engine e, String message) {
        messageBox(e, "Error", message, BOX_ERROR, BUTTON_OK, null);
        Notify.sound(e, "error");
    }

    private static void messageBoxAnswer(Engine e, Engine.Request r) throws Exception {
        if (!sBoxes.containsKey(r.endPart)) {
            return;
        }
        Answer answer = sBoxes.remove(r.endPart);
        e.send("belmedex::VMessageBox/" + r.endPart, "complete", null);
        e.proxy("destroy", "VMessageBox", r.endPart);
        if (answer != null) {
            answer.on(e, r.id);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Secret or code of a protected area

    /**
     * Asks for the secret phrase (or, when the password manager is protected like the app
     * unlock, the unlock secret, password or code) and runs done once the right one is typed.
     */
    static void askSecret(Engine e, Done done) {
        sSecretDone = done;
        e.proxy("create", "vasksecretdialog", null);
        e.proxy("show", "vasksecretdialog", null);
    }

    private static void askSecretAnswer(Engine e, Engine.Request r) throws Exception {
        if (e.self == null) {
            return;
        }
        switch (r.id) {
            case "accept": {
                AccountFlow.Account a = AccountFlow.account(e, e.self.id());
                boolean ok = a.passwordmanagerMode == 1 ? unlockCodeMatches(e, r.str("secret_or_code"))
                        : r.str("secret_or_code").equals(e.self.secret);
                if (!ok) {
                    e.send("vasksecretdialog", "show_invalid_code_error", null);
                    return;
                }
                e.proxy("destroy", "vasksecretdialog", null);
                Done done = sSecretDone;
                sSecretDone = null;
                if (done != null) {
                    done.run(e);
                }
                break;
            }
            case "cancel":
                sSecretDone = null;
                e.proxy("destroy", "vasksecretdialog", null);
                break;
            default:
                break;
        }
    }

    /** Whether code is what unlocks the app: the secret, the password or the unlock code. */
    static boolean unlockCodeMatches(Engine e, String code) {
        AccountFlow.Account a = AccountFlow.account(e, e.self.id());
        switch (a.unlockCodeType) {
            case 1:
                return code.equals(e.self.password);
            case 2:
                return a.unlockFastCode != null && !a.unlockFastCode.isEmpty() && code.equals(a.unlockFastCode);
            default:
                return code.equals(e.self.secret);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // SMS codes

    /** Sends a new 4-digit code to phone through the SMS gateway and returns it. */
    static String sendSmsCode(Engine e, String phone) {
        String code = String.format(Locale.US, "%04d", new SecureRandom().nextInt(10000));
        List<Sms> outbox = e.store.read("sms_outbox.json",
                new com.google.gson.reflect.TypeToken<List<Sms>>() {}.getType(), new ArrayList<Sms>());
        Sms sms = new Sms();
        sms.phone = phone;
        sms.text = "Your confirmation code: " + code;
        sms.time = System.currentTimeMillis();
        outbox.add(sms);
        e.store.write("sms_outbox.json", outbox);
        return code;
    }

    /** Asks for a code sent by SMS to phone and runs done once the right one is typed. */
    static void askSmsCode(Engine e, String phone, Done done) {
        sSmsDone = done;
        sSmsPhone = phone;
        sSmsCode = null;
        e.proxy("create", "vasksmscodedialog", null);
        e.send("vasksmscodedialog", "update", Engine.obj("state", SMS_IDLE,
                "description", "A confirmation code will be sent to " + phone, "error", ""));
        e.proxy("show", "vasksmscodedialog", null);
    }

    private static void askSmsCodeAnswer(Engine e, Engine.Request r) throws Exception {
        switch (r.id) {
            case "request":
                if (sSmsPhone == null) {
                    return;
                }
                sSmsCode = sendSmsCode(e, sSmsPhone);
                e.send("vasksmscodedialog", "update", Engine.obj("state", SMS_WAITING_FOR_CODE,
                        "description", "The code was sent to " + sSmsPhone, "error", ""));
                break;
            case "check":
                if (sSmsCode == null || !sSmsCode.equals(r.str("sms_code").trim())) {
                    e.send("vasksmscodedialog", "update", Engine.obj("state", sSmsCode == null ? SMS_IDLE : SMS_WAITING_FOR_CODE,
                            "description", "", "error", "Invalid code"));
                    return;
                }
                e.proxy("destroy", "vasksmscodedialog", null);
                Done done = sSmsDone;
                sSmsDone = null;
                sSmsCode = null;
                if (done != null) {
                    done.run(e);
                }
                break;
            case "hide":
                sSmsDone = null;
                sSmsCode = null;
                e.proxy("destroy", "vasksmscodedialog", null);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Files copy progress

    /**
     * A copy begins; its progress shows with the first file, so that a copy with nothing to do
     * shows no progress (shown and destroyed before the screen registers, the screen would stay).
     */
    static void filesCopyStart(Engine e) {
        sCopyCancelled = false;
        sCopyShown = false;
    }

    static void filesCopyProgress(Engine e, int total, int totalMax, long current, long currentMax, String file) {
        if (!sCopyShown) {
            sCopyShown = true;
            e.proxy("create", "vfilescopy", null);
            e.proxy("show", "vfilescopy", null);
        }
        e.send("vfilescopy", "progress", Engine.obj("total_progress", total, "total_max", totalMax,
                "current_progress", (int) (currentMax == 0 ? 0 : current * 100 / currentMax), "current_max", 100,
                "current_file", file));
    }

    static boolean filesCopyCancelled() {
        return sCopyCancelled;
    }

    static void filesCopyEnd(Engine e) {
        if (sCopyShown) {
            sCopyShown = false;
            e.proxy("destroy", "vfilescopy", null);
        }
    }

    private static void filesCopyAnswer(Engine e, Engine.Request r) {
        if ("cancel".equals(r.id)) {
            sCopyCancelled = true;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Lock

    static boolean isLocked() {
        return sLocked;
    }

    /** Locks the opened profile: the app closes its screens and shows the unlock screen. */
    static void lock(Engine e) {
        if (e.self == null) {
            return;
        }
        sLocked = true;
        e.send("vapplicationcontroller", "lock", Engine.obj("locked", true));
        showUnlock(e);
    }

    private static void showUnlock(Engine e) {
        e.proxy("create", "vunlockdialog", null);
        e.proxy("show", "vunlockdialog", null);
    }

    private static void unlockAnswer(Engine e, Engine.Request r) {
        if (!"accept".equals(r.id) || e.self == null || !sLocked) {
            return;
        }
        if (!unlockCodeMatches(e, r.str("code"))) {
            e.send("vunlockdialog", "error", Engine.obj("result", "Invalid unlock code"));
            return;
        }
        sLocked = false;
        e.send("vapplicationcontroller", "lock", Engine.obj("locked", false));
        e.proxy("destroy", "vunlockdialog", null);
        // Locking closed every screen: the main window comes back.
        e.proxy("show", "vmainwindow", null);
    }

    /** vapplicationcontroller ids of the lock and the problem report; true when handled. */
    static boolean applicationController(Engine e, Engine.Request r) throws Exception {
        switch (r.id) {
            case "lock":
                lock(e);
                return true;
            case "activate":
                if (sLocked && e.self != null) {
                    showUnlock(e);
                }
                return true;
            case "prepare_report":
                e.send("vapplicationcontroller", "report_ready", Engine.obj("filepath", writeReport(e, r.str("message"))));
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Problem report

    /** Writes the user's message and the engine's state to reports/ and returns the file's path. */
    private static String writeReport(Engine e, String message) throws Exception {
        Date now = new Date();
        File file = new File(e.store.root, "reports/report_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now) + ".txt");
        file.getParentFile().mkdirs();
        Store.Server server = e.store.server();
        OptionsFlow.Options o = OptionsFlow.options(e);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            w.write("Problem report " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now) + "\n");
            w.write("Message: " + message + "\n");
            w.write("Profile: " + (e.self == null ? "none" : e.self.id()) + "\n");
            w.write("Server: " + (server == null ? "not set up" : server.domain + ":" + server.port) + "\n");
            w.write("Profiles on this machine: " + e.store.profiles().size() + "\n");
            w.write("Debug modules: " + o.debug_modules + " level " + o.debug_level + "\n");
            w.write("Locked: " + sLocked + "\n");
            w.write("Engine files:\n");
            list(w, e.store.root, e.store.root.getAbsolutePath().length() + 1);
        }
        return file.getAbsolutePath();
    }

    private static void list(Writer w, File dir, int cut) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                list(w, f, cut);
            } else {
                w.write("  " + f.getAbsolutePath().substring(cut) + " " + f.length() + "\n");
            }
        }
    }

    /** Clears the session state when the engine starts, as a new process would. */
    static void reset() {
        sNextBox = 0;
        sSecretDone = null;
        sSmsDone = null;
        sSmsPhone = null;
        sSmsCode = null;
        sCopyCancelled = false;
        sCopyShown = false;
        sLocked = false;
    }
}
