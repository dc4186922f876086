/*
 * Moves commands over a pair of data streams in length-prefixed frames. Each frame holds a header
 * length, then the target name, command id and UTF-8 JSON body, each preceded by its length as a
 * 4-byte int. ReadingThread parses frames from the input stream, rebuilds commands with
 * Command.CommandFactory and posts them to a dispatch handler. WritingThread gives a main-looper
 * handler to its start callback, turns each posted command into a queued frame and writes the
 * frames from its own thread. Each side runs its finish callback when its loop ends.
 */
package com.belmedex.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belmedex.client.json.JsonSerializeException;
import com.belmedex.client.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ProxyTransport {

    public static class ReadingThread extends Thread {

        private static final String TAG = "ProxyTransport.ReadingThread";

        private DataInputStream mInputStream;
        private Handler mPackageDispatchHandler;
        /**
         * Checked only between frames, so a frame already being read completes or fails first.
         */
        private boolean mWorking;
        private Runnable mOnFinishRunnable;

        public ReadingThread( DataInputStream inputStream, Handler packageDispatchHandler) {
            mPackageDispatchHandler = packageDispatchHandler;
            mInputStream = inputStream;
            mWorking = true;
            setName("ProxyTransport Reading Thread");
        }

        @Override
        public void run() {
            boolean closeApp = false;
            while (mWorking) {
                try {
                    // The header length is only range-checked and never used for reading; values
                    // over 1024 end the loop without finishing the app.
                    int header_length = mInputStream.readInt();
                    if (header_length > 1024) {
                        Logger.error(TAG, "Invalid header size: " + Integer.toString(header_length));
                        break;
                    }

                    // read target string
                    int target_length = mInputStream.readInt();
                    // Name lengths above 128 end the loop; a negative length makes new byte[]
                    // throw, and the generic catch turns that into the same quiet exit.
                    if (target_length > 128) {
                        Logger.error(TAG, "Invalid target name size: " + Integer.toString(target_length));
                        break;
                    }

                    byte[] targetString = new byte[target_length];
                    // The whole name is read; an end of stream ends the loop.
                    mInputStream.readFully(targetString, 0, target_length);
                    // new String(bytes) uses the platform default charset, while the body below is
                    // decoded as UTF-8.
                    String target = new String(targetString);

                    // read command name
                    int commandId_length = mInputStream.readInt();
                    if (commandId_length > 128) {
                        Logger.error(TAG, "Invalid command name size" + Integer.toString(commandId_length));
                        break;
                    }

                    byte[] commandIdString = new byte[commandId_length];
                    mInputStream.readFully(commandIdString, 0, commandId_length);
                    String commandId = new String(commandIdString);

                    // read json body
                    int body_length = mInputStream.readInt();
                    // Only negative body sizes are rejected; readBody grows its output as data
                    // arrives instead of allocating the declared size up front.
                    if (body_length < 0) {
                        Logger.error(TAG, "Invalid body size: " + Integer.toString(body_length));
                        break;
                    }
                    byte[] bodyBytes = readBody(body_length);

                    String json = null;
                    try {
                        // A failure here leaves json null, so the command below is built but not
                        // filled from JSON.
                        json = new String(bodyBytes, "utf-8");
                    } catch (Exception e) {
                        Logger.error(TAG, ">>> Not enough memory for " + body_length + "bytes");
                    }
                    try {
                        if (VEnvironment.isDebuggable()) {
                            // In debuggable builds a body is logged only if it contains none of
                            // "secret", "password" or "\"ps\":"; otherwise a masked line is
                            // logged.
                            if ((json != null && !json.contains("secret") && !json.contains("password") && !json.contains("\"ps\":"))) {
                                Logger.private_d(TAG, String.format(Locale.getDefault(),
                                        "BelmeDex <<<<<< [body size: %d] %s@%s:%s ", body_length, target, commandId, json));
                            } else {
                                Logger.private_d(TAG, "BelmeDex <<<<<< ********** masking password/secret");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Dispatch command...
                    Command.CommandBase command = null;
                    try {
                        command = Command.CommandFactory.Build(target, commandId);
                        if (command != null && json != null) {
                            command.fromJson(json);
                        }
					} catch (JsonSerializeException e) {
						Logger.error(TAG, "", e);
						e.printStackTrace();
					}

                    // An unknown target and id pair yields no command, so the frame is dropped and
                    // the loop reads the next one.
                    if (command != null) {
                        Message msg = mPackageDispatchHandler.obtainMessage();
                        msg.obj = command;
                        mPackageDispatchHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    Logger.error(TAG, "IOException ", e);
                    // Any I/O failure, including an end of stream inside readInt, readFully or
                    // readBody, leads to finishing the app after the loop; other exceptions end
                    // the loop without that.
                    closeApp = true;
                    break;
                } catch (Exception e) {
                    Logger.error(TAG, "Exception ", e);
                    break;
                }
            }
            // finishApp runs only when both weak references still hold objects, under the
            // service's monitor; any exception it throws is ignored.
            if (closeApp && App.sApp != null && App.sApp.get() != null && AppService.sAppService != null
                    && AppService.sAppService.get() != null) {
                try {
                    synchronized (AppService.sAppService.get()) {
                        AppService.sAppService.get().finishApp(true, false);
                    }
                } catch (Exception e) {}
            }
            // The finish callback runs on every way out of the loop.
            if (mOnFinishRunnable != null) {
                mOnFinishRunnable.run();
            }
        }

        private byte[] readBody(int length) throws IOException {
            // Example: a declared length of 20000 starts with capacity 8192 and, if each read
            // returns all it can, takes reads of 8192, 8192 and 3616 bytes; a length of 0 skips
            // the loop and returns an empty array.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
            byte[] buffer = new byte[8192];
            int remaining = length;
            while (remaining > 0) {
                int n = mInputStream.read(buffer, 0, Math.min(remaining, buffer.length));
                // A negative count means the stream ended before the declared body was complete.
                if (n < 0) {
                    throw new EOFException();
                }
                out.write(buffer, 0, n);
                remaining -= n;
            }
            return out.toByteArray();
        }

        public void setOnFinishRunnable(Runnable runnable) {
            mOnFinishRunnable = runnable;
        }

        public void shutdown() {
            mWorking = false;
            try {
                mInputStream.close();
            } catch (Exception e) {
                Logger.error(TAG, "", e);
            }
        }
    }

    public static class WritingThread extends Thread {

        private static final String TAG = "ProxyTransport.WritingThread";
        private DataOutputStream mOutputStream;
        /**
         * Runs on the main looper, so serialization happens there and only the finished frame
         * crosses to the writer thread; msg.obj must be a Command.CommandBase.
         */
        private Handler mPackageSendHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    Command.CommandBase cmd = (Command.CommandBase) msg.obj;
                    String commandId = Command.CommandIdFactory.getString(cmd.commandId);
                    String target = Command.CommandFactory.getString(cmd);
                    String json = cmd.toJsonString();
                    package_ item = new package_(target, commandId, json);
                    // The queue has no set capacity, so put does not wait for space; a
                    // serialization failure drops the command with a log line.
                    mPackageQueue.put(item);
                } catch (InterruptedException ex) {
                    Logger.error(TAG, "", ex);
                } catch (JsonSerializeException e) {
                    Logger.error(TAG, "", e);
                }
            }
        };

        private LinkedBlockingQueue<package_> mPackageQueue = new LinkedBlockingQueue<package_>();
        private boolean mWorking;
        private Runnable mOnFinishRunnable;
        private RunnableObj mOnStartRunnable;

        public WritingThread( DataOutputStream outputStream, RunnableObj onStartRunnable) {
            mOutputStream = outputStream;
            mOnStartRunnable = onStartRunnable;
            mWorking = true;
            setName("ProxyTransport Writer Thread");

        }

        public void setOnFinishRunnable(Runnable runnable) {
            mOnFinishRunnable = runnable;
        }
        public void run() {
            // Publishing the handler is the start signal; the run(null) after the loop withdraws
            // it.
            mOnStartRunnable.run(mPackageSendHandler);

            while(mWorking) {
                package_ item = null;
                try {
                    // The five-second timeout lets the loop re-read mWorking even when nothing is
                    // queued.
                    item = mPackageQueue.poll(5, TimeUnit.SECONDS);
                    if (item == null) {
                        continue;
                    }

                    //Write message to socket
                    try {
                        if (VEnvironment.isDebuggable()) {
                            if ((item.json != null && !item.json.contains("secret") && !item.json.contains("password") && !item.json.contains("\"ps\":"))) {
                                Logger.private_d(TAG, String.format(Locale.getDefault(),
                                        "BelmeDex >>>>>> [body size: %d] %s@%s:%s ",
                                        item.json.length(), item.target, item.commandId, item.json));
                            } else {
                                Logger.private_d(TAG, "BelmeDex >>>>>> ********** masking password/secret");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // write mes header
                        int header_length = 4 + item.target.length() + 4 + item.commandId.length() + 4 + 4;
                        mOutputStream.writeInt(header_length);

                        // write target name
                        mOutputStream.writeInt(item.target.length());
                        mOutputStream.writeBytes(item.target);

                        // write command name
                        mOutputStream.writeInt(item.commandId.length());
                        mOutputStream.writeBytes(item.commandId);

                        // write json body
                        byte[] bytes = item.json.getBytes("UTF-8");

                        mOutputStream.writeInt(bytes.length);
                        mOutputStream.write(bytes);
                    } catch (IOException e) {
                        Logger.error(TAG, "", e);
                        // A write failure stops the writer, and frames still queued are not sent.
                        break;
                    }

                } catch (InterruptedException e) {
                    Logger.error(TAG, "", e);
                    break;
                }
            }
            // Signals that the send handler is no longer in use, before the finish callback runs.
            mOnStartRunnable.run(null);
            if (mOnFinishRunnable != null) {
                mOnFinishRunnable.run();
            }
        }

        public void shutdown() {
            mWorking = false;
            try {
                mOutputStream.close();
            } catch (Exception e) {

                Logger.error(TAG, "", e);
            }
        }
        /**
         * One queued frame, with target, command id and JSON already serialized on the main
         * thread.
         */
        private class package_ {
            public String target;
            public String commandId;
            public String json;

            public package_(String target, String commandId, String json) {
                this.target = target;
                this.commandId = commandId;
                this.json = json;
            }
        }
    }
}
