/*
 * Static helpers around Android's media APIs, with no instances. getMediaInfo and
 * getThumbnailsPreviews read the file through MediaMetadataRetriever. processVideo registers a
 * cancel flag in sTasks, binds the notification service and runs cut on a worker thread, which
 * copies samples from a MediaExtractor into a MediaMuxer and posts progress back. Completion,
 * cancellation and every call into sService run as runnables on sMainHandler, which removes the
 * task, sends or deletes the output, and drops the service binding once no task remains.
 */
package com.belmedex.client.video;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.utils.Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads video metadata and thumbnails, and prepares a video for sending: the chosen range is cut
 * out (without audio when asked) into the output file on a worker thread, with a progress
 * notification from VideoProcessNotificationsService, and the result is sent to the receiver as a
 * file. The samples are copied as they are; the MediaProfile names the target quality but the
 * streams are not re-encoded.
 */
public class VideoProcessor {
    private static final String LOG_TAG = "VideoProcessor";

    public static class MediaInfo {
        public int width;
        public int height;
        /**
         * In milliseconds.
         */
        public int duration;
        public int hours;
        public int minutes;
        public int seconds;
    }

    /**
     * The Message.obj posted to the handler given to getThumbnailsPreviews.
     */
    public static class VideoThumbnailsMessage {
        public ArrayList<Bitmap> mThumbnails = new ArrayList<Bitmap>();
    }

    /**
     * Posting through this handler keeps service callbacks and sTasks updates after a task starts
     * in one thread's order.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Running tasks by id (the output file name), with their cancel flags. Main thread only.
     */
    private static final HashMap<String, boolean[]> sTasks = new HashMap<String, boolean[]>();
    /**
     * Null until onServiceConnected runs, and cleared again on disconnect or unbind, so every use
     * checks it first.
     */
    private static VideoProcessNotificationsService sService;
    /**
     * Non-null while a binding is requested or held, which stops bindService from binding a second
     * time.
     */
    private static ServiceConnection sConnection;

