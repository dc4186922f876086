/*
 * Part of the engine stand-in (see Engine): start-up, first-run server choice, opening a
 * profile, creating one, and quitting or logging out.
 */
package standin.core;

import java.util.List;
import java.util.Map;

final class StartFlow {

    /** VOpenProfile.OpenProfileDialogMode ordinals as the login screen reads them. */
    static final int MODE_NEW_PROFILE = 0;
    static final int MODE_SIMPLE_PROFILE = 1;

    /** VOpenProfile.OpenProfileDialogErrCode ordinals. */
    static final int ERR_PASSWORD = 0;
    static final int ERR_UNKNOWN_PROFILE = 1;

    /** The id and password typed on the login screen for a profile that is being created. */
    private static Store.Profile sPending;

    private StartFlow() {
    }

    static void register() {
        Engine.register("vapplicationcontroller", StartFlow::applicationController);
        Engine.register("vopenprofiledialog", StartFlow::openProfile);
        Engine.register("vnewprofiledialog", StartFlow::newProfile);
        Engine.register("vstartdialog", StartFlow::startDialog);
    }

    private static void applicationController(Engine e, Engine.Request r) {
        if (AccountFlow.handle(e, r)) {
            return;
        }
        switch (r.id) {
            case "update_device_info":
                // The transport is up: show the first screen once.
                if (e.self == null && !sShown) {
                    sShown = true;
                    firstScreen(e);
                }
                break;
            case "update_network_info": {
                // The network the app is on: the offline logout (AccountFlow) and the automatic download follow it.
                Network was = sNetwork;
                sNetwork = Engine.GSON.fromJson(r.body.get("network_info"), Network.class);
                sNetwork.offlineSince = sNetwork.is_network_connected ? -1
                        : was != null && was.offlineSince >= 0 ? was.offlineSince : android.os.SystemClock.uptimeMillis();
                if (e.self != null) {
                    FilesFlow.autoload(e);
                }
                break;
            }
            case "close":
                e.send("vapplicationcontroller", "close_start", Engine.obj("close_myself", true));
                e.close(0);
                break;
            case "navigate":
                navigate(e, r);
                break;
            case "restart":
                logout(e);
                break;
            default:
                break;
        }
    }

    private static volatile boolean sShown;

    /** Command.VNetworkInfo as the app last reported it (network_type 2 is Wi-Fi), or null before that. */
    static final class Network {
        boolean is_network_connected;
        boolean is_roaming;
        int network_type;
        /** Since when the network is down (SystemClock.uptimeMillis), -1 while it is up. */
        transient long offlineSince;
    }

    static final int NETWORK_WIFI = 2;
    private static volatile Network sNetwork;

    static Network network() {
        return sNetwork;
    }

    static long offlineSince() {
        return sNetwork == null ? -1 : sNetwork.offlineSince;
    }

    /** Logs the opened profile out: the app restarts on the login screen. */
    static void logout(Engine e) {
        e.send("vapplicationcontroller", "close_start", Engine.obj("close_myself", false));
        e.close(1);
    }

    /** vapplicationcontroller:navigate {target}: each flow opens the screens it owns. */
    private static void navigate(Engine e, Engine.Request r) {
        if (HistoryFlow.navigate(e, r.str("target"), r) || Calls.navigate(e, r.str("target"))) {
            return;
        }
        if ("add_contact".equals(r.str("target"))) {
            ContactsFlow.showAddContact(e, r.str("vid"));
        }
    }

    static void firstScreen(Engine e) {
        if (e.store.server() == null) {
            e.proxy("create", "vstartdialog", null);
            e.send("vstartdialog", "update", Engine.obj("state", 0, "is_editable", true));
            e.proxy("show", "vstartdialog", null);
        } else {
            showLogin(e, null);
        }
    }

    private static void startDialog(Engine e, Engine.Request r) throws Exception {
        if (AccountFlow.handle(e, r)) {
            return;
        }
        switch (r.id) {
            case "next":
                startNext(e, r);
                break;
            case "skip":
                useServer(e, SERVER_PUBLIC, PUBLIC_DOMAIN, PUBLIC_PORT);
                break;
            default:
                break;
        }
    }

