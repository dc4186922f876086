/*
 * Caches editor and attachment drawables, and builds ShapeDrawable backgrounds in code. init loads
 * each id in sIds through ContextCompat into a SparseArray that getDrawable reads. The forward
 * background is a translucent circle, rebuilt lazily whenever Android.sIsDarkTheme differs from
 * the theme it was last built for. The image size and time backgrounds are built once in the
 * static block with a 2 dp radius and then shared by every caller.
 */
package com.belmedex.client.utils.cache;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.belmedex.client.R;

import java.util.ArrayList;

public class Drawables {

    /**
     * Unlike ChatResources there is no duplicate check, but a repeated id would only overwrite the
     * same SparseArray key in init.
     */
    private static ArrayList<Integer> sIds = new ArrayList<>();

    static {
        sIds.add(R.drawable.vector_ic_close);

        sIds.add(R.drawable.vector_ic_format_bold_black_24dp);
        sIds.add(R.drawable.vector_ic_format_italic_black_24dp);
        sIds.add(R.drawable.vector_ic_format_underlined_black_24dp);
        sIds.add(R.drawable.vector_ic_strikethrough_s_black_24dp);
        sIds.add(R.drawable.vector_ic_format_color_text_black_24dp);

        sIds.add(R.drawable.vector_folder_outline);
        sIds.add(R.drawable.vector_file_outline_copy);
        sIds.add(R.drawable.vector_photo_camera_outline);
        sIds.add(R.drawable.vector_image_outline);
        sIds.add(R.drawable.vector_video_call_outline);
        sIds.add(R.drawable.vector_location_outline);

        sIds.add(R.drawable.plus_outline);

        sIds.add(R.drawable.vector_ic_more_vert);
        sIds.add(R.drawable.vector_ic_more_horiz);
        sIds.add(R.drawable.editor_button_style);

        sIds.add(R.drawable.smile_outline);
        sIds.add(R.drawable.vector_send_outline);
        sIds.add(R.drawable.vector_microphone_outline);

        // These fields are declared below without initializers, so the values assigned here are
        // kept. Giving those declarations an explicit initializer would reset them after this
        // block runs. Their radii come from Android.dpToSz at the moment this class is first
        // loaded.
        sSizeBackground = getChatImageSizeBackground(2);
        sTimeBackground = getChatImageTimeBackground(2);
    }

    /**
     * Stays null until init, so getDrawable returns null before then.
     */
    private static SparseArray sCache;
    /**
     * The theme the forward background was last built for. It starts false, but sForwardDrawable
     * is null at first, so the first call still builds.
     */
    private static boolean sIsDarkForward;
    private static Drawable sForwardDrawable;

    private static Drawable sSizeBackground; // chat_image_size_background
    private static Drawable sTimeBackground; // chat_image_time_background

    private Drawables() {
    }

    /**
     * Each call builds a fresh array and replaces the previous cache. A null context keeps the old
     * one.
     */
    public static void init(Context context) {
        if (context == null) return;
        sCache = new SparseArray();
        for (int resource : sIds) {
            sCache.put(resource, ContextCompat.getDrawable(context, resource));
        }
    }

    public static Drawable getDrawable(int resource) {
        return sCache != null ? (Drawable) sCache.get(resource, null) : null;
    }

    public static Drawable getForwardBackground() {
        // Example: the circle is built under a light theme, then Android.sIsDarkTheme becomes
        // true, and the next call builds a new circle painted 0x33FFFFFF (white at alpha 0x33,
        // about 20 %).
        if (sIsDarkForward != Android.sIsDarkTheme || sForwardDrawable == null) {
            sIsDarkForward = Android.sIsDarkTheme;
            sForwardDrawable = forwardBackground();
        }
        return sForwardDrawable;
    }


    private static Drawable forwardBackground() {
        OvalShape circle = new OvalShape();
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(circle);
        shapeDrawable.getPaint().setColor(Android.sIsDarkTheme ? 0x33FFFFFF : 0x33000000);
        return shapeDrawable;
    }

    /**
     * Returns the same instance on every call, built in the static block with a 2 dp radius.
     */
    public static Drawable getChatImageSizeBackground() {
        return sSizeBackground;
    }

    public static Drawable getChatImageTimeBackground() {
        return sTimeBackground;
    }

    /**
     * RoundRectShape reads the eight floats as x/y radius pairs for the top-left, top-right,
     * bottom-right and bottom-left corners. So only the top-right and bottom-left corners are
     * rounded here. 0x88000000 is black at alpha 0x88, about 53 %.
     */
    private static Drawable getChatImageSizeBackground(int radiusArrayNumber) {
        float[] radius = new float[]{0, 0,
                Android.dpToSz(radiusArrayNumber), Android.dpToSz(radiusArrayNumber),
                0, 0,
                Android.dpToSz(radiusArrayNumber), Android.dpToSz(radiusArrayNumber)};

        RoundRectShape shape = new RoundRectShape(radius, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(shape);
        shapeDrawable.getPaint().setColor(0x88000000);
        return shapeDrawable;
    }

    /**
     * This public overload builds a new drawable on each call with all four corners rounded. The
     * no-argument getter instead returns the single instance built with 2.
     */
    public static Drawable getChatImageTimeBackground(int radiusArrayNumber) {
        float[] radius = new float[]{
                Android.dpToSz(radiusArrayNumber), Android.dpToSz(radiusArrayNumber),
                Android.dpToSz(radiusArrayNumber), Android.dpToSz(radiusArrayNumber),
                Android.dpToSz(radiusArrayNumber), Android.dpToSz(radiusArrayNumber),
                Android.dpToSz(radiusArrayNumber), Android.dpToSz(radiusArrayNumber)};

        // Null inset and inner radii give a solid rounded rectangle with no hole.
        RoundRectShape shape = new RoundRectShape(radius, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(shape);
        shapeDrawable.getPaint().setColor(0x88000000);
        return shapeDrawable;
    }

    /**
     * Leaves the paint color at its default, so callers set the color. Each call returns a new
     * instance.
     */
    public static ShapeDrawable getRoundedCornersRect4() {
        float[] radius = new float[]{Android.dpToSz(4), Android.dpToSz(4), Android.dpToSz(4), Android.dpToSz(4), Android.dpToSz(4), Android.dpToSz(4), Android.dpToSz(4), Android.dpToSz(4)};
        RoundRectShape shape = new RoundRectShape(radius, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(shape);

        return shapeDrawable;
    }

    /**
     * Same as getRoundedCornersRect4 but with the radius in dps: all four corners equal, a new
     * instance each time.
     */
    public static ShapeDrawable getRoundedCornersRectN(int dps) {
        float[] radius = new float[]{Android.dpToSz(dps), Android.dpToSz(dps)
                , Android.dpToSz(dps), Android.dpToSz(dps), Android.dpToSz(dps)
                , Android.dpToSz(dps), Android.dpToSz(dps), Android.dpToSz(dps)};

        RoundRectShape shape = new RoundRectShape(radius, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(shape);

        return shapeDrawable;
    }

    /**
     * An arc from 0 degrees sweeping 360 fills an ellipse inscribed in the bounds, which is a
     * circle only when the bounds are square.
     */
    public static ShapeDrawable getCircle() {
        ArcShape shape = new ArcShape(0, 360);
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(shape);

        return shapeDrawable;
    }
}