    /**
     * Width and height as displayed, i.e. swapped for a video recorded rotated by 90 or 270
     * degrees. Zeros when the file cannot be read.
     */
    public static MediaInfo getMediaInfo(String path) {
        // Left all zeros when setDataSource or any read throws, since the exception is only
        // logged.
        MediaInfo info = new MediaInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            int width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // A missing rotation key parses to 0, so such a file is treated as unrotated.
            int rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // For example a 1920x1080 stream tagged 90 gives width 1080 and height 1920.
            boolean swap = rotation == 90 || rotation == 270;
            info.width = swap ? height : width;
            info.height = swap ? width : height;
            info.duration = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // For example 3725400 ms gives 3725 seconds, which splits into 1 h, 2 min and 5 s.
            int totalSeconds = info.duration / 1000;
            info.hours = totalSeconds / 3600;
            info.minutes = (totalSeconds % 3600) / 60;
            info.seconds = totalSeconds % 60;
        } catch (Exception e) {
            Logger.error(LOG_TAG, "getMediaInfo " + path, e);
        } finally {
            release(retriever);
        }
        return info;
    }

    /**
     * Takes count frames spread evenly over the video on a worker thread and posts them to the
     * handler in one VideoThumbnailsMessage.
     */
    public static void getThumbnailsPreviews(final int count, final String path, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VideoThumbnailsMessage message = new VideoThumbnailsMessage();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    // Metadata duration is in milliseconds but getFrameAtTime takes microseconds;
                    // the long multiply keeps long videos from overflowing int.
                    long durationUs = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
                    for (int i = 0; i < count; i++) {
                        // Frame i is taken at i/count of the duration, so 4 frames of a 10 s video
                        // come from 0, 2.5, 5 and 7.5 s. OPTION_CLOSEST_SYNC returns the nearest
                        // key frame, so neighbours can match. Null frames are skipped, so the list
                        // may hold fewer than count.
                        Bitmap frame = retriever.getFrameAtTime(count > 1 ? durationUs * i / count : 0,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frame != null)
                            message.mThumbnails.add(frame);
                    }
                } catch (Exception e) {
                    Logger.error(LOG_TAG, "getThumbnailsPreviews " + path, e);
                } finally {
                    release(retriever);
                }
                // Sent after failures too, so the handler still gets a reply, possibly with an
                // empty list.
                Message msg = handler.obtainMessage();
                msg.obj = message;
                handler.sendMessage(msg);
            }
        }, "VideoThumbnails").start();
    }

    /**
     * Cuts [fromMs, toMs] of src into dst and sends dst to receiverVid (a send_files command,
     * removeAfterSend asking the core to delete it once sent). The task id shown in the
     * notification, and taken by cancelVideoProcessing, is dst's file name.
     */
    public static void processVideo(Context context, final String receiverVid, final String src, final String dst,
                                    final int fromMs, final int toMs, final boolean removeAfterSend,
                                    final boolean withAudio, MediaProfile mediaProfile) {
        // A second task with the same output file name replaces the first's flag, so
        // cancelVideoProcessing reaches only the latest.
        final String taskId = new File(dst).getName();
        // One-element array used as a mutable flag: set on the main thread by
        // cancelVideoProcessing, read by cut's loop on the worker.
        final boolean[] cancelled = new boolean[1];
        sTasks.put(taskId, cancelled);
        // Binding through the application context is not tied to the calling activity's lifetime.
        bindService(context.getApplicationContext(), src, taskId);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Milliseconds become microseconds, e.g. fromMs 1500 gives 1500000; a toMs of 0
                // means "to the end", because cut only stops early for toUs > 0.
                final boolean ok = cut(src, dst, fromMs * 1000L, toMs * 1000L, withAudio, taskId, cancelled);
                // The outcome is handled on the main thread, where sTasks and sService are
                // otherwise touched.
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sTasks.remove(taskId);
                        // A cancel wins over success: if the flag was set before this runs, the
                        // output is deleted even when cut finished.
                        if (cancelled[0]) {
                            new File(dst).delete();
                            if (sService != null)
                                sService.onTaskCancelled(taskId);
                        } else {
                            if (ok) {
                                Command.VContactListCommand command = new Command.VContactListCommand(Command.CommandId.ciSendFiles);
                                command.vid = receiverVid;
                                command.files = new ArrayList<String>();
                                command.files.add(dst);
                                command.remove_files_after_send = removeAfterSend;
                                CommandDispatcher.getInstance().sendCommand(command);
                            }
                            if (sService != null)
                                sService.onEndOfVideoProcessing(ok ? dst : "", taskId, String.valueOf(removeAfterSend));
                        }
                        // Runs after the task is removed from sTasks, so the last finishing task
                        // releases the binding.
                        unbindServiceIfIdle();
                    }
                });
            }
        }, "VideoProcessor").start();
    }

    /**
     * Stops the task at its next sample; its partial output is deleted.
     */
    public static void cancelVideoProcessing(final String taskId) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An unknown id, or one whose result has already been handled, is ignored.
                boolean[] cancelled = sTasks.get(taskId);
                if (cancelled == null)
                    return;
                cancelled[0] = true;
                if (sService != null)
                    sService.onBeginCancelVideoProcessing(taskId);
            }
        });
    }

    /**
     * True only when the loop ends without a cancel and nothing throws; the output file is left as
     * written either way.
     */
    private static boolean cut(String src, String dst, long fromUs, long toUs, boolean withAudio,
                               final String taskId, boolean[] cancelled) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean started = false;
        try {
            extractor.setDataSource(src);
            muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            HashMap<Integer, Integer> trackMap = new HashMap<Integer, Integer>();
            // Starts at 1 MB and grows to the largest KEY_MAX_INPUT_SIZE of a selected track, so
            // readSampleData has room for every sample.
            int bufferSize = 1024 * 1024;
            int rotation = 0;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                boolean isVideo = mime != null && mime.startsWith("video/");
                boolean isAudio = mime != null && mime.startsWith("audio/");
                // Any other track (and audio when withAudio is false) is neither selected nor
                // mapped, so its samples are never read.
                if (!isVideo && !(isAudio && withAudio))
                    continue;
                extractor.selectTrack(i);
                // Maps the extractor's track index to the muxer's track index for writeSampleData.
                trackMap.put(i, muxer.addTrack(format));
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                if (isVideo && format.containsKey(MediaFormat.KEY_ROTATION))
                    rotation = format.getInteger(MediaFormat.KEY_ROTATION);
            }
            // Must come before start; it takes the rotation of the last video track that has one,
            // else 0.
            muxer.setOrientationHint(rotation);
            muxer.start();
            // stop may only be called on a started muxer, so the finally block checks this flag.
            started = true;

            // Seeking to the previous key frame starts the output decodable, possibly slightly
            // before fromUs.
            extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long firstUs = -1;
            int lastPercent = -1;
            while (!cancelled[0]) {
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0)
                    break;
                long timeUs = extractor.getSampleTime();
                if (toUs > 0 && timeUs > toUs)
                    break;
                // Timestamps are rebased to the first sample read: if it is at 4.8 s it becomes 0,
                // and later samples keep their offsets; Math.max clamps any earlier-timed sample
                // of another track to 0.
                if (firstUs < 0)
                    firstUs = timeUs;
                info.presentationTimeUs = Math.max(0, timeUs - firstUs);
                // The extractor's sync flag becomes the muxer's key-frame flag.
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                Integer track = trackMap.get(extractor.getSampleTrackIndex());
                if (track != null)
                    muxer.writeSampleData(track, buffer, info);
                extractor.advance();

                // For example fromUs 2000000, toUs 12000000 and a sample at 7000000 give 50; a
                // progress post happens only when the value changes.
                final int percent = toUs > fromUs ? (int) Math.min(100, (timeUs - fromUs) * 100 / (toUs - fromUs)) : 0;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (sService != null)
                                sService.onProgressUpdate(taskId, percent);
                        }
                    });
                }
            }
            // A cancel during the loop makes the result false.
            return !cancelled[0];
        } catch (Exception e) {
            Logger.error(LOG_TAG, "processVideo " + src, e);
            return false;
        } finally {
            // Errors from stop or release are logged instead of thrown, so the extractor release
            // below still runs.
            try {
                if (muxer != null) {
                    if (started)
                        muxer.stop();
                    muxer.release();
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, "processVideo muxer", e);
            }
            extractor.release();
        }
    }

    private static void bindService(Context context, final String src, final String taskId) {
        // Already connected: the service is told about this task at once.
        if (sService != null) {
            sService.onBeginVideoProcessing(src, taskId);
            return;
        }
        // A connection is pending; onServiceConnected will announce every task in sTasks,
        // including this one.
        if (sConnection != null)
            return;
        sConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                sService = ((VideoProcessNotificationsService.LocalBinder) binder).getService();
                // Each task is announced with the src captured by the call that created this
                // connection.
                for (String id : sTasks.keySet())
                    sService.onBeginVideoProcessing(src, id);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                sService = null;
            }
        };
        // Kept so unbindServiceIfIdle unbinds through the same context that bound.
        sServiceContext = context;
        context.bindService(new Intent(context, VideoProcessNotificationsService.class), sConnection, Context.BIND_AUTO_CREATE);
    }

    private static Context sServiceContext;

    private static void unbindServiceIfIdle() {
        // Only unbinds when no task is running and a connection exists.
        if (!sTasks.isEmpty() || sConnection == null)
            return;
        try {
            sServiceContext.unbindService(sConnection);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "unbindService", e);
        }
        // Cleared even if unbinding threw, so the next processVideo binds afresh.
        sConnection = null;
        sService = null;
    }

    private static int parseInt(String value) {
        try {
            // Missing or non-numeric metadata counts as 0.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            // Release failures are swallowed so the callers' finally blocks cannot throw.
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