    /** VStartDialog.State ordinals. */
    static final int ST_SELECT_SERVER = 0;
    static final int ST_ENTER_LOGIN = 1;
    static final int ST_ENTER_CODE = 3;
    static final int ST_LOAD_CONFIG_FILE = 8;
    static final int ST_LOAD_LOCAL_CONFIG_FILE = 9;
    static final int ST_LOAD_REMOTE_CONFIG_FILE = 10;
    /** selected_server values of the server page. */
    static final int SERVER_PUBLIC = 1;
    static final int SERVER_PRIVATE = 2;
    static final int SERVER_CONFIG_FILE = 3;
    static final String PUBLIC_DOMAIN = "chat.example";
    static final int PUBLIC_PORT = 5222;

    /**
     * A private server this machine hosts, as its administrator set it up (servers.json in the
     * engine's folder): the address users type, and the access code it hands out. A configuration
     * file holds the same fields.
     */
    static final class PrivateServer {
        String domain;
        int port;
        String access_code;
    }

    private static int sStartState = ST_SELECT_SERVER;
    private static PrivateServer sLookedUp;

    private static void startState(Engine e, int state, String error, String description) {
        sStartState = state;
        e.send("vstartdialog", "update", Engine.obj("state", state, "is_editable", true,
                "error_message", error == null ? "" : error, "enable_error_message", error != null,
                "description", description == null ? "" : description, "enable_description", description != null,
                "progress", "", "enable_progress", false));
    }

    /** vstartdialog:next on the page of the current state. */
    private static void startNext(Engine e, Engine.Request r) throws Exception {
        switch (sStartState) {
            case ST_SELECT_SERVER:
                if (r.num("selected_server") == SERVER_PRIVATE) {
                    startState(e, ST_ENTER_LOGIN, null, null);
                } else if (r.num("selected_server") == SERVER_CONFIG_FILE) {
                    startState(e, ST_LOAD_CONFIG_FILE, null, null);
                } else {
                    useServer(e, SERVER_PUBLIC, PUBLIC_DOMAIN, PUBLIC_PORT);
                }
                break;
            case ST_ENTER_LOGIN: {
                String address = r.str("vid").trim().toLowerCase();
                if (address.isEmpty()) {
                    startState(e, ST_ENTER_LOGIN, "Enter the server address", null);
                    return;
                }
                sLookedUp = privateServer(e, address.substring(address.indexOf('@') + 1));
                if (sLookedUp == null) {
                    startState(e, ST_ENTER_LOGIN, "Server " + address + " not found", null);
                } else {
                    startState(e, ST_ENTER_CODE, null, "Enter the access code of " + sLookedUp.domain);
                }
                break;
            }
            case ST_ENTER_CODE:
                if (!sLookedUp.access_code.equals(r.str("code").trim())) {
                    startState(e, ST_ENTER_CODE, "Invalid access code", "Enter the access code of " + sLookedUp.domain);
                } else {
                    useServer(e, SERVER_PRIVATE, sLookedUp.domain, sLookedUp.port);
                }
                break;
            case ST_LOAD_CONFIG_FILE:
                startState(e, r.bool("selected_remote_config_file") ? ST_LOAD_REMOTE_CONFIG_FILE : ST_LOAD_LOCAL_CONFIG_FILE, null, null);
                break;
            case ST_LOAD_LOCAL_CONFIG_FILE:
            case ST_LOAD_REMOTE_CONFIG_FILE: {
                String config = null;
                try {
                    config = sStartState == ST_LOAD_LOCAL_CONFIG_FILE
                            ? new String(java.nio.file.Files.readAllBytes(new java.io.File(r.str("local_file_path")).toPath()), "UTF-8")
                            : fetch(r.str("web_address"));
                } catch (Exception ex) {
                    startState(e, sStartState, "Cannot load the configuration file", null);
                    return;
                }
                PrivateServer c;
                try {
                    c = Engine.GSON.fromJson(config, PrivateServer.class);
                } catch (Exception ex) {
                    c = null;
                }
                PrivateServer known = c == null || c.domain == null ? null : privateServer(e, c.domain.trim().toLowerCase());
                if (known == null || known.port != c.port) {
                    startState(e, sStartState, "The configuration file names no server of this machine", null);
                } else if (!known.access_code.equals(c.access_code)) {
                    startState(e, sStartState, "Invalid access code", null);
                } else {
                    useServer(e, SERVER_CONFIG_FILE, known.domain, known.port);
                }
                break;
            }
            default:
                break;
        }
    }

