/*
 * Offers video quality choices for a source clip, each labelled with an estimated output size, and
 * reports the tapped quality to a Listener. Callers pass the clip's width, height, duration and
 * audio flag through set() before showing; these values are saved in onSaveInstanceState and read
 * back in onCreateDialog so a recreated dialog builds the same list. MediaProfile decides which of
 * 480p, 720p and 1080p the source supports, while 360p is always offered. A tap is reported after
 * a short delay and the dialog then closes, with mSelected stopping further taps from being
 * reported.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.video.MediaProfile;

import java.util.Locale;

public class MediaProfileDialog extends DialogFragment {
    private final static String LOG_TAG = MediaProfileDialog.class.getSimpleName();
    private Listener mListener;
    private TextView mView360p;
    private View mView480pLine;
    private TextView mView480p;
    private View mView720pLine;
    private TextView mView720p;
    private View mView1080pLine;
    private TextView mView1080p;
    private int mWidth;
    private int mHeight;
    private long mDuration;
    /**
     * True after the first tap in this dialog, after which taps return at once. Reset in every
     * onCreateDialog and not saved.
     */
    private boolean mSelected;

    /**
     * Call before the dialog is created; without it width, height and duration are 0 and
     * mWithAudio is false, so the sizes are estimated for a zero-length clip.
     */
    public void set(int width, int height, long duration, boolean hasAudio) {
        mWidth = width;
        mHeight = height;
        mDuration = duration;
        mWithAudio = hasAudio;
    }

    private boolean mWithAudio;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing keys fall back to 0 for size and duration and to true for audio, which differs
        // from the false a new instance holds before set().
        if (savedInstanceState != null) {
            mWidth = savedInstanceState.getInt("width", 0);
            mHeight = savedInstanceState.getInt("height", 0);
            mDuration = savedInstanceState.getLong("duration", 0);
            mWithAudio = savedInstanceState.getBoolean("with_audio", true);
        }
        MediaProfile.is360pInSource(mWidth, mHeight);
        boolean is480pAvailable = MediaProfile.is480pInSource(mWidth, mHeight);
        boolean is720pAvailable = MediaProfile.is720pInSource(mWidth, mHeight);
        boolean is1080pAvailable = MediaProfile.is1080pInSource(mWidth, mHeight);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        mSelected = false;

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.view_video_menu, null);
        mView360p = v.findViewById(R.id.view_360p);
        mView480pLine = v.findViewById(R.id.view_480p_line);
        mView480p = v.findViewById(R.id.view_480p);
        mView720pLine = v.findViewById(R.id.view_720p_line);
        mView720p = v.findViewById(R.id.view_720p);
        mView1080pLine = v.findViewById(R.id.view_1080p_line);
        mView1080p = v.findViewById(R.id.view_1080p);
        // An unsupported resolution hides both its option and its separator line, so no stray
        // divider is left.
        mView480pLine.setVisibility(is480pAvailable ? View.VISIBLE : View.GONE);
        mView480p.setVisibility(is480pAvailable ? View.VISIBLE : View.GONE);
        mView720pLine.setVisibility(is720pAvailable ? View.VISIBLE : View.GONE);
        mView720p.setVisibility(is720pAvailable ? View.VISIBLE : View.GONE);
        mView1080pLine.setVisibility(is1080pAvailable ? View.VISIBLE : View.GONE);
        mView1080p.setVisibility(is1080pAvailable ? View.VISIBLE : View.GONE);

        // Appends the estimate to the label from the layout: a label 720p becomes 720p ~ followed
        // by Utils.formatSize of MediaProfile.getVideoSize for that type, the clip duration and
        // the audio flag.
        mView360p.setText(String.format(Locale.getDefault(), "%s ~%s", mView360p.getText(), Utils.formatSize(MediaProfile.getVideoSize(MediaProfile.VideoType.V360p, mDuration, mWithAudio))));
        mView480p.setText(String.format(Locale.getDefault(), "%s ~%s", mView480p.getText(), Utils.formatSize(MediaProfile.getVideoSize(MediaProfile.VideoType.V480p, mDuration, mWithAudio))));
        mView720p.setText(String.format(Locale.getDefault(), "%s ~%s", mView720p.getText(), Utils.formatSize(MediaProfile.getVideoSize(MediaProfile.VideoType.V720p, mDuration, mWithAudio))));
        mView1080p.setText(String.format(Locale.getDefault(), "%s ~%s", mView1080p.getText(), Utils.formatSize(MediaProfile.getVideoSize(MediaProfile.VideoType.V1080p, mDuration, mWithAudio))));
        builder.setView(v);

        mView360p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Stops a second tap from reaching the listener during the 300 ms wait.
                if (mSelected) return;
                mSelected = true;
                // The listener is called before dismiss(), so the choice is delivered before the
                // dialog closes.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onMediaProfileSelected(MediaProfile.VideoType.V360p);
                        }
                        dismiss();
                    }
                }, 300);
            }
        });

        mView480p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Same guard and delayed report as the 360p option, with V480p.
                if (mSelected) return;
                mSelected = true;
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null)
                            mListener.onMediaProfileSelected(MediaProfile.VideoType.V480p);
                        dismiss();
                    }
                }, 300);
            }
        });

        mView720p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Same guard and delayed report as the 360p option, with V720p.
                if (mSelected) return;
                mSelected = true;
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null)
                            mListener.onMediaProfileSelected(MediaProfile.VideoType.V720p);
                        dismiss();
                    }
                }, 300);
            }
        });

        mView1080p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Same guard and delayed report as the 360p option, with V1080p.
                if (mSelected) return;
                mSelected = true;
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null)
                            mListener.onMediaProfileSelected(MediaProfile.VideoType.V1080p);
                        dismiss();
                    }
                }, 300);

            }
        });

        return builder.create();
    }



    public void setListener(Listener listener) {
        mListener = listener;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreateDialog; changing one side alone loses the value on
        // recreation.
        outState.putInt("width", mWidth);
        outState.putInt("height", mHeight);
        outState.putLong("duration", mDuration);
        outState.putBoolean("with_audio", mWithAudio);
    }

    public interface Listener {
        void onMediaProfileSelected(MediaProfile.VideoType type);
    }
}
