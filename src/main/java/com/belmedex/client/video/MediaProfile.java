/*
 * Builds a video encoding profile: output width, height, video and audio bitrates, and a 48000
 * audio sample rate, chosen from one of four VideoType tiers. A profile is made either from a
 * source size, whose shorter edge picks the tier, or directly from a tier and an orientation. Both
 * paths end in initFromVideoType, which fills the fields from the tier. Static helpers estimate
 * the output size for a duration and test whether a source is large enough for each tier.
 */
package com.belmedex.client.video;

public class MediaProfile {


    public enum VideoType {
        InvalidFormat,
        V360p,
        V480p,
        V720p,
        V1080p
    }

    private static final String LOG_TAG = MediaProfile.class.getSimpleName();

    /**
     * Video bitrates per tier; the 360p value works out to 921600. Every tier uses the same 96000
     * audio bitrate.
     */
    public final static int VIDEO_BITRATE_360p = 960000-38400;
    public final static int AUDIO_BITRATE_360p = 96000;
    public final static int VIDEO_BITRATE_480p = 1126400;
    public final static int AUDIO_BITRATE_480p = 96000;
    public final static int VIDEO_BITRATE_720p = 2560000;
    public final static int AUDIO_BITRATE_720p = 96000;
    public final static int VIDEO_BITRATE_1080p = 4096000;
    public final static int AUDIO_BITRATE_1080p = 96000;
    private int              mVideoWidth;
    private int              mVideoHeight;
    private boolean          mIsPortraite = true;
    private int              mVideoBitrate;
    private int              mAudioBitrate;
    private int              mAudioSampleRate;

    private VideoType mVideoType;

    public MediaProfile(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        // Square sources count as landscape, because the test is strictly greater.
        mIsPortraite = (mVideoHeight > mVideoWidth);
        initFromVideoSize();
    }

    public MediaProfile(VideoType videoType, boolean isPortraite) {
        mIsPortraite = isPortraite;
        mVideoType = videoType;
        initFromVideoType();
    }

    private void initFromVideoSize()
    {
        // Each tier accepts a band around its nominal short edge. For example, 1280x720 gives 720,
        // which is inside 688..752, so the tier is V720p and the output is landscape 1280x720. A
        // size outside every band, such as 800x600 with short edge 600, falls back to V360p, and
        // the output becomes 640x368.
        int shortEdge = (mVideoWidth > mVideoHeight) ? mVideoHeight : mVideoWidth;
        if (shortEdge >= 328 && shortEdge <= 392) {
            mVideoType = VideoType.V360p;
        } else if (shortEdge >= 448 && shortEdge <= 512) {
            mVideoType = VideoType.V480p;
        } else if (shortEdge >= 688 && shortEdge <= 752) {
            mVideoType = VideoType.V720p;
        } else if (shortEdge >= 1048 && shortEdge <= 1112) {
            mVideoType = VideoType.V1080p;
        } else {
            mVideoType = VideoType.V360p;
        }
        initFromVideoType();
    }

    /**
     * Width and height are swapped by orientation, so portrait V480p is 478x848. InvalidFormat
     * comes in only through the second constructor and leaves every numeric field at zero.
     */
    private void initFromVideoType()
    {
        switch (mVideoType) {
            case V360p: {
                mVideoWidth = mIsPortraite ? 368 : 640;
                mVideoHeight = mIsPortraite ? 640 : 368;
                mVideoBitrate = VIDEO_BITRATE_360p;
                mAudioBitrate = AUDIO_BITRATE_360p;
                mAudioSampleRate = 48000;
                } break;
            case V480p: {
                mVideoWidth = mIsPortraite ? 478 : 848;
                mVideoHeight = mIsPortraite ? 848 : 478;
                mVideoBitrate = VIDEO_BITRATE_480p;
                mAudioBitrate = AUDIO_BITRATE_480p;
                mAudioSampleRate = 48000;
                } break;
            case V720p: {
                mVideoWidth = mIsPortraite ? 720 : 1280;
                mVideoHeight = mIsPortraite ? 1280 : 720;
                mVideoBitrate = VIDEO_BITRATE_720p;
                mAudioBitrate = AUDIO_BITRATE_720p;
                mAudioSampleRate = 48000;
            } break;
            case V1080p: {
                mVideoWidth = mIsPortraite ? 1080 : 1920;
                mVideoHeight = mIsPortraite ? 1920 : 1080;
                mVideoBitrate = VIDEO_BITRATE_1080p;
                mAudioBitrate = AUDIO_BITRATE_1080p;
                mAudioSampleRate = 48000;
            } break;
            case InvalidFormat:

            default:
                break;
        }
    }


    public  boolean     isPortraite() {
        return mIsPortraite;
    }

    public VideoType getVideoType() {
        return mVideoType;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    public int getAudioSampleRate() { return mAudioSampleRate; }

    /**
     * Adds the tier's video bitrate and, when withAudio is set, its audio bitrate. InvalidFormat
     * keeps 0 and so yields a size of 0.
     */
    static public long getVideoSize(VideoType videoType, long duration, boolean withAudio)
    {
        long bitRate = 0;
        switch (videoType) {
            case V360p: {
                bitRate = VIDEO_BITRATE_360p + (!withAudio ? 0 : AUDIO_BITRATE_360p);
            } break;
            case V480p: {
                bitRate = VIDEO_BITRATE_480p + (!withAudio ? 0 : AUDIO_BITRATE_480p);
            } break;
            case V720p: {
                bitRate = VIDEO_BITRATE_720p + (!withAudio ? 0 : AUDIO_BITRATE_720p);
            } break;
            case V1080p: {
                bitRate = VIDEO_BITRATE_1080p + (!withAudio ? 0 : AUDIO_BITRATE_1080p);
            }
        }
        // Long arithmetic keeps the product from overflowing. For example, V360p with audio is
        // 1017600, and a duration of 10000 gives 1017600*10000/8/1000 = 1272000.
        return ((bitRate * duration) / 8 / 1000);
    }

    /**
     * Height and width are compared as given, with margins below the nominal edges. A source of
     * 1920x1080 passes, but 1080x1920 fails because its width of 1080 is below 1888.
     */
    public static boolean is1080pInSource(int width, int height)
    {
        return height >= 1048 && width >= 1888;
    }

    public static boolean is360pInSource(int width, int height)
    {
        // For example, 640x368 passes this test (368>=328 and 640>=608) but fails is480pInSource,
        // because 368 is below 446.
        return height >= 328 && width >= 608;
    }

    public static boolean is480pInSource(int width, int height)
    {
        return height >= 446 && width >= 816;
    }

    public static boolean is720pInSource(int width, int height)
    {
        return height >= 688 && width >= 1248;
    }

}