    /** The private server of this machine with this address, or null. */
    static PrivateServer privateServer(Engine e, String domain) {
        List<PrivateServer> servers = e.store.read("servers.json",
                new com.google.gson.reflect.TypeToken<List<PrivateServer>>() {}.getType(), new java.util.ArrayList<PrivateServer>());
        for (PrivateServer s : servers) {
            if (s.domain != null && s.domain.equalsIgnoreCase(domain)) {
                return s;
            }
        }
        return null;
    }

    /** The body of a remote configuration file (http or https address). */
    private static String fetch(String address) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                address.contains("://") ? address : "http://" + address).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        try (java.io.InputStream in = c.getInputStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    /** Keeps the chosen server and goes on to the login screen. */
    private static void useServer(Engine e, int kind, String domain, int port) {
        Store.Server server = new Store.Server();
        server.kind = kind;
        server.domain = domain;
        server.port = port;
        e.store.saveServer(server);
        e.proxy("destroy", "vstartdialog", null);
        showLogin(e, null);
    }

    /** Creates and shows the login screen, in NEW_PROFILE mode while no profile exists. */
    static void showLogin(Engine e, String id) {
        List<Store.Profile> profiles = e.store.profiles();
        profiles.removeIf(p -> p.secret == null);
        e.proxy("create", "vopenprofiledialog", null);
        sendLoginState(e, profiles.isEmpty() ? MODE_NEW_PROFILE : MODE_SIMPLE_PROFILE,
                id != null ? id : profiles.isEmpty() ? "" : profiles.get(profiles.size() - 1).id());
        e.proxy("show", "vopenprofiledialog", null);
    }

    /**
     * The login screen's mode, id and the profiles of this device (those with keys and a secret
     * here), in state idle, with the registration site's sign-up and restore-password pages.
     */
    static void sendLoginState(Engine e, int mode, String id) {
        sMode = mode;
        sId = id;
        Store.Server server = e.store.server();
        List<Store.Profile> profiles = e.store.profiles();
        profiles.removeIf(p -> p.secret == null);
        String[] ids = new String[profiles.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = profiles.get(i).id();
        }
        e.send("vopenprofiledialog", "update", Engine.obj("mode", mode, "state", "idle", "id", id,
                "description", "", "profiles", ids,
                "domain", server == null ? "" : server.domain, "port", server == null ? 0 : server.port,
                "default_register_url", site() + "en/registration", "default_restore_password_url", site() + "en/restore_password"));
    }

    /** The registration web site's root, as the app's registration_root_url setting names it. */
    private static String site() {
        return com.belmedex.client.Settings.getInstance().getString("registration_root_url", "https://www.messenger.example/");
    }

    /** Default server parameters: the server chosen at the first start. */
    private static void sendDefaultServer(Engine e) {
        Store.Server server = e.store.server();
        e.send("vopenprofiledialog", "update_server_parameters", Engine.obj("domain", server == null ? PUBLIC_DOMAIN : server.domain,
                "port", server == null ? PUBLIC_PORT : server.port, "ca_folder", "", "certificate", ""));
    }

    static void loginError(Engine e, int errCode, String description) {
        e.send("vopenprofiledialog", "error", Engine.obj("err_code", errCode, "description", description));
    }

    private static void openProfile(Engine e, Engine.Request r) {
        if (AccountFlow.handle(e, r)) {
            return;
        }
        switch (r.id) {
            case "accept": {
                String id = r.str("id").trim().toLowerCase();
                Store.Profile profile = e.store.profile(id);
                if (profile == null || profile.secret == null) {
                    // An account signed up on the web site has no keys on this device yet.
                    if (profile != null && !profile.password.equals(r.str("password"))) {
                        loginError(e, ERR_PASSWORD, "Invalid password");
                    } else if (sMode == MODE_NEW_PROFILE) {
                        startNewProfile(e, id, r.str("password"));
                    } else {
                        loginError(e, ERR_UNKNOWN_PROFILE, "Unknown profile " + id);
                    }
                } else if (sMode == MODE_NEW_PROFILE ? !profile.password.equals(r.str("password"))
                        : !profile.secret.equals(r.str("secret"))) {
                    loginError(e, ERR_PASSWORD, sMode == MODE_NEW_PROFILE ? "Invalid password" : "Invalid secret phrase");
                } else {
                    open(e, profile);
                }
                break;
            }
            case "vid_edited": {
                // A profile of this machine opens with its secret phrase; any other id is a new one.
                sId = r.str("id");
                Store.Profile known = e.store.profile(sId);
                int mode = known != null && known.secret != null ? MODE_SIMPLE_PROFILE : MODE_NEW_PROFILE;
                if (mode != sMode) {
                    sendLoginState(e, mode, sId);
                }
                break;
            }
            case "add_profile":
                sendLoginState(e, MODE_NEW_PROFILE, "");
                break;
            case "forgot_password":
                e.proxy("open_url", null, site() + "en/restore_password");
                break;
            case "forgot_secret": {
                Store.Profile p = e.store.profile(sId);
                if (p == null || p.secret == null) {
                    return;
                }
                String phone = AccountFlow.account(e, p.id()).smsPhone;
                if (phone == null) {
                    forgetKeys(e, p.id(), true);
                } else {
                    PromptsFlow.askSmsCode(e, phone, en -> forgetKeys(en, p.id(), true));
                }
                break;
            }
            case "remove_profile": {
                Store.Profile p = e.store.profile(sId);
                if (p != null && p.secret != null) {
                    forgetKeys(e, p.id(), false);
                }
                break;
            }
            case "reset_server_settings_to_default":
                sendDefaultServer(e);
                break;
            case "reload_profile":
                sendLoginState(e, MODE_SIMPLE_PROFILE, sId);
                break;
            default:
                break;
        }
    }

    /** The login screen's mode as last sent. */
    private static int sMode;
    /** The id in the login screen's field, as last typed or sent. */
    private static String sId = "";

    /**
     * Drops the profile's keys and secret on this device; its account stays on the server. A
     * forgotten secret leaves the login on that id in new-profile mode, so that its password,
     * new keys and a new secret open it; a removed profile leaves the login on the others.
     */
    private static void forgetKeys(Engine e, String id, boolean keepId) {
        List<Store.Profile> profiles = e.store.profiles();
        for (Store.Profile p : profiles) {
            if (p.id().equals(id)) {
                p.secret = null;
            }
        }
        e.store.saveProfiles(profiles);
        Map<String, Integer> keys = AccountFlow.keys(e);
        keys.put(id, keys.containsKey(id) ? keys.get(id) + 1 : 1);
        e.store.write("keys.json", keys);
        profiles.removeIf(p -> p.secret == null);
        if (keepId || profiles.isEmpty()) {
            sendLoginState(e, MODE_NEW_PROFILE, keepId ? id : "");
        } else {
            sendLoginState(e, MODE_SIMPLE_PROFILE, profiles.get(profiles.size() - 1).id());
        }
    }

    private static void startNewProfile(Engine e, String id, String password) {
        Store.Server server = e.store.server();
        // An account of the server without keys here (signed up, or dropped on this device) keeps its data.
        Store.Profile p = e.store.profile(id);
        if (p == null) {
            p = new Store.Profile();
            int at = id.indexOf('@');
            p.login = at >= 0 ? id.substring(0, at) : id;
            p.domain = at >= 0 ? id.substring(at + 1) : server == null ? "chat.example" : server.domain;
            p.nick = p.login;
            p.password = password;
        }
        sPending = p;
        e.proxy("create", "vnewprofiledialog", null);
        sendNewProfileState(e, "select_mode");
        e.proxy("show", "vnewprofiledialog", null);
    }

    private static String sNewState = "none";

    private static void sendNewProfileState(Engine e, String state) {
        sNewState = state;
        e.send("vnewprofiledialog", "state", Engine.obj("state", state, "vid", sPending == null ? null : sPending.vid()));
    }

    private static void newProfile(Engine e, Engine.Request r) {
        if (AccountFlow.handle(e, r)) {
            return;
        }
        switch (r.id) {
            case "next":
                if ("select_mode".equals(sNewState)) {
                    sendNewProfileState(e, "generate_keys");
                } else if ("generate_keys".equals(sNewState)) {
                    sendNewProfileState(e, "enter_secret");
                } else if ("enter_secret".equals(sNewState)) {
                    String secret = r.str("secret");
                    if (secret.isEmpty()) {
                        e.send("vnewprofiledialog", "set_status", Engine.obj("status", "error", "description", "Enter the secret phrase"));
                        return;
                    }
                    sendNewProfileState(e, "creating_profile");
                    sPending.secret = secret;
                    List<Store.Profile> profiles = e.store.profiles();
                    profiles.removeIf(p -> p.id().equals(sPending.id()));
                    profiles.add(sPending);
                    e.store.saveProfiles(profiles);
                    e.send("vnewprofiledialog", "update_ps", Engine.obj("secret", secret));
                    e.send("vnewprofiledialog", "hide", null);
                    e.proxy("destroy", "vnewprofiledialog", null);
                    Store.Profile created = sPending;
                    sPending = null;
                    open(e, created);
                }
                break;
            case "check_secret": {
                String secret = r.str("secret");
                String repeat = r.str("repeat_secret");
                if (!secret.equals(repeat)) {
                    e.send("vnewprofiledialog", "set_status", Engine.obj("status", "error", "description", "The secret phrases differ"));
                } else {
                    e.send("vnewprofiledialog", "set_status", Engine.obj("status", "invisible", "description", ""));
                }
                break;
            }
            case "back":
                e.send("vnewprofiledialog", "set_status", Engine.obj("status", "invisible", "description", ""));
                if ("enter_secret".equals(sNewState)) {
                    sendNewProfileState(e, "generate_keys");
                } else {
                    sendNewProfileState(e, "select_mode");
                }
                break;
            case "cancel":
                e.send("vnewprofiledialog", "hide", null);
                e.proxy("destroy", "vnewprofiledialog", null);
                break;
            default:
                break;
        }
    }

    /** Opens the profile: the account, its status, the contact list, then the main window. */
    static void open(Engine e, Store.Profile p) {
        e.self = p;
        e.proxy("destroy", "vopenprofiledialog", null);
        AccountFlow.sendSelfAccount(e);
        e.send("vselfstatus", "update", Engine.obj("status", p.status, "visibility", Social.myBook(e).visibility));
        // This server places phone calls (Calls), so the dialer and phone entries show.
        e.send("vapplicationcontroller", "profile_opened", Engine.obj("is_fs_encrypted",
                OptionsFlow.options(e).file_storage_options.fs_encrypted, "is_sip_enabled", true));
        Notify.status(e, p.status, Social.myBook(e).visibility);
        ContactsFlow.sendContactList(e);
        NewsFlow.start(e);
        e.proxy("create", "vcontactimages", null);
        e.proxy("show", "vmainwindow", null);
        Notify.unread(e);
        FilesFlow.autoload(e);
    }

    static String md5(String s) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /** Clears the session state when the engine starts, as a new process would. */
    static void reset() {
        sPending = null;
        sShown = false;
        sNetwork = null;
        sMode = 0;
        sId = "";
        sNewState = "none";
        sStartState = ST_SELECT_SERVER;
        sLookedUp = null;
    }
}
