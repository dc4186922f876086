/*
 * Stand-in for the messaging engine (the native core), Java side. The real engine is a native
 * library that is not part of this project. The JNI bridge in stubs/core/c hands every command the
 * app sends to receive(), and start() blocks the app's StartCoreThread for the engine's life, as
 * the real one does. Commands are answered on that thread, in order, through the app's own
 * ProxyServerNew.handleCoreCommand. The engine plays the server for this one machine: its state is
 * kept under the profile folder that StartCore passes (see Store), and the other users are the
 * other profiles created here.
 */
package standin.core;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class Engine {

    /** Answers the commands of one target key. */
    public interface Handler {
        void handle(Engine engine, Request request) throws Exception;
    }

    /** One command from the app. */
    public static final class Request {
        public final String target;
        public final String key;
        public final String endPart;
        public final String id;
        public final JsonObject body;
        final Object server;

        Request(Object server, String target, String id, JsonObject body) {
            this.server = server;
            this.target = target;
            this.id = id;
            this.body = body;
            int sep = target.indexOf("::");
            if (sep >= 0) {
                int slash = target.indexOf('/', sep);
                key = slash >= 0 ? target.substring(sep + 2, slash) : target.substring(sep + 2);
                endPart = slash >= 0 ? target.substring(slash + 1) : "";
            } else {
                key = target;
                endPart = "";
            }
        }

        public String str(String name) {
            JsonElement e = body.get(name);
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        }

        public int num(String name) {
            JsonElement e = body.get(name);
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        }

        public boolean bool(String name) {
            JsonElement e = body.get(name);
            return e != null && !e.isJsonNull() && e.getAsBoolean();
        }
    }

    public static final Gson GSON = new Gson();
    /** -Dstandin.trace=true prints every command both ways. */
    private static final boolean TRACE = Boolean.getBoolean("standin.trace");
    private static final Map<String, Handler> HANDLERS = new HashMap<>();
    private static final Object END = new Object();
    private static volatile Engine sEngine;
    /** The app side of the engine that last closed: what it still sends goes nowhere. */
    private static final java.util.Set<Object> CLOSED = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<Object, Boolean>());

    public final Store store;
    private final Object mServer;
    private final Method mHandle;
    private final LinkedBlockingQueue<Object> mQueue;
    /**
     * The commands each app side (ProxyServerNew) sent, in order; those sent before its StartCore
     * runs wait here for it. An engine takes only its own app's commands.
     */
    private static final Map<Object, LinkedBlockingQueue<Object>> QUEUES = new java.util.WeakHashMap<>();
    private static final AtomicInteger PENDING = new AtomicInteger();
    private volatile int mExitCode;

    /** The profile opened in this engine, or null before login. */
    public Store.Profile self;

    private Engine(File root, Object server) throws NoSuchMethodException {
        store = new Store(root);
        mServer = server;
        mHandle = server.getClass().getDeclaredMethod("handleCoreCommand", String.class, String.class, String.class);
        mHandle.setAccessible(true);
        synchronized (QUEUES) {
            mQueue = queue(server);
        }
    }

    private static LinkedBlockingQueue<Object> queue(Object server) {
        LinkedBlockingQueue<Object> queue = QUEUES.get(server);
        if (queue == null) {
            queue = new LinkedBlockingQueue<>();
            QUEUES.put(server, queue);
        }
        return queue;
    }

    public static void register(String key, Handler handler) {
        HANDLERS.put(key, handler);
    }

    public static Engine get() {
        return sEngine;
    }

    /** True when every command received so far has been answered. */
    public static boolean isIdle() {
        return PENDING.get() == 0;
    }

    /** Called by the bridge from AppService.StartCore; returns when the engine closes. */
    public static int start(String configPath, String profileFolder, Object server) {
        try {
            Handlers.registerAll();
            Engine engine = new Engine(new File(profileFolder, "standin-core"), server);
            if (TRACE) {
                System.out.println("engine: started in " + engine.store.root);
            }
            sEngine = engine;
            return engine.loop();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Called by the bridge from ProxyServerNew.sendCommand (the main thread). */
    public static void receive(Object server, String target64, String id64, String json64) {
        String json = decode(json64);
        JsonObject body = json.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
        if (TRACE) {
            System.out.println("app -> engine: " + decode(target64) + " " + decode(id64) + " " + json);
        }
        synchronized (QUEUES) {
            if (!CLOSED.contains(server)) {
                PENDING.incrementAndGet();
                queue(server).add(new Request(server, decode(target64), decode(id64), body));
            }
        }
    }

    private int loop() throws InterruptedException {
        while (true) {
            Object item = mQueue.take();
            if (item == END) {
                synchronized (QUEUES) {
                    CLOSED.add(mServer);
                    QUEUES.remove(mServer);
                    if (sEngine == this) {
                        sEngine = null;
                    }
                    for (Object left; (left = mQueue.poll()) != null; ) {
                        PENDING.decrementAndGet();
                    }
                }
                return mExitCode;
            }
            try {
                if (item instanceof Runnable) {
                    ((Runnable) item).run();
                    continue;
                }
                Request request = (Request) item;
                Handler handler = HANDLERS.get(request.key);
                if (handler != null) {
                    handler.handle(this, request);
                }
                AccountFlow.heard(this, request);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                PENDING.decrementAndGet();
            }
        }
    }

    /** Runs work of the engine's own timers on its thread, after the commands received so far. */
    public void post(Runnable task) {
        synchronized (QUEUES) {
            if (!CLOSED.contains(mServer)) {
                PENDING.incrementAndGet();
                mQueue.add(task);
            }
        }
    }

    /** Ends StartCore with the code AppService.finishApp reads: above 0 restarts, else quits. */
    public void close(int code) {
        mExitCode = code;
        mQueue.add(END);
    }

    /** Sends one command to the app; body is a JsonObject, a Map or any object gson writes. */
    public void send(String target, String id, Object body) {
        JsonElement json = body == null ? new JsonObject()
                : body instanceof JsonElement ? (JsonElement) body : GSON.toJsonTree(body);
        if (TRACE) {
            System.out.println("engine -> app: " + target + " " + id + " " + json);
        }
        try {
            mHandle.invoke(mServer, encode(target), encode(id), encode(json.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A JsonObject from name/value pairs. */
    public static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v != null) {
                o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
            }
        }
        return o;
    }

    /** The VProxyService commands that create, show, hide and destroy the app's models and screens. */
    public void proxy(String id, String target, String extra) {
        send("VProxyService", id, obj("target", target, "extra", extra));
    }

    private static String encode(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    private static String decode(String s) {
        return s == null ? "" : new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
