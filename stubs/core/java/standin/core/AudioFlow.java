/*
 * Part of the engine stand-in (see Engine): voice messages and the audio player of the chat.
 * There is no microphone and no sound device here. A recording is a valid silent WAV file (8 kHz,
 * 16-bit mono) as long as the user held the button, sent into the chat as a file; playing a file
 * runs its position on the clock, for the length read from the WAV file's header (other formats
 * read as empty). While recording or playing, a thread of its own sends the app the running state.
 */
package standin.core;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

final class AudioFlow {

    private static final long TICK_MS = 250;
    private static final int RATE = 8000;

    /** A recording in progress, for the chat of vid. */
    private static final class Recording {
        Engine e;
        String vid;
        long start;
    }

    /** The file being played; position is where it stood at since (clock ms) or where it paused. */
    private static final class Playback {
        Engine e;
        String name;
        long length;
        long position;
        long since;
        boolean paused;
    }

    private static Recording sRecording;
    private static Playback sPlaying;

    private AudioFlow() {
    }

    static void register() {
        // A new engine is a new process: nothing records or plays.
        synchronized (AudioFlow.class) {
            sRecording = null;
            sPlaying = null;
        }
        Engine.register("vaudiorecorder", AudioFlow::recorder);
        Engine.register("vaudioplayer", AudioFlow::player);
        Social.alsoAnswer("VContactPage", AudioFlow::contactPage);
    }

    private static void contactPage(Engine e, Engine.Request r) throws Exception {
        if (e.self == null) {
            return;
        }
        switch (r.id) {
            case "start_audio_recorder":
                startRecording(e, Social.vid(e, r.endPart));
                break;
            case "stop_audio_recorder":
                endRecording(e, true);
                break;
            case "play":
                play(e, r);
                break;
            default:
                break;
        }
    }

    private static void recorder(Engine e, Engine.Request r) throws Exception {
        if ("cancel".equals(r.id)) {
            endRecording(e, false);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Recording

    private static synchronized void startRecording(Engine e, String vid) {
        if (sRecording != null) {
            return;
        }
        final Recording rec = new Recording();
        rec.e = e;
        rec.vid = vid;
        rec.start = System.currentTimeMillis();
        sRecording = rec;
        e.proxy("create", "vaudiorecorder", null);
        e.send("vaudiorecorder", "update", Engine.obj("running", true, "duration", 0));
        tick(() -> {
            synchronized (AudioFlow.class) {
                if (sRecording != rec || Engine.get() != rec.e) {
                    return false;
                }
                rec.e.send("vaudiorecorder", "update", Engine.obj("running", true,
                        "duration", (System.currentTimeMillis() - rec.start) / 1000));
                return true;
            }
        });
    }

    /** Ends the recording: kept, it is sent into its chat as a WAV file; else it is dropped. */
    private static void endRecording(Engine e, boolean keep) throws Exception {
        Recording rec;
        long ms;
        synchronized (AudioFlow.class) {
            rec = sRecording;
            if (rec == null) {
                return;
            }
            sRecording = null;
            ms = System.currentTimeMillis() - rec.start;
            e.send("vaudiorecorder", "update", Engine.obj("running", false, "duration", ms / 1000));
            e.proxy("destroy", "vaudiorecorder", null);
        }
        if (!keep) {
            return;
        }
        String name = "voice-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date(rec.start)) + ".wav";
        File wav = new File(e.store.root, "recordings/" + e.self.id() + "/" + name);
        writeSilence(wav, ms);
        ChatFlow.sendFiles(e, rec.vid, Collections.singletonList(wav.getPath()));
        wav.delete();
    }

    private static void writeSilence(File file, long ms) throws Exception {
        int data = (int) (RATE * ms / 1000) * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), b.array());
    }

    /** The play length of a PCM WAV file in ms: its data bytes over the header's byte rate; else 0. */
    private static long lengthMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] h = new byte[44];
            in.readFully(h);
            ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
            int byteRate = b.getInt(28);
            boolean wav = "RIFF".equals(new String(h, 0, 4, StandardCharsets.US_ASCII))
                    && "WAVE".equals(new String(h, 8, 4, StandardCharsets.US_ASCII));
            return wav && byteRate > 0 ? (file.length() - 44) * 1000 / byteRate : 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Playing

    /** VContactPage:play and VHistoryNavigation:play {guid, server_id}: the file or record's audio. */
    static void play(Engine e, Engine.Request r) {
        if (e.self == null) {
            return;
        }
        String guid = r.str("guid");
        for (FilesFlow.Entry en : FilesFlow.entries(e)) {
            File file = new File(en.file.path);
            String lower = en.file.name.toLowerCase(Locale.US);
            if ((en.file.guid.equals(guid) || en.file.guid.equals(r.str("server_id")) || en.rec.guid.equals(guid))
                    && (lower.endsWith(".wav") || lower.endsWith(".ogg")) && file.isFile()) {
                startPlaying(e, en.file.name, lengthMs(file));
                return;
            }
        }
    }

    private static synchronized void startPlaying(Engine e, String name, long length) {
        if (sPlaying == null) {
            e.proxy("create", "vaudioplayer", null);
        }
        final Playback p = new Playback();
        p.e = e;
        p.name = name;
        p.length = length;
        p.since = System.currentTimeMillis();
        sPlaying = p;
        update(p, true);
        tick(() -> {
            synchronized (AudioFlow.class) {
                if (sPlaying != p || Engine.get() != p.e) {
                    return false;
                }
                if (!p.paused && position(p) >= p.length) {
                    stopPlaying(p);
                    return false;
                }
                if (!p.paused) {
                    update(p, true);
                }
                return true;
            }
        });
    }

    private static long position(Playback p) {
        return p.paused ? p.position : Math.min(p.length, p.position + System.currentTimeMillis() - p.since);
    }

    private static void update(Playback p, boolean visible) {
        p.e.send("vaudioplayer", "update", Engine.obj("visible", visible, "paused", p.paused,
                "duration", position(p) / 1000, "file_duration", (p.length + 999) / 1000, "file_name", p.name));
    }

    private static void stopPlaying(Playback p) {
        sPlaying = null;
        update(p, false);
        p.e.proxy("destroy", "vaudioplayer", null);
    }

    private static synchronized void player(Engine e, Engine.Request r) {
        Playback p = sPlaying;
        if (p == null) {
            return;
        }
        switch (r.id) {
            case "pause":
                p.position = position(p);
                p.paused = true;
                break;
            case "play":
            case "resume":
                if (p.paused) {
                    p.since = System.currentTimeMillis();
                    p.paused = false;
                }
                break;
            case "seek":
                p.position = Math.max(0, Math.min(p.length, r.num("duration") * 1000L));
                p.since = System.currentTimeMillis();
                break;
            case "stop":
                stopPlaying(p);
                return;
            default:
                // change_output: no sound device here; the state stays as it is.
                break;
        }
        update(p, true);
    }

    /** Runs step every TICK_MS on a thread of its own while it returns true. */
    private static void tick(java.util.function.BooleanSupplier step) {
        Thread t = new Thread(() -> {
            try {
                do {
                    Thread.sleep(TICK_MS);
                } while (step.getAsBoolean());
            } catch (InterruptedException ignored) {
                // The engine is ending.
            }
        }, "standin-audio");
        t.setDaemon(true);
        t.start();
    }
}
