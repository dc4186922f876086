/*
 * Bridges commands between Java and a native layer. Commands posted to mPackageSendHandler are
 * split into a target name, a command id string and JSON. Each of these is Base64-encoded and
 * passed to the native sendCommand. Incoming triples arrive through handleCoreCommand, are
 * decoded, rebuilt with Command.CommandFactory and posted to mCoreCommandHandler. The thread
 * itself only hands the send handler to the start callback and then waits.
 */
package com.belmedex.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.belmedex.client.json.JsonSerializeException;
import com.belmedex.client.utils.Logger;

import java.io.UnsupportedEncodingException;

class ProxyServerNew extends Thread {
    public static final String LOG_TAG = ProxyServerNew.class.getSimpleName();

    private RunnableObj mOnStartRunnable;
    private Handler mCoreCommandHandler;

    /**
     * Bound to the main looper, so encoding and the native call run on the main thread whichever
     * thread posted; msg.obj must be a Command.CommandBase.
     */
    private Handler mPackageSendHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                Command.CommandBase cmd = (Command.CommandBase) msg.obj;
                String target = Command.CommandFactory.getString(cmd);
                String commandId = Command.CommandIdFactory.getString(cmd.commandId);
                String json = cmd.toJsonString();

                String target_base64_string = "";
                try {
                    // Base64.DEFAULT wraps lines and ends the output with a newline; the decode in
                    // handleCoreCommand accepts that form.
                    target_base64_string = new String(Base64.encode(target.getBytes(), Base64.DEFAULT), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String commandId_base64_string = "";
                try {
                    commandId_base64_string = new String(Base64.encode(commandId.getBytes(), Base64.DEFAULT), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String json_base64_string = "";
                try {
                    json_base64_string = new String(Base64.encode(json.getBytes(), Base64.DEFAULT), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // A failed encoding leaves that field empty and still sends; a serialization
                // failure in toJsonString skips the send and is only logged.
                sendCommand(target_base64_string, commandId_base64_string, json_base64_string);
            } catch (JsonSerializeException e) {
                Logger.error(LOG_TAG, "", e);
            }
        }
    };

    ProxyServerNew(Handler coreCommandHandler, RunnableObj onStartRunnable) {
        mCoreCommandHandler = coreCommandHandler;
        mOnStartRunnable = onStartRunnable;
    }

    private native void sendCommand(String target_base64, String commandId_base64, String json_base64);

    @SuppressWarnings("unused")
    void handleCoreCommand(final String base64_target, final String base64_commandId, final String base64_json) {
        String target = "";
        try {
            target = new String(Base64.decode(base64_target, Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String commandId = "";
        try {
            commandId = new String(Base64.decode(base64_commandId, Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String json = "";
        try {
            json = new String(Base64.decode(base64_json, Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Command.CommandBase command = null;
        try {
            command = Command.CommandFactory.Build(target, commandId);
            if (command != null) {
                command.fromJson(json);
            }
        } catch (JsonSerializeException e) {
            Logger.error(LOG_TAG, "", e);
            e.printStackTrace();
        }

        // Posting moves processing onto the core handler's thread rather than the caller's.
        if (command != null) {
            Message msg = mCoreCommandHandler.obtainMessage();
            msg.obj = command;
            mCoreCommandHandler.sendMessage(msg);
        }
    }

    @Override
    public void run() {
        // The send handler is published before the thread parks, so the callback can start posting
        // commands at once.
        mOnStartRunnable.run(mPackageSendHandler);

        // After start the thread does no work of its own; it only blocks on its own monitor.
        while (!isInterrupted()) {
            synchronized (ProxyServerNew.this) {
                try {
                    ProxyServerNew.this.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
