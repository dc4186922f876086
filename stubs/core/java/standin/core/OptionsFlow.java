/*
 * Part of the engine stand-in (see Engine): the engine's options. Sync period, file storage
 * (encryption and autoload), server and UDP port range options, debug modules, the SOCKS5 proxy
 * dialog and the server settings dialog. The options belong to this machine (the login screen
 * edits the proxy and the server too) and are kept in options.json, with the wire names.
 */
package standin.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class OptionsFlow {

    /** Command.VOptionsCommand.VProxyOptions. */
    static final class ProxyOptions {
        boolean enable;
        String host = "";
        int port = 1080;
        String proxy = "socks5";
        String user = "";
        String password = "";
    }

    /** Command.VOptionsCommand.VNetworkOptions. */
    static final class NetworkOptions {
        String host;
        int port;
        String fallback_ports = "443, 80";
        int min_port = 20000;
        int max_port = 30000;
        boolean use_fallback_ports = true;
        boolean is_default_port_range = true;
        boolean is_default_server = true;
        String server_certificate = "";
        String server_ca = "";
    }

    /** AutoLoadNetworkType ordinals of autoload_files_network_type. */
    static final int WIFI_ONLY = 0;

    /** Command.VOptionsCommand.VFileStorageOptions. */
    static final class FileStorageOptions {
        boolean fs_encrypted;
        boolean autoload_files = true;
        boolean autoload_files_when_roaming;
        int autoload_files_network_type = 1;
    }

    static final class Options {
        int sync_period;
        boolean can_vibrate = true;
        boolean show_app_icon = true;
        String def_sound_notification_mode = "all";
        ProxyOptions proxy_options = new ProxyOptions();
        NetworkOptions network_options = new NetworkOptions();
        String debug_modules = "";
        int debug_level;
        FileStorageOptions file_storage_options = new FileStorageOptions();
        String access_code = "";
    }

    /** The version the options screen shows. */
    static final String VERSION = "2.1.3";
    static final String BUILD = "1";
    /** The port ServerSettingsFragment proposes. */
    static final int DEFAULT_PORT = 37212;

    private OptionsFlow() {
    }

    static void register() {
        Engine.register("voptions", OptionsFlow::options);
        Engine.register("vsocks5dialog", OptionsFlow::socks5);
        Engine.register("vserversettingsdialog", OptionsFlow::serverSettings);
    }

    static Options options(Engine e) {
        Options o = e.store.read("options.json", Options.class, new Options());
        Store.Server server = e.store.server();
        if (o.network_options.host == null) {
            o.network_options.host = server == null ? "" : server.domain;
            o.network_options.port = server == null ? DEFAULT_PORT : server.port;
        }
        return o;
    }

    static void save(Engine e, Options o) {
        e.store.write("options.json", o);
    }

    static void sendUpdate(Engine e) {
        Options o = options(e);
        JsonObject body = (JsonObject) Engine.GSON.toJsonTree(o);
        body.remove("access_code");
        body.addProperty("belmedex_version", VERSION);
        body.addProperty("build_number", BUILD);
        e.send("voptions", "update", body);
    }

    /** navigate voptions: the settings screen. */
    static void show(Engine e) {
        e.proxy("create", "voptions", null);
        sendUpdate(e);
        e.proxy("show", "voptions", null);
    }

    private static JsonObject sub(Engine.Request r, String name) {
        JsonElement o = r.body.get(name);
        return o != null && o.isJsonObject() ? o.getAsJsonObject() : new JsonObject();
    }

    private static boolean bool(JsonObject o, String name) {
        JsonElement v = o.get(name);
        return v != null && !v.isJsonNull() && v.getAsBoolean();
    }

    private static int num(JsonObject o, String name) {
        JsonElement v = o.get(name);
        return v == null || v.isJsonNull() ? 0 : v.getAsInt();
    }

    private static String str(JsonObject o, String name) {
        JsonElement v = o.get(name);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static boolean validPort(int port) {
        return port > 0 && port <= 65535;
    }

    private static void options(Engine e, Engine.Request r) throws Exception {
        Options o = options(e);
        switch (r.id) {
            case "update":
                sendUpdate(e);
                break;
            case "hide":
                e.proxy("destroy", "voptions", null);
                break;
            case "set_sync_period": {
                int period = r.num("sync_period");
                if (period >= 0 && period <= 4) {
                    o.sync_period = period;
                    save(e, o);
                }
                sendUpdate(e);
                break;
            }
            case "set_fs_encrypted":
                FilesFlow.setEncrypted(e, bool(sub(r, "file_storage_options"), "fs_encrypted"));
                break;
            case "set_autoload_files_options": {
                JsonObject f = sub(r, "file_storage_options");
                o.file_storage_options.autoload_files = bool(f, "autoload_files");
                o.file_storage_options.autoload_files_when_roaming = bool(f, "autoload_files_when_roaming");
                o.file_storage_options.autoload_files_network_type = num(f, "autoload_files_network_type");
                save(e, o);
                sendUpdate(e);
                break;
            }
            case "set_server_options": {
                JsonObject n = sub(r, "network_options");
                boolean def = bool(n, "is_default_server");
                if (!def && (str(n, "host").trim().isEmpty() || !validPort(num(n, "port")))) {
                    PromptsFlow.error(e, "Enter the server address and a port from 1 to 65535");
                    break;
                }
                Store.Server server = e.store.server();
                o.network_options.is_default_server = def;
                o.network_options.host = def ? (server == null ? "" : server.domain) : str(n, "host").trim();
                o.network_options.port = def ? (server == null ? DEFAULT_PORT : server.port) : num(n, "port");
                o.network_options.server_ca = str(n, "server_ca");
                o.network_options.server_certificate = str(n, "server_certificate");
                o.network_options.use_fallback_ports = bool(n, "use_fallback_ports");
                save(e, o);
                sendUpdate(e);
                e.send("voptions", "hide_server_options_dialog", null);
                break;
            }
            case "set_udp_port_range_options": {
                JsonObject n = sub(r, "network_options");
                boolean def = bool(n, "is_default_port_range");
                int min = num(n, "min_port");
                int max = num(n, "max_port");
                if (!def && (min < 1024 || max > 65535 || min >= max)) {
                    PromptsFlow.error(e, "The UDP port range must lie within 1024-65535, the first port below the last");
                    break;
                }
                o.network_options.is_default_port_range = def;
                if (!def) {
                    o.network_options.min_port = min;
                    o.network_options.max_port = max;
                } else {
                    NetworkOptions defaults = new NetworkOptions();
                    o.network_options.min_port = defaults.min_port;
                    o.network_options.max_port = defaults.max_port;
                }
                save(e, o);
                sendUpdate(e);
                e.send("voptions", "hide_udp_port_range_dialog", null);
                break;
            }
            case "set_debug_modules":
                o.debug_modules = r.str("debug_modules");
                o.debug_level = r.num("debug_level");
                save(e, o);
                sendUpdate(e);
                break;
            case "show_socks5_dialog":
                showSocks5(e);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // SOCKS5 proxy

    static void showSocks5(Engine e) {
        e.proxy("create", "vsocks5dialog", null);
        e.send("vsocks5dialog", "update", Engine.obj("proxy_options", options(e).proxy_options));
        e.proxy("show", "vsocks5dialog", null);
    }

    private static void socks5(Engine e, Engine.Request r) {
        switch (r.id) {
            case "accept": {
                JsonObject p = sub(r, "proxy_options");
                boolean enable = bool(p, "enable");
                if (enable && (str(p, "host").trim().isEmpty() || !validPort(num(p, "port")))) {
                    e.proxy("destroy", "vsocks5dialog", null);
                    PromptsFlow.error(e, "The proxy needs a host and a port from 1 to 65535");
                    break;
                }
                Options o = options(e);
                o.proxy_options.enable = enable;
                if (enable) {
                    o.proxy_options.host = str(p, "host").trim();
                    o.proxy_options.port = num(p, "port");
                    o.proxy_options.user = str(p, "user");
                    o.proxy_options.password = str(p, "password");
                }
                save(e, o);
                e.send("vsocks5dialog", "update", Engine.obj("proxy_options", o.proxy_options));
                e.proxy("destroy", "vsocks5dialog", null);
                sendUpdate(e);
                break;
            }
            case "hide":
                e.proxy("destroy", "vsocks5dialog", null);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Server settings dialog (import of a server's host, port and access code)

    private static int defaultPort(Engine e) {
        Store.Server server = e.store.server();
        return server == null || server.port == 0 ? DEFAULT_PORT : server.port;
    }

    static void showServerSettings(Engine e) {
        Store.Server server = e.store.server();
        e.proxy("create", "vserversettingsdialog", null);
        e.send("vserversettingsdialog", "update", Engine.obj("host", server == null ? "" : server.domain,
                "port", defaultPort(e), "default_port", defaultPort(e), "error", false, "progress", false));
        e.proxy("show", "vserversettingsdialog", null);
    }

    private static void serverSettings(Engine e, Engine.Request r) {
        switch (r.id) {
            case "accept": {
                String host = r.str("host").trim().toLowerCase();
                int port = r.num("port");
                // As the first run's private server: a server of this machine, with its access code.
                StartFlow.PrivateServer known = StartFlow.privateServer(e, host);
                String error = host.isEmpty() ? "Enter the server address"
                        : !validPort(port) ? "Invalid port " + port + ": use a port from 1 to 65535"
                        : known == null || known.port != port ? "Server " + host + ":" + port + " not found"
                        : !known.access_code.equals(r.str("access_code").trim()) ? "Invalid access code" : null;
                if (error != null) {
                    e.send("vserversettingsdialog", "update", Engine.obj("host", host, "port", port,
                            "default_port", defaultPort(e), "error", true, "error_message", error, "progress", false));
                    break;
                }
                Store.Server server = e.store.server();
                if (server == null) {
                    server = new Store.Server();
                    server.kind = 2;
                }
                server.domain = host;
                server.port = port;
                e.store.saveServer(server);
                Options o = options(e);
                o.network_options.host = host;
                o.network_options.port = port;
                o.network_options.is_default_server = true;
                o.access_code = r.str("access_code");
                save(e, o);
                e.send("vserversettingsdialog", "update", Engine.obj("host", host, "port", port,
                        "default_port", defaultPort(e), "error", false, "progress", false));
                e.proxy("destroy", "vserversettingsdialog", null);
                if (e.self == null) {
                    // The login screen edits the server it will use: it shows the loaded one.
                    e.send("vopenprofiledialog", "update_server_parameters", Engine.obj("domain", host, "port", port));
                }
                break;
            }
            case "hide":
                e.proxy("destroy", "vserversettingsdialog", null);
                break;
            default:
                break;
        }
    }
}
