/*
 * Part of the engine stand-in (see Engine): the opened profile's own account. Its info, nickname,
 * card and avatar, its subscription and balance, and its security settings: password,
 * secret phrase (the change-keys flow of vnewprofiledialog), lock code and periods, fake mode,
 * burning, contact-list and read-confirmation modes, the SMS phone and the certificate check.
 * Each profile's settings are kept in account/<login@domain>.json, the key version of every
 * profile (raised when its keys change) in keys.json.
 */
package standin.core;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AccountFlow {

    /** What a profile keeps on the server besides Store.Profile. */
    static final class Account {
        boolean autologoutInactivityEnabled;
        int autologoutInactivityPeriod;
        boolean autologoutOfflineEnabled;
        int autologoutOfflinePeriod;
        boolean lockInactivityEnabled;
        int lockInactivityPeriod;
        int unlockCodeType;
        String unlockFastCode = "";
        int fakeMode;
        String fakeSecret = "";
        /** Who can add me: -1 always (as before the setting is chosen), 0 my authorization, 1 the question, 2 never. */
        int contactlistAddMode = -1;
        String contactlistAddQuestion = "";
        String contactlistAddAnswer = "";
        int contactlistRxEvents;
        int passwordmanagerMode;
        int forceBurningMode;
        int burningModePeriod;
        int hideIpMode;
        int readConfirmationMode;
        String smsPhone;
        String smsPin;
        String plan = "free";
        long paidFrom;
        long paidTo;
        double balance;
        String currency = "USD";
        /** Key version of each contact when this profile last accepted its certificate. */
        Map<String, Integer> seenKeys = new HashMap<>();
    }

    /** The price of a month of the pro plan, taken from the balance. */
    static final double PRO_PRICE = 5.0;
    private static final long MONTH = 30L * 24 * 60 * 60 * 1000;

    /** VSetSmsPhone.State ordinals. */
    private static final int SMS_IDLE = 0;
    private static final int SMS_REQUISITES_SELECT = 1;
    private static final int SMS_REQUISITES_ENTERING_PIN = 2;
    private static final int SMS_REQUISITES_ENTERING_CODE = 4;
    private static final int SMS_WAITING_FOR_PHONE = 6;
    private static final int SMS_WAITING_FOR_CODE = 8;

    private static int sSmsState;
    private static String sSmsCode;
    private static String sSmsNewPhone;

    /** The change-keys step (VNewProfileDialogCommand.State name), or null outside that flow. */
    private static String sKeysState;

    private AccountFlow() {
    }

    static void register() {
        Engine.register("vaccountinfo", AccountFlow::accountInfo);
        Engine.register("vsubscriptions", AccountFlow::subscriptions);
        Engine.register("vaccountsecurity", AccountFlow::security);
        Engine.register("vsetsmsphonedialog", AccountFlow::smsPhone);
        Engine.register("vcheckcertificates", AccountFlow::certificates);
        Engine.register("vnotification", AccountFlow::notificationActivated);
    }

    static Account account(Engine e, String id) {
        return e.store.read("account/" + id + ".json", Account.class, new Account());
    }

    static void saveAccount(Engine e, String id, Account a) {
        e.store.write("account/" + id + ".json", a);
    }

    /** The key version of every profile (0 until its keys change). */
    static Map<String, Integer> keys(Engine e) {
        return e.store.read("keys.json", new TypeToken<Map<String, Integer>>() {}.getType(), new HashMap<String, Integer>());
    }

    /**
     * The vapplicationcontroller, vnewprofiledialog, vopenprofiledialog and vstartdialog ids that
     * these jobs answer (navigation to own screens, lock, report, change keys, the proxy and
     * server dialogs); true when handled. Failures reach the engine's loop unchecked, so that
     * callers without a throws clause can call this.
     */
    static boolean handle(Engine e, Engine.Request r) {
        try {
            return handleChecked(e, r);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static boolean handleChecked(Engine e, Engine.Request r) throws Exception {
        switch (r.key) {
            case "vapplicationcontroller":
                if ("navigate".equals(r.id)) {
                    return navigate(e, r.str("target"));
                }
                return PromptsFlow.applicationController(e, r);
            case "vnewprofiledialog":
                return sKeysState != null && changeKeys(e, r);
            case "vopenprofiledialog":
                if ("show_server_settings_dialog".equals(r.id)) {
                    OptionsFlow.showServerSettings(e);
                    return true;
                }
                if ("show_socks5_dialog".equals(r.id)) {
                    OptionsFlow.showSocks5(e);
                    return true;
                }
                return false;
            case "vstartdialog":
                if ("show_socks5_dialog".equals(r.id)) {
                    OptionsFlow.showSocks5(e);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private static boolean navigate(Engine e, String target) throws Exception {
        switch (target) {
            case "vaccountinfo":
                if (e.self != null) {
                    e.proxy("create", "vaccountinfo", null);
                    e.proxy("create", "vsubscriptions", null);
                    sendAccountInfo(e);
                    sendSubscription(e);
                    e.proxy("show", "vaccountinfo", null);
                }
                return true;
            case "vaccountsecurity":
                if (e.self != null) {
                    e.proxy("create", "vaccountsecurity", null);
                    sendSecurity(e);
                    e.proxy("show", "vaccountsecurity", null);
                }
                return true;
            case "voptions":
                OptionsFlow.show(e);
                return true;
            case "vfilemanager":
            case "vrecentfiles":
                FilesFlow.navigate(e, target);
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Own info

    private static void sendAccountInfo(Engine e) {
        Store.Profile p = e.self;
        JsonObject card = Social.publicCard(e, p.vid());
        JsonElement name = card != null && card.has("name") ? card.get("name") : new JsonObject();
        JsonElement vcard = card != null && card.has("vcard") ? card.get("vcard") : Engine.obj("fields", new JsonArray());
        File avatar = Social.publicAvatar(e, p.vid());
        e.send("vaccountinfo", "update", Engine.obj("vid", p.vid(), "name", name, "nick", p.nick, "vcard", vcard,
                "avatar_exists", avatar.exists(), "avatar_id", avatarId(avatar)));
    }

    private static int avatarId(File avatar) {
        return avatar.exists() ? (int) (avatar.lastModified() / 1000) : 0;
    }

    /** The account update the drawer and the login state read, with the current nick and avatar. */
    static void sendSelfAccount(Engine e) {
        Store.Profile p = e.self;
        File avatar = Social.publicAvatar(e, p.vid());
        e.send("vselfaccount", "update", Engine.obj("vid", p.vid(), "id", p.id(), "nickname", p.nick,
                "vid_md5_hash", StartFlow.md5(p.vid()), "ps", p.secret,
                "avatar_exists", avatar.exists(), "avatar_id", avatarId(avatar), "build_number", OptionsFlow.BUILD));
    }

    /** Replaces the opened profile in profiles.json with e.self. */
    static void saveSelf(Engine e) {
        List<Store.Profile> profiles = e.store.profiles();
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).id().equals(e.self.id())) {
                profiles.set(i, e.self);
            }
        }
        e.store.saveProfiles(profiles);
    }

    private static void accountInfo(Engine e, Engine.Request r) throws Exception {
        if (e.self == null) {
            return;
        }
        switch (r.id) {
            case "save": {
                Store.Profile p = e.self;
                String nick = r.str("nick").trim();
                p.nick = nick.isEmpty() ? p.login : nick;
                saveSelf(e);
                JsonObject card = new JsonObject();
                if (r.body.has("name") && r.body.get("name").isJsonObject()) {
                    card.add("name", r.body.get("name"));
                }
                if (r.body.has("vcard") && r.body.get("vcard").isJsonObject()) {
                    card.add("vcard", r.body.get("vcard"));
                }
                e.store.write("cards/" + p.id() + ".json", card);
                if (r.bool("update_avatar")) {
                    File avatar = Social.publicAvatar(e, p.vid());
                    String bytes = r.str("avatar");
                    if (bytes.isEmpty()) {
                        avatar.delete();
                    } else {
                        avatar.getParentFile().mkdirs();
                        try (FileOutputStream out = new FileOutputStream(avatar)) {
                            out.write(Base64.decode(bytes, Base64.DEFAULT));
                        }
                    }
                }
                sendAccountInfo(e);
                sendSelfAccount(e);
                break;
            }
            case "close":
                e.proxy("destroy", "vaccountinfo", null);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Subscription and balance

    private static void sendSubscription(Engine e) {
        Account a = account(e, e.self.id());
        boolean pro = "pro".equals(a.plan) && a.paidTo > System.currentTimeMillis();
        Store.Server server = e.store.server();
        e.send("vsubscriptions", "update", Engine.obj("subscription", Engine.obj(
                "id", e.self.id() + "/" + (pro ? "pro" : "free"), "name", pro ? "Pro" : "Free",
                "paidFrom", pro ? a.paidFrom : null, "paidTo", pro ? a.paidTo : null,
                "status", 1, "textStatus", pro ? "Active" : "Free plan", "plan", pro ? "pro" : "free",
                "view_self_connections_enabled", pro, "encrypt_local_history_enabled", pro,
                "encrypt_local_fs_enabled", pro),
                "base_url", webUrl(server)));
        e.send("vsubscriptions", "update_balance", Engine.obj("balance", a.balance, "currency", a.currency));
    }

    private static String webUrl(Store.Server server) {
        return "https://" + (server == null ? "chat.example" : server.domain) + "/account";
    }

    private static void upgrade(Engine e) {
        Account a = account(e, e.self.id());
        if (a.balance < PRO_PRICE) {
            PromptsFlow.messageBox(e, "Upgrade", String.format(java.util.Locale.US,
                    "A month of the Pro plan costs %.2f %s. Your balance is %.2f %s. Deposit funds first.",
                    PRO_PRICE, a.currency, a.balance, a.currency), PromptsFlow.BOX_WARNING, PromptsFlow.BUTTON_OK, null);
            return;
        }
        long now = System.currentTimeMillis();
        a.balance -= PRO_PRICE;
        if (!"pro".equals(a.plan) || a.paidTo < now) {
            a.paidFrom = now;
            a.paidTo = now;
        }
        a.plan = "pro";
        a.paidTo += MONTH;
        saveAccount(e, e.self.id(), a);
        sendSubscription(e);
    }

    private static void subscriptions(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        String web = webUrl(e.store.server());
        switch (r.id) {
            case "deposit_funds":
                e.proxy("open_url", null, web + "/deposit?id=" + e.self.id());
                break;
            case "go_to_web_login":
                e.proxy("open_url", null, web + "/login?id=" + e.self.id());
                break;
            case "upgrade_subscription":
                upgrade(e);
                break;
            case "ask_about_subscription_upgrade":
                PromptsFlow.messageBox(e, "Upgrade", "This needs the Pro plan. Upgrade now?",
                        PromptsFlow.BOX_QUESTION, PromptsFlow.BUTTON_YES | PromptsFlow.BUTTON_NO, (en, id) -> {
                            if ("accept".equals(id)) {
                                upgrade(en);
                            }
                        });
                break;
            default:
                break;
        }
    }

    private static void notificationActivated(Engine e, Engine.Request r) {
        if (!"notification_activated".equals(r.id)) {
            return;
        }
        if (!r.str("url").isEmpty()) {
            e.proxy("open_url", null, r.str("url"));
        }
        if (!r.str("type").isEmpty()) {
            e.send("vnotification", "notification_activated", Engine.obj("type", r.str("type"),
                    "title", r.str("title"), "text", r.str("text"), "url", r.str("url")));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Security

    static void sendSecurity(Engine e) {
        Account a = account(e, e.self.id());
        e.send("vaccountsecurity", "update", Engine.obj(
                "change_keys_forbidden", false, "change_security_forbidden", false,
                "autologout_inactivity_enabled", a.autologoutInactivityEnabled,
                "autologout_inactivity_period", a.autologoutInactivityPeriod,
                "autologout_offline_enabled", a.autologoutOfflineEnabled,
                "autologout_offline_period", a.autologoutOfflinePeriod,
                "sc_is_password", false, "is_check_certificates_supported", true,
                "unlock_code_type", a.unlockCodeType, "unlock_fast_code", a.unlockFastCode,
                "lock_inactivity_enabled", a.lockInactivityEnabled, "lock_inactivity_period", a.lockInactivityPeriod,
                "fake_mode", a.fakeMode, "secret", e.self.secret,
                "contactlist_settings", Engine.obj("contactlist_add_mode", a.contactlistAddMode,
                        "contactlist_add_question", a.contactlistAddQuestion,
                        "contactlist_add_answer", a.contactlistAddAnswer,
                        "contactlist_rx_events", a.contactlistRxEvents),
                "passwordmanager_settings", Engine.obj("passwordmanager_mode", a.passwordmanagerMode),
                "burning_mode_settings", Engine.obj("burning_mode_period", a.burningModePeriod,
                        "force_burning_mode", a.forceBurningMode),
                "hide_ip_settings", Engine.obj("hide_ip_mode", a.hideIpMode),
                "read_confirmation_settings", Engine.obj("read_confirmation_mode", a.readConfirmationMode)));
    }

    private static int sub(Engine.Request r, String object, String field) {
        JsonElement o = r.body.get(object);
        if (o == null || !o.isJsonObject()) {
            return 0;
        }
        JsonElement v = o.getAsJsonObject().get(field);
        return v == null || v.isJsonNull() ? 0 : v.getAsInt();
    }

    private static String subStr(Engine.Request r, String object, String field) {
        JsonElement o = r.body.get(object);
        if (o == null || !o.isJsonObject()) {
            return "";
        }
        JsonElement v = o.getAsJsonObject().get(field);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static void security(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        switch (r.id) {
            case "set_parameter":
                setParameter(e, r);
                break;
            case "sms_setup":
                startSmsSetup(e);
                break;
            case "check_certificates":
                e.proxy("create", "vcheckcertificates", null);
                e.proxy("show", "vcheckcertificates", null);
                checkCertificates(e);
                break;
            case "hide":
                e.proxy("destroy", "vaccountsecurity", null);
                break;
            default:
                break;
        }
    }

    private static void setParameter(Engine e, Engine.Request r) {
        String id = e.self.id();
        Account a = account(e, id);
        switch (r.str("target")) {
            case "password": {
                String next = r.str("new_password");
                if (!r.str("old_password").equals(e.self.password)) {
                    e.send("vaccountsecurity", "accept_password", Engine.obj("status", false,
                            "message", "The current password is wrong"));
                } else if (next.isEmpty()) {
                    e.send("vaccountsecurity", "accept_password", Engine.obj("status", false,
                            "message", "The new password is empty"));
                } else {
                    e.self.password = next;
                    saveSelf(e);
                    e.send("vaccountsecurity", "accept_password", Engine.obj("status", true,
                            "message", "The password is changed"));
                }
                return;
            }
            case "secret":
                startChangeKeys(e);
                return;
            case "logout_incativity_period":
                a.autologoutInactivityEnabled = r.bool("autologout_inactivity_enabled");
                a.autologoutInactivityPeriod = r.num("autologout_inactivity_period");
                break;
            case "logout_offline_period":
                a.autologoutOfflineEnabled = r.bool("autologout_offline_enabled");
                a.autologoutOfflinePeriod = r.num("autologout_offline_period");
                break;
            case "lock_incativity_period":
                a.lockInactivityEnabled = r.bool("lock_inactivity_enabled");
                a.lockInactivityPeriod = r.num("lock_inactivity_period");
                break;
            case "lock_code":
                if (r.num("unlock_code_type") == 2 && r.str("unlock_fast_code").isEmpty()) {
                    PromptsFlow.error(e, "Enter the unlock code");
                    break;
                }
                a.unlockCodeType = r.num("unlock_code_type");
                a.unlockFastCode = r.str("unlock_fast_code");
                break;
            case "fake_mode":
                if (r.num("fake_mode") != 0 && (r.str("fake_secret").isEmpty() || r.str("fake_secret").equals(e.self.secret))) {
                    PromptsFlow.error(e, "The fake secret phrase must differ from the secret phrase");
                    break;
                }
                a.fakeMode = r.num("fake_mode");
                a.fakeSecret = r.num("fake_mode") == 0 ? "" : r.str("fake_secret");
                break;
            case "hide_ip":
                a.hideIpMode = sub(r, "hide_ip_settings", "hide_ip_mode");
                break;
            case "passwordmanager_mode":
                a.passwordmanagerMode = sub(r, "passwordmanager_settings", "passwordmanager_mode");
                break;
            case "read_confirmation_mode":
                a.readConfirmationMode = sub(r, "read_confirmation_settings", "read_confirmation_mode");
                break;
            case "messages_burning_mode":
                a.forceBurningMode = sub(r, "burning_mode_settings", "force_burning_mode");
                break;
            case "messages_burning_period":
                a.burningModePeriod = sub(r, "burning_mode_settings", "burning_mode_period");
                break;
            case "contactlist_add_mode":
                a.contactlistAddMode = sub(r, "contactlist_settings", "contactlist_add_mode");
                a.contactlistAddQuestion = subStr(r, "contactlist_settings", "contactlist_add_question");
                a.contactlistAddAnswer = subStr(r, "contactlist_settings", "contactlist_add_answer");
                break;
            case "contactlist_rx_events_mode":
                a.contactlistRxEvents = sub(r, "contactlist_settings", "contactlist_rx_events");
                break;
            default:
                return;
        }
        saveAccount(e, id, a);
        sendSecurity(e);
    }

    // ---------------------------------------------------------------------------------------------
    // Inactivity lock and logout, offline logout: periods in minutes, on the device's clock

    /** When the app was last used (SystemClock.uptimeMillis). */
    private static long sLastUse;
    /** Wakes the engine on the main looper's clock when a period may have passed. */
    private static android.os.Handler sWake;

    private static long minutes(int period) {
        return period * 60000L;
    }

    /**
     * Every command the app sent, once answered: what the user does counts as use; the app's own
     * reports do not (its status after each command it gets, its network, a screen that is off).
     */
    static void heard(Engine e, Engine.Request r) {
        String what = r.key + ":" + r.id;
        JsonElement device = r.body.get("device_info");
        boolean report = what.equals("vselfstatus:activate") || what.equals("vselfstatus:try_connect")
                || what.equals("vapplicationcontroller:update_network_info")
                || (what.equals("vapplicationcontroller:update_device_info") && device != null && device.isJsonObject()
                        && !device.getAsJsonObject().get("is_interactive").getAsBoolean());
        if (!report) {
            sLastUse = android.os.SystemClock.uptimeMillis();
        }
        if (e.self != null) {
            watch(e);
        }
    }

    /** When the opened profile is to be locked (SystemClock.uptimeMillis), or Long.MAX_VALUE for never. */
    private static long lockDue(Account a) {
        return a.lockInactivityEnabled && !PromptsFlow.isLocked() ? sLastUse + minutes(a.lockInactivityPeriod) : Long.MAX_VALUE;
    }

    /** When the opened profile is to be logged out: its inactivity or its offline period, whichever ends first. */
    private static long logoutDue(Account a) {
        long offline = StartFlow.offlineSince();
        return Math.min(a.autologoutInactivityEnabled ? sLastUse + minutes(a.autologoutInactivityPeriod) : Long.MAX_VALUE,
                a.autologoutOfflineEnabled && offline >= 0 ? offline + minutes(a.autologoutOfflinePeriod) : Long.MAX_VALUE);
    }

    /** Sets the wake for the first period of the opened profile that can pass; none while all are off. */
    private static void watch(Engine e) {
        Account a = account(e, e.self.id());
        long due = Math.min(lockDue(a), logoutDue(a));
        sWake.removeCallbacksAndMessages(null);
        if (due != Long.MAX_VALUE) {
            sWake.postAtTime(() -> e.post(() -> expire(e)), due);
        }
    }

    /** Logs out or locks for the period that passed, then waits for the next one. */
    private static void expire(Engine e) {
        if (Engine.get() != e || e.self == null) {
            return;
        }
        Account a = account(e, e.self.id());
        long now = android.os.SystemClock.uptimeMillis();
        if (now >= logoutDue(a)) {
            StartFlow.logout(e);
            return;
        }
        if (now >= lockDue(a)) {
            PromptsFlow.lock(e);
        }
        watch(e);
    }

    // ---------------------------------------------------------------------------------------------
    // Changing the keys and the secret phrase (the change_keys mode of NewProfileActivity)

    private static void startChangeKeys(Engine e) {
        e.proxy("create", "vnewprofiledialog", null);
        keysState(e, "change_keys");
        e.proxy("show", "vnewprofiledialog", null);
    }

    private static void keysState(Engine e, String state) {
        sKeysState = state;
        e.send("vnewprofiledialog", "state", Engine.obj("state", state, "vid", e.self.vid()));
    }

    private static void keysStatus(Engine e, String status, String description) {
        e.send("vnewprofiledialog", "set_status", Engine.obj("status", status, "description", description));
    }

    private static void endChangeKeys(Engine e) {
        sKeysState = null;
        e.send("vnewprofiledialog", "hide", null);
        e.proxy("destroy", "vnewprofiledialog", null);
    }

    private static boolean changeKeys(Engine e, Engine.Request r) {
        if (e.self == null) {
            return false;
        }
        switch (r.id) {
            case "next":
                if ("change_keys".equals(sKeysState)) {
                    // The app checks the typed current secret against vaccountsecurity's secret
                    // and enables Next only then; its next carries the (still empty) new secret.
                    keysStatus(e, "invisible", "");
                    keysState(e, "generate_keys");
                } else if ("generate_keys".equals(sKeysState)) {
                    keysState(e, "enter_secret");
                } else if ("enter_secret".equals(sKeysState)) {
                    String secret = r.str("secret");
                    if (secret.isEmpty()) {
                        keysStatus(e, "error", "Enter the secret phrase");
                        return true;
                    }
                    keysState(e, "creating_profile");
                    e.self.secret = secret;
                    saveSelf(e);
                    Map<String, Integer> keys = keys(e);
                    Integer version = keys.get(e.self.id());
                    keys.put(e.self.id(), version == null ? 1 : version + 1);
                    e.store.write("keys.json", keys);
                    e.send("vnewprofiledialog", "update_ps", Engine.obj("secret", secret));
                    endChangeKeys(e);
                    sendSelfAccount(e);
                    sendSecurity(e);
                }
                return true;
            case "check_secret":
                if (!r.str("secret").equals(r.str("repeat_secret"))) {
                    keysStatus(e, "error", "The secret phrases differ");
                } else {
                    keysStatus(e, "invisible", "");
                }
                return true;
            case "back":
                keysStatus(e, "invisible", "");
                if ("enter_secret".equals(sKeysState)) {
                    keysState(e, "generate_keys");
                } else {
                    keysState(e, "change_keys");
                }
                return true;
            case "cancel":
                endChangeKeys(e);
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // SMS phone

    private static void smsState(Engine e, int state, String description, String error) {
        sSmsState = state;
        e.send("vsetsmsphonedialog", "update", Engine.obj("state", state, "description", description,
                "progress", false, "error", error));
    }

    private static void startSmsSetup(Engine e) {
        Account a = account(e, e.self.id());
        e.proxy("create", "vsetsmsphonedialog", null);
        sSmsCode = null;
        sSmsNewPhone = null;
        if (a.smsPhone == null) {
            smsState(e, SMS_WAITING_FOR_PHONE, "Enter the phone number for SMS confirmation", "");
        } else {
            smsState(e, SMS_REQUISITES_SELECT, "Confirm the change with the current phone " + a.smsPhone
                    + " or with your PIN code", "");
        }
        e.proxy("show", "vsetsmsphonedialog", null);
    }

    private static void smsPhone(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        String id = e.self.id();
        Account a = account(e, id);
        switch (r.id) {
            case "next":
                switch (sSmsState) {
                    case SMS_REQUISITES_SELECT:
                        if (r.bool("use_pin")) {
                            smsState(e, SMS_REQUISITES_ENTERING_PIN, "Enter your PIN code", "");
                        } else {
                            sSmsCode = PromptsFlow.sendSmsCode(e, a.smsPhone);
                            smsState(e, SMS_REQUISITES_ENTERING_CODE, "Enter the code sent to " + a.smsPhone, "");
                        }
                        break;
                    case SMS_REQUISITES_ENTERING_PIN:
                        if (a.smsPin == null || !a.smsPin.equals(r.str("secret_pin_code"))) {
                            smsState(e, SMS_REQUISITES_ENTERING_PIN, "", "Invalid PIN code");
                        } else {
                            smsState(e, SMS_WAITING_FOR_PHONE, "Enter the new phone number", "");
                        }
                        break;
                    case SMS_REQUISITES_ENTERING_CODE:
                        if (sSmsCode == null || !sSmsCode.equals(r.str("secret_sms_code").trim())) {
                            smsState(e, SMS_REQUISITES_ENTERING_CODE, "", "Invalid code");
                        } else {
                            smsState(e, SMS_WAITING_FOR_PHONE, "Enter the new phone number", "");
                        }
                        break;
                    case SMS_WAITING_FOR_PHONE:
                        if (r.str("phone_number").trim().isEmpty()) {
                            smsState(e, SMS_WAITING_FOR_PHONE, "", "Enter the phone number");
                            break;
                        }
                        sSmsNewPhone = "+" + r.str("phone_number").trim();
                        sSmsCode = PromptsFlow.sendSmsCode(e, sSmsNewPhone);
                        smsState(e, SMS_WAITING_FOR_CODE, "Enter the code sent to " + sSmsNewPhone
                                + " and choose a PIN code", "");
                        break;
                    case SMS_WAITING_FOR_CODE:
                        if (sSmsCode == null || !sSmsCode.equals(r.str("received_code").trim())) {
                            smsState(e, SMS_WAITING_FOR_CODE, "", "Invalid code");
                        } else if (r.str("new_secret_pin_code").isEmpty()
                                || !r.str("new_secret_pin_code").equals(r.str("repeat_secret_pin_code"))) {
                            smsState(e, SMS_WAITING_FOR_CODE, "", "The PIN codes are empty or differ");
                        } else {
                            a.smsPhone = sSmsNewPhone;
                            a.smsPin = r.str("new_secret_pin_code");
                            saveAccount(e, id, a);
                            sSmsCode = null;
                            smsState(e, SMS_IDLE, "SMS confirmation uses " + a.smsPhone, "");
                        }
                        break;
                    default:
                        e.proxy("destroy", "vsetsmsphonedialog", null);
                        break;
                }
                break;
            case "back":
                if (sSmsState == SMS_WAITING_FOR_CODE) {
                    smsState(e, SMS_WAITING_FOR_PHONE, "Enter the phone number for SMS confirmation", "");
                } else if (sSmsState == SMS_REQUISITES_ENTERING_PIN || sSmsState == SMS_REQUISITES_ENTERING_CODE) {
                    smsState(e, SMS_REQUISITES_SELECT, "Confirm the change with the current phone " + a.smsPhone
                            + " or with your PIN code", "");
                }
                break;
            case "hide":
                sSmsCode = null;
                e.proxy("destroy", "vsetsmsphonedialog", null);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Certificates of the contacts

    /**
     * A contact's certificate fails when its profile is gone or changed its keys since this
     * profile accepted them; the first check accepts what it finds.
     */
    private static void checkCertificates(Engine e) {
        String id = e.self.id();
        e.send("vcheckcertificates", "show_error_message", Engine.obj("enable", false, "text", ""));
        e.send("vcheckcertificates", "show_progress", Engine.obj("enable", true, "text", "Checking the certificates..."));
        Account a = account(e, id);
        Map<String, Integer> keys = keys(e);
        Social.Book book = Social.myBook(e);
        JsonArray failed = new JsonArray();
        for (Social.Contact c : book.contacts.values()) {
            if (Social.isForum(c.vid)) {
                continue;
            }
            String cid = Social.id(c.vid);
            Integer now = e.store.profile(cid) == null ? null : keys.containsKey(cid) ? keys.get(cid) : 0;
            if (!a.seenKeys.containsKey(cid) && now != null) {
                a.seenKeys.put(cid, now);
            } else if (now == null || !now.equals(a.seenKeys.get(cid))) {
                failed.add(Social.contactItem(e, e.self.vid(), c, null));
            }
        }
        saveAccount(e, id, a);
        e.send("vcheckcertificates", "show_progress", Engine.obj("enable", false, "text", ""));
        e.send("vcheckcertificates", "show_list_of_failed_certificates", Engine.obj("text", failed.size() == 0
                ? "The certificates of all contacts are valid"
                : "The certificates of these contacts changed. Reload the profile to accept them.", "contacts", failed));
    }

    private static void certificates(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        switch (r.id) {
            case "reload_profile": {
                Account a = account(e, e.self.id());
                Map<String, Integer> keys = keys(e);
                List<String> gone = new ArrayList<>();
                for (String cid : a.seenKeys.keySet()) {
                    if (e.store.profile(cid) == null) {
                        gone.add(cid);
                    } else {
                        a.seenKeys.put(cid, keys.containsKey(cid) ? keys.get(cid) : 0);
                    }
                }
                for (String cid : gone) {
                    a.seenKeys.remove(cid);
                }
                saveAccount(e, e.self.id(), a);
                checkCertificates(e);
                break;
            }
            case "close":
                e.proxy("destroy", "vcheckcertificates", null);
                break;
            default:
                break;
        }
    }

    /** Clears the session state when the engine starts, as a new process would. */
    static void reset() {
        sSmsState = 0;
        sSmsCode = null;
        sSmsNewPhone = null;
        sKeysState = null;
        sLastUse = android.os.SystemClock.uptimeMillis();
        if (sWake != null) {
            sWake.removeCallbacksAndMessages(null);
        }
        sWake = new android.os.Handler(android.os.Looper.getMainLooper());
    }
}
