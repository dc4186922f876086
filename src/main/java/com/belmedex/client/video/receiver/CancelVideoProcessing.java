/*
 * Handles the cancel button's broadcast from a processing notification and passes the carried task
 * id to VideoProcessor.cancelVideoProcessing.
 */
package com.belmedex.client.video.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belmedex.client.video.VideoProcessor;

public class CancelVideoProcessing extends BroadcastReceiver {

    public static String TASK_ID = "task_id";
    public static final String CANCEL_VIDEO_PROCESSING_ACTION = "cancel_video_processing";

    public CancelVideoProcessing(){
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions are ignored; a missing extra passes a null id.
        if(CANCEL_VIDEO_PROCESSING_ACTION.equals(action)) {
            VideoProcessor.cancelVideoProcessing(intent.getStringExtra(TASK_ID));
        }
    }
}
