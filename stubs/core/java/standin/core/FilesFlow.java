/*
 * Part of the engine stand-in (see Engine): the file manager and transfers and the storage
 * encryption. The files are those of the opened profile's conversations (the chat keeps each
 * sent file once, as the server's copy, under files/<guid>/). Each profile has a local area,
 * local/<login@domain>/, for its own copies (the sender's copy of what it sends, downloads, and the
 * encrypted copies made while the storage is encrypted), and keeps in filestate/<login@domain>.json
 * which copies it has, which files it removed and its transfers. A received file is downloaded when
 * the profile opens if the automatic download is on, else when the user asks for it. Downloads and
 * the storage re-encryption run on a thread of their own, chunk by chunk, so that they can be paused
 * or cancelled.
 */
package standin.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class FilesFlow {

    /** A copy of a file in a profile's local area. */
    static final class Local {
        String path;
        boolean encrypted;
    }

    /** A download of a file into the local area. */
    static final class Transfer {
        String guid;
        long done;
        long size;
        boolean paused;
        boolean finished;
        transient boolean cancelled;
    }

    /** What one profile keeps about its files. */
    static final class State {
        Set<String> removedLocally = new LinkedHashSet<>();
        Set<String> removed = new LinkedHashSet<>();
        Map<String, Local> local = new HashMap<>();
        Map<String, Transfer> transfers = new LinkedHashMap<>();
    }

    /** A file of a conversation as the opened profile sees it. */
    static final class Entry {
        Social.FileRef file;
        Social.Rec rec;
        String peer;
    }

    /** VHistoryRecord.FSStates ordinals. */
    private static final int STATE_DOWNLOADING = 6;
    private static final int STATE_SYNCHED = 9;
    private static final int STATE_NOT_SYNCHED = 12;

    private static final int CHUNK = 64 * 1024;
    private static final long CHUNK_PAUSE_MS = 20;
    /** The longest side a picture's content preview is cut down to (by halving). */
    private static final int PREVIEW_SIDE = 320;

    private static final Map<String, State> sStates = new HashMap<>();
    /** The folder the file manager shows, or null while it is closed. */
    private static String sPath;
    private static boolean sAll;

    private FilesFlow() {
    }

    static void register() {
        Engine.register("vfilemanager", FilesFlow::fileManager);
        Engine.register("vfsencryptedmanager", FilesFlow::encryptedManager);
        Engine.register("vrecentfiles", FilesFlow::recentFiles);
        Engine.register("vtempfileloader", FilesFlow::tempFileLoader);
        Social.alsoAnswer("VContactPage", FilesFlow::contactPage);
    }

    // ---------------------------------------------------------------------------------------------
    // State

    static synchronized State state(Engine e, String id) {
        State s = sStates.get(id);
        if (s == null) {
            s = e.store.read("filestate/" + id + ".json", State.class, new State());
            // A download that an earlier run of the engine left unfinished is gone with it.
            s.transfers.values().removeIf(t -> !t.finished);
            sStates.put(id, s);
        }
        return s;
    }

    static synchronized void save(Engine e, String id) {
        e.store.write("filestate/" + id + ".json", state(e, id));
    }

    /** The files of the opened profile's conversations that it did not remove. */
    static List<Entry> entries(Engine e) {
        String me = e.self.vid();
        State s = state(e, e.self.id());
        List<Entry> out = new ArrayList<>();
        for (String peer : Social.myBook(e).contacts.keySet()) {
            for (Social.Rec rec : Social.records(e, me, peer)) {
                if (rec.deleted) {
                    continue;
                }
                for (Social.FileRef f : rec.files) {
                    synchronized (FilesFlow.class) {
                        if (s.removed.contains(f.guid)) {
                            continue;
                        }
                    }
                    Entry en = new Entry();
                    en.file = f;
                    en.rec = rec;
                    en.peer = peer;
                    out.add(en);
                }
            }
        }
        return out;
    }

    static Entry find(Engine e, String guid, String serverId) {
        for (Entry en : entries(e)) {
            if (en.file.guid.equals(guid) || en.file.guid.equals(serverId)) {
                return en;
            }
        }
        return null;
    }

    /** The profile's own copy of a file, or null when it has none on this device. */
    private static synchronized Local copy(Engine e, String id, Social.FileRef f) {
        Local l = state(e, id).local.get(f.guid);
        return l != null && new File(l.path).isFile() ? l : null;
    }

    private static String folder(Entry en) {
        return "/contacts/" + Social.id(en.peer);
    }

    /** The VFSItem of a file (model/VHistoryRecord.VFSItem). */
    static JsonObject item(Engine e, Entry en) {
        return item(e, e.self.vid(), en.file, en.rec, folder(en));
    }

    /** The VFSItem of a file of rec in folder as the profile viewerVid sees it. */
    private static JsonObject item(Engine e, String viewerVid, Social.FileRef f, Social.Rec rec, String folder) {
        String id = Social.id(viewerVid);
        Local l = copy(e, id, f);
        Transfer t;
        synchronized (FilesFlow.class) {
            t = state(e, id).transfers.get(f.guid);
        }
        boolean running = t != null && !t.finished;
        // A paused download stays a download with is_paused set: the file manager and the transfers
        // show pause/continue only for transfer states; its local path is the part written so far, for
        // which the chat sends continue_download. A file not on this device and not being
        // downloaded is paused too, so that the chat offers its download instead of a progress.
        int st = running ? STATE_DOWNLOADING : l != null ? STATE_SYNCHED : STATE_NOT_SYNCHED;
        return Engine.obj("guid", f.guid, "name", f.name, "size", f.size,
                "creation_time", rec.time, "type", 0, "path", folder + "/" + f.name, "state", st,
                "exists", l != null && !running, "progress", running ? t.done : l != null ? f.size : 0,
                "server_id", f.guid, "localPath", l != null && !running ? l.path : running && t.paused ? part(e, id, f).getPath() : null,
                "decrypted_file", l != null && !running && !l.encrypted ? l.path : null,
                "visible_name", f.name, "is_encrypted", l != null && l.encrypted,
                "is_own", rec.createdBy.equals(viewerVid), "is_paused", running ? t.paused : l == null, "deleted", false);
    }

    /** A file of a history record (VHistoryRecord.VFileTransferRecord) as the profile viewerVid sees it. */
    static JsonObject transfer(Engine e, String viewerVid, Social.Rec rec, Social.FileRef f) {
        String peer = rec.forum || rec.createdBy.equals(viewerVid) ? rec.receiver : rec.createdBy;
        JsonObject fs = item(e, viewerVid, f, rec, "/contacts/" + Social.id(peer));
        boolean preview = f.width > 0 && f.height > 0;
        return Engine.obj("status", 0, "name", f.name, "serverID", f.guid, "progress", fs.get("progress"),
                "size", f.size, "hasPending", false, "fsItem", fs, "creatorFsGuid", f.guid,
                "is_content_preview_set", preview, "content_width", preview ? f.width : null,
                "content_height", preview ? f.height : null);
    }

    /** Sets the width and height of the picture the sent file holds (none when it is no picture). */
    static void measure(Social.FileRef f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.path, o);
        f.width = Math.max(0, o.outWidth);
        f.height = Math.max(0, o.outHeight);
    }

    /**
     * vtempfileloader:get_file_content_preview {record_guid, creator_fs_guid, temp_files_dir}, asked by
     * the chat and the history for a picture they can't show from the viewer's own copy: a
     * plain preview, made from the server's copy, is written into temp_files_dir and named in
     * file_content_preview.
     */
    private static void tempFileLoader(Engine e, Engine.Request r) throws Exception {
        if (!"get_file_content_preview".equals(r.id) || e.self == null) {
            return;
        }
        for (Entry en : entries(e)) {
            if (!en.rec.guid.equals(r.str("record_guid")) || !en.file.guid.equals(r.str("creator_fs_guid"))) {
                continue;
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = 1;
            while (Math.max(en.file.width, en.file.height) / o.inSampleSize > PREVIEW_SIDE) {
                o.inSampleSize *= 2;
            }
            Bitmap b = BitmapFactory.decodeFile(en.file.path, o);
            if (b == null) {
                return;
            }
            File preview = new File(r.str("temp_files_dir"), "preview-" + en.file.guid + ".png");
            preview.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(preview)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            e.send("vtempfileloader", "file_content_preview", Engine.obj("record_guid", en.rec.guid,
                    "creator_fs_guid", en.file.guid, "filename", preview.getAbsolutePath()));
            return;
        }
    }

    private static JsonObject dir(String name, String visibleName) {
        return Engine.obj("guid", name, "name", name, "type", 1, "state", STATE_SYNCHED, "exists", true,
                "visible_name", visibleName);
    }

    /** The name the opened profile gives a chat: its own name for the contact, else the peer's. */
    private static String chatName(Engine e, String peer) {
        Social.Contact c = Social.myBook(e).contacts.get(peer);
        return c != null && c.nick != null && !c.nick.isEmpty() ? c.nick : Social.nick(e, peer);
    }

    /** The items of a virtual path: "/" holds contacts, "/contacts" a folder per chat with files. */
    private static JsonArray listing(Engine e, String path, boolean all) {
        JsonArray items = new JsonArray();
        List<Entry> entries = entries(e);
        if (all) {
            for (Entry en : entries) {
                if ((folder(en) + "/").startsWith(path + "/") || path.equals("/")) {
                    items.add(item(e, en));
                }
            }
        } else if (path.equals("/")) {
            items.add(dir("contacts", "contacts"));
        } else if (path.equals("/contacts")) {
            Map<String, String> peers = new LinkedHashMap<>();
            for (Entry en : entries) {
                peers.put(Social.id(en.peer), chatName(e, en.peer));
            }
            for (Map.Entry<String, String> peer : peers.entrySet()) {
                items.add(dir(peer.getKey(), peer.getValue()));
            }
        } else {
            for (Entry en : entries) {
                if (path.equals(folder(en)) || path.startsWith(folder(en) + "/")) {
                    items.add(item(e, en));
                }
            }
        }
        return items;
    }

    private static void sendListing(Engine e) {
        e.send("vfilemanager", "update", Engine.obj("files", listing(e, sPath, sAll), "virtual_path", sPath,
                "is_all_files", sAll));
    }

    private static String clean(String path) {
        String p = path == null || path.isEmpty() ? "/" : path;
        while (p.contains("//")) {
            p = p.replace("//", "/");
        }
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.startsWith("/") ? p : "/" + p;
    }

    /** The changed file in the file manager, the transfers, and its record in the chat and the history. */
    private static void changed(Engine e, Entry en) {
        JsonObject item = item(e, en);
        e.send("vfilemanager", "update_fsitem", Engine.obj("file", item));
        JsonObject record = Engine.obj("record", Social.record(e, en.rec, e.self.vid()));
        e.send(ChatFlow.historyTarget(en.peer), "update_record", record);
        e.send("belmedex::VHistoryView/" + HistoryFlow.ALL, "update_record", record);
        boolean transfer;
        synchronized (FilesFlow.class) {
            transfer = state(e, e.self.id()).transfers.containsKey(en.file.guid);
        }
        if (transfer) {
            e.send("vrecentfiles", "update_fsitem", Engine.obj("file", item));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // File manager

    /** navigate vfilemanager and vrecentfiles. */
    static void navigate(Engine e, String target) {
        if (e.self == null) {
            return;
        }
        if ("vfilemanager".equals(target)) {
            if (sPath == null) {
                sPath = "/";
                sAll = false;
            }
            e.proxy("create", "vfilemanager", null);
            e.proxy("show", "vfilemanager", null);
            sendListing(e);
        } else {
            e.proxy("show", "vrecentfiles", null);
            List<String> guids;
            synchronized (FilesFlow.class) {
                guids = new ArrayList<>(state(e, e.self.id()).transfers.keySet());
            }
            for (String guid : guids) {
                Entry en = find(e, guid, guid);
                if (en != null) {
                    e.send("vrecentfiles", "update_fsitem", Engine.obj("file", item(e, en)));
                }
            }
        }
    }

    private static void fileManager(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        switch (r.id) {
            case "show_virtual_path":
                sPath = clean(r.str("virtual_path"));
                sAll = false;
                sendListing(e);
                break;
            case "show_all_files":
                sPath = clean(r.str("virtual_path"));
                sAll = true;
                sendListing(e);
                break;
            case "download":
                download(e, r.str("creator_fs_id"), r.str("server_id"));
                break;
            case "close":
                sPath = null;
                e.proxy("destroy", "vfilemanager", null);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Transfers

    private static File localFile(Engine e, String id, Social.FileRef f) {
        return new File(e.store.root, "local/" + id + "/" + f.guid + "/" + f.name);
    }

    /** Where a download of the file is written until it is complete. */
    private static File part(Engine e, String id, Social.FileRef f) {
        return new File(localFile(e, id, f).getPath() + ".part");
    }

    /** Downloads a file of the opened profile's conversations into its local area. */
    static void download(Engine e, String guid, String serverId) {
        final Entry en = find(e, guid, serverId);
        if (en == null || !new File(en.file.path).isFile()) {
            return;
        }
        final String id = e.self.id();
        final String secret = e.self.secret;
        final boolean encrypt = OptionsFlow.options(e).file_storage_options.fs_encrypted;
        final Transfer t = new Transfer();
        t.guid = en.file.guid;
        t.size = new File(en.file.path).length();
        synchronized (FilesFlow.class) {
            Transfer old = state(e, id).transfers.get(t.guid);
            if (old != null && !old.finished) {
                return;
            }
            state(e, id).transfers.put(t.guid, t);
            save(e, id);
        }
        e.send("vrecentfiles", "add_fsitem", Engine.obj("file", item(e, en)));
        changed(e, en);
        Thread worker = new Thread(() -> runDownload(e, id, secret, encrypt, en, t), "standin-download");
        worker.setDaemon(true);
        worker.start();
    }

    private static void runDownload(Engine e, String id, String secret, boolean encrypt, Entry en, Transfer t) {
        File dest = localFile(e, id, en.file);
        File part = part(e, id, en.file);
        boolean ok = false;
        try {
            part.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(en.file.path);
                 OutputStream out = encrypt ? encrypting(new FileOutputStream(part), secret) : new FileOutputStream(part)) {
                byte[] buf = new byte[CHUNK];
                int n;
                while (true) {
                    synchronized (t) {
                        while (t.paused && !t.cancelled) {
                            t.wait();
                        }
                    }
                    if (t.cancelled || (n = in.read(buf)) < 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                    t.done += n;
                    if (e.self != null && e.self.id().equals(id)) {
                        changed(e, en);
                    }
                    Thread.sleep(CHUNK_PAUSE_MS);
                }
            }
            ok = !t.cancelled;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        synchronized (FilesFlow.class) {
            State s = state(e, id);
            if (ok && part.renameTo(dest)) {
                Local l = new Local();
                l.path = dest.getAbsolutePath();
                l.encrypted = encrypt;
                s.local.put(en.file.guid, l);
                s.removedLocally.remove(en.file.guid);
                t.finished = true;
            } else {
                part.delete();
                s.transfers.remove(en.file.guid);
            }
            save(e, id);
        }
        if (e.self == null || !e.self.id().equals(id)) {
            return;
        }
        if (ok) {
            changed(e, en);
            Notify.system(e, "transfer", en.file.name, "Download complete", null);
        } else {
            e.send("vrecentfiles", "remove_fsitem", Engine.obj("guid", en.file.guid));
            changed(e, en);
        }
    }

    /** The sender's own copy of a file it sends, made beside the server's. */
    static void keep(Engine e, Social.FileRef f) throws Exception {
        String id = e.self.id();
        Local l = new Local();
        l.encrypted = OptionsFlow.options(e).file_storage_options.fs_encrypted;
        File dest = localFile(e, id, f);
        dest.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(f.path);
             OutputStream out = l.encrypted ? encrypting(new FileOutputStream(dest), e.self.secret) : new FileOutputStream(dest)) {
            copy(in, out);
        }
        l.path = dest.getAbsolutePath();
        synchronized (FilesFlow.class) {
            state(e, id).local.put(f.guid, l);
            save(e, id);
        }
    }

    /**
     * When the profile opens, news arrive or the network changes: with the automatic download on,
     * it downloads what others sent it, on the network type and roaming it allows, as the app
     * reported them.
     */
    static void autoload(Engine e) {
        OptionsFlow.FileStorageOptions o = OptionsFlow.options(e).file_storage_options;
        StartFlow.Network n = StartFlow.network();
        if (!o.autoload_files || n == null || !n.is_network_connected
                || (o.autoload_files_network_type == OptionsFlow.WIFI_ONLY && n.network_type != StartFlow.NETWORK_WIFI)
                || (n.is_roaming && !o.autoload_files_when_roaming)) {
            return;
        }
        for (Entry en : entries(e)) {
            boolean removed;
            synchronized (FilesFlow.class) {
                removed = state(e, e.self.id()).removedLocally.contains(en.file.guid);
            }
            if (!removed && !en.rec.createdBy.equals(e.self.vid()) && copy(e, e.self.id(), en.file) == null) {
                download(e, en.file.guid, en.file.guid);
            }
        }
    }

    /** Deletes the profile's own copy of a file; it stays offered for download. */
    private static void removeLocally(Engine e, Entry en) {
        String id = e.self.id();
        synchronized (FilesFlow.class) {
            State s = state(e, id);
            Local l = s.local.remove(en.file.guid);
            if (l != null) {
                new File(l.path).delete();
            }
            s.removedLocally.add(en.file.guid);
            save(e, id);
        }
        changed(e, en);
    }

    /**
     * The file buttons of a record in the chat (VContactPage) and, handed on by HistoryFlow, in the
     * all-contacts history: download {creator_fs_id, server_id}, download_all {guid of the record},
     * remove_file {guid of the record or of the file}; pause_download, continue_download and
     * cancel_download {creator_fs_id, server_id} as on the transfers screen.
     */
    private static void contactPage(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        switch (r.id) {
            case "download":
                download(e, r.str("creator_fs_id"), r.str("server_id"));
                break;
            case "pause_download":
            case "continue_download":
            case "cancel_download":
                recentFiles(e, r);
                break;
            case "download_all":
            case "remove_file":
                for (Entry en : entries(e)) {
                    if (en.rec.guid.equals(r.str("guid")) || en.file.guid.equals(r.str("guid"))) {
                        if ("download_all".equals(r.id)) {
                            download(e, en.file.guid, en.file.guid);
                        } else {
                            removeLocally(e, en);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void recentFiles(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        String id = e.self.id();
        String guid = r.str("creator_fs_id");
        switch (r.id) {
            case "pause_download":
            case "continue_download": {
                Transfer t;
                synchronized (FilesFlow.class) {
                    t = state(e, id).transfers.get(guid);
                }
                if (t == null || t.finished) {
                    if ("continue_download".equals(r.id)) {
                        download(e, guid, r.str("server_id"));
                    }
                    break;
                }
                synchronized (t) {
                    t.paused = "pause_download".equals(r.id);
                    t.notifyAll();
                }
                Entry en = find(e, guid, r.str("server_id"));
                if (en != null) {
                    changed(e, en);
                }
                break;
            }
            case "cancel_download": {
                Transfer t;
                synchronized (FilesFlow.class) {
                    t = state(e, id).transfers.get(guid);
                }
                if (t != null && !t.finished) {
                    synchronized (t) {
                        t.cancelled = true;
                        t.notifyAll();
                    }
                }
                break;
            }
            case "remove_locally": {
                Entry en = find(e, guid, guid);
                if (en != null) {
                    removeLocally(e, en);
                }
                break;
            }
            case "remove": {
                synchronized (FilesFlow.class) {
                    State s = state(e, id);
                    Local l = s.local.remove(guid);
                    if (l != null) {
                        new File(l.path).delete();
                    }
                    s.transfers.remove(guid);
                    s.removed.add(guid);
                    save(e, id);
                }
                e.send("vrecentfiles", "remove_fsitem", Engine.obj("guid", guid));
                if (sPath != null) {
                    sendListing(e);
                }
                break;
            }
            case "clear_transfers": {
                List<String> cleared = new ArrayList<>();
                synchronized (FilesFlow.class) {
                    State s = state(e, id);
                    for (Transfer t : new ArrayList<>(s.transfers.values())) {
                        if (t.finished) {
                            s.transfers.remove(t.guid);
                            cleared.add(t.guid);
                        }
                    }
                    save(e, id);
                }
                for (String g : cleared) {
                    e.send("vrecentfiles", "remove_fsitem", Engine.obj("guid", g));
                }
                break;
            }
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Encryption of the local storage

    private static SecretKeySpec key(String secret) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((secret == null ? "" : secret).getBytes("UTF-8"));
        byte[] key = new byte[16];
        System.arraycopy(hash, 0, key, 0, 16);
        return new SecretKeySpec(key, "AES");
    }

    /** AES-CBC with the profile's secret phrase; the random IV leads the file. */
    private static OutputStream encrypting(OutputStream out, String secret) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        out.write(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key(secret), new IvParameterSpec(iv));
        return new CipherOutputStream(out, c);
    }

    private static InputStream decrypting(InputStream in, String secret) throws Exception {
        byte[] iv = new byte[16];
        int read = 0;
        while (read < 16) {
            int n = in.read(iv, read, 16 - read);
            if (n < 0) {
                throw new java.io.IOException("short file");
            }
            read += n;
        }
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key(secret), new IvParameterSpec(iv));
        return new CipherInputStream(in, c);
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[CHUNK];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
    }

    /** Writes a plain copy of the profile's copy of a file to target. */
    private static void plainCopy(Local l, String secret, File target) throws Exception {
        target.getParentFile().mkdirs();
        try (InputStream raw = new FileInputStream(l.path);
             InputStream in = l.encrypted ? decrypting(raw, secret) : raw;
             OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
    }

    private static void encryptedManager(Engine e, Engine.Request r) throws Exception {
        if (!"decrypt_file".equals(r.id) || e.self == null) {
            return;
        }
        Entry en = find(e, r.str("file_guid"), r.str("server_id"));
        String decrypted = "";
        if (en != null) {
            Local l = copy(e, e.self.id(), en.file);
            if (l == null && new File(en.file.path).isFile()) {
                l = new Local();
                l.path = en.file.path;
            }
            if (l != null) {
                String root = r.str("root_for_decrypted_file");
                File dir = root.isEmpty() ? new File(e.store.root, "decrypted/" + e.self.id()) : new File(root);
                File target = new File(dir, en.file.name);
                plainCopy(l, e.self.secret, target);
                decrypted = target.getAbsolutePath();
            }
        }
        e.send("vfsencryptedmanager", "file_decrypted", Engine.obj("tag", r.str("tag"), "decrypted_file", decrypted,
                "file_guid", r.str("file_guid"), "server_id", r.str("server_id"),
                "history_record_guid", r.body.has("history_record_guid") ? r.str("history_record_guid") : null));
    }

    /**
     * Turns the storage encryption on or off: every copy the profile has is re-written in its
     * local area, encrypted with its secret phrase or plain, with the files copy progress.
     */
    static void setEncrypted(Engine e, boolean enable) {
        if (e.self == null) {
            return;
        }
        final String id = e.self.id();
        final String secret = e.self.secret;
        final List<Entry> todo = new ArrayList<>();
        for (Entry en : entries(e)) {
            Local l = copy(e, id, en.file);
            if (l != null && l.encrypted != enable) {
                todo.add(en);
            }
        }
        PromptsFlow.filesCopyStart(e);
        Thread worker = new Thread(() -> runEncryption(e, id, secret, enable, todo), "standin-encryption");
        worker.setDaemon(true);
        worker.start();
    }

    private static void runEncryption(Engine e, String id, String secret, boolean enable, List<Entry> todo) {
        int done = 0;
        for (Entry en : todo) {
            if (PromptsFlow.filesCopyCancelled()) {
                break;
            }
            PromptsFlow.filesCopyProgress(e, done, todo.size(), 0, en.file.size, en.file.name);
            try {
                Local from = copy(e, id, en.file);
                File target = localFile(e, id, en.file);
                File tmp = new File(target.getPath() + ".tmp");
                tmp.getParentFile().mkdirs();
                try (InputStream raw = new FileInputStream(from.path);
                     InputStream in = from.encrypted ? decrypting(raw, secret) : raw;
                     OutputStream out = enable ? encrypting(new FileOutputStream(tmp), secret) : new FileOutputStream(tmp)) {
                    copy(in, out);
                }
                synchronized (FilesFlow.class) {
                    if (tmp.renameTo(target) || (target.delete() && tmp.renameTo(target))) {
                        Local l = new Local();
                        l.path = target.getAbsolutePath();
                        l.encrypted = enable;
                        state(e, id).local.put(en.file.guid, l);
                        save(e, id);
                    }
                }
                Thread.sleep(CHUNK_PAUSE_MS);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            done++;
            PromptsFlow.filesCopyProgress(e, done, todo.size(), en.file.size, en.file.size, en.file.name);
        }
        if (!PromptsFlow.filesCopyCancelled()) {
            OptionsFlow.Options o = OptionsFlow.options(e);
            o.file_storage_options.fs_encrypted = enable;
            OptionsFlow.save(e, o);
        }
        PromptsFlow.filesCopyEnd(e);
        OptionsFlow.sendUpdate(e);
        if (sPath != null) {
            sendListing(e);
        }
    }

    /** Clears the session state when the engine starts, as a new process would. */
    static void reset() {
        sPath = null;
        sAll = false;
        synchronized (FilesFlow.class) {
            // The kept states belong to the engine that ended; the new one reads them from its folder.
            sStates.clear();
        }
    }
}
