/*
 * Part of the engine stand-in (see Engine): the server's and the profiles' state, kept as JSON
 * files (gson) under the folder that StartCore passes. Everything another profile on this machine
 * must see (accounts, messages) lives here, shared by all the profiles.
 */
package standin.core;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Store {

    /** A profile (an account of this machine's server). */
    public static final class Profile {
        public String login;
        public String domain;
        public String password;
        public String secret;
        public String nick;
        public int status = 7;

        /** login@domain, lower case. */
        public String id() {
            return login + "@" + domain;
        }

        /** The full vid the app expects: belmedex:login@domain. */
        public String vid() {
            return "belmedex:" + id();
        }
    }

    /** The server the app was set up for. */
    public static final class Server {
        public String domain;
        public int port;
        public int kind;
    }

    public final File root;

    Store(File root) {
        this.root = root;
        root.mkdirs();
    }

    public synchronized <T> T read(String name, Type type, T fallback) {
        File file = new File(root, name);
        if (!file.exists()) {
            return fallback;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            T value = Engine.GSON.fromJson(reader, type);
            return value == null ? fallback : value;
        } catch (Exception e) {
            e.printStackTrace();
            return fallback;
        }
    }

    public synchronized void write(String name, Object value) {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            Engine.GSON.toJson(value, writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<Profile> profiles() {
        return read("profiles.json", new TypeToken<List<Profile>>() {}.getType(), new ArrayList<Profile>());
    }

    public void saveProfiles(List<Profile> profiles) {
        write("profiles.json", profiles);
    }

    /** The profile with this id (login@domain, or a bare login on the set-up domain), or null. */
    public Profile profile(String id) {
        String wanted = id == null ? "" : id.trim().toLowerCase();
        if (wanted.startsWith("belmedex:")) {
            wanted = wanted.substring("belmedex:".length());
        }
        for (Profile p : profiles()) {
            if (p.id().equals(wanted) || p.login.equals(wanted)) {
                return p;
            }
        }
        return null;
    }

    public Server server() {
        return read("server.json", Server.class, null);
    }

    public void saveServer(Server server) {
        write("server.json", server);
    }
}
