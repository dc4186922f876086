/*
 * Draws a placeholder avatar tile: a filled rectangle, rounded when a corner radius is set, in a
 * color derived from the contact id, with either the uppercased first character of the name or a
 * centered phone icon on top. The factory methods build the tile from a contact item, an account
 * or a VID, and setLetterTileDrawable installs it in an ImageView. A paint, rect and one-char
 * buffer are static and shared by every instance, and each draw overwrites the color, alpha,
 * filter and text size on them before use. Alpha and color filter set on a tile are kept on its
 * own paint and copied to the shared paint at draw time. The first constructor call builds the two
 * phone bitmaps.
 */
package com.belmedex.client.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belmedex.client.R;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VID;
import com.belmedex.client.theme.Theme;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.cache.ChatResources;

import java.lang.ref.WeakReference;

public class LetterTileDrawable extends Drawable
{
    /**
     * Typeface, center alignment and antialiasing are set once in the first constructor. Color,
     * alpha, color filter and text size are reset on every draw, so no tile's settings carry over
     * to the next.
     */
    private static final Paint sPaint = new Paint();
    private static final Rect sRect = new Rect();
    /**
     * Reused by drawLetterTile for both measuring and drawing, so no array is allocated per frame.
     */
    private static final char[] sFirstChar = new char[1];
    /**
     * Built lazily by the first constructor. The white icon is drawn in the light theme and the
     * 0xFF303030 one in the dark theme.
     */
    private static Bitmap sPhoneBitmapWhite;
    private static Bitmap sPhoneBitmapBlack;
    public enum Type { Letter, Phone };

    private float mCornerRadius = 0F;
    private RectF mRectF = new RectF();

    private final Paint mPaint;
    private int mColor;
    private float mScale = 1F;
    private float mOffset = 0F;
    /**
     * Drawn only when mType is Letter. A null value is replaced by a space at draw time.
     */
    private Character mLetter = ' ';
    /**
     * Text size is mScale * ratio * the shorter bounds side. For example, 1 * 0.45 on a 100x80
     * tile gives 36 px.
     */
    private float mLetterToTileRatio;
    private int mTileFontColor;
    private int mHeight;
    private int mWidth;
    private Type mType;
    /**
     * Weak, so the tile does not keep its bitmap worker task reachable.
     */
    private WeakReference<ImageWorker.BitmapWorkerTask> mTaskRef;

    public LetterTileDrawable(Context context, Resources r)
    {
        // A null white bitmap marks the first construction, when the shared paint and both icons
        // are set up.
        if(sPhoneBitmapWhite == null)
        {
            sPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            sPaint.setTextAlign(Paint.Align.CENTER);
            sPaint.setAntiAlias(true);

            // mutate() gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource. SRC_IN recolors the icon shape to solid
            // white before it is rendered to a 24dp bitmap.
            Drawable drawable = ChatResources.getDrawable(R.drawable.vector_call_outline).mutate();
            drawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            sPhoneBitmapWhite = BitmapUtils.drawableToBitmap(drawable, Android.dpToSz(24), Android.dpToSz(24));
            drawable.clearColorFilter();

            drawable = ChatResources.getDrawable(R.drawable.vector_call_outline).mutate();
            drawable.setColorFilter(0xFF303030, PorterDuff.Mode.SRC_IN);
            sPhoneBitmapBlack = BitmapUtils.drawableToBitmap(drawable, Android.dpToSz(24), Android.dpToSz(24));
            drawable.clearColorFilter();
        }

        mLetterToTileRatio =  0.450F;
        // The letter is painted in the window background color on top of the colored tile.
        mTileFontColor = ContextCompat.getColor(context, R.color.window_background);

        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);

        mColor = Theme.letter_tile_default_color;
    }

    /**
     * Radius in pixels. Any value above 0 switches drawing to a rounded rect and makes getOpacity
     * report TRANSLUCENT.
     */
    public void setCornerRadius(float scalar)
    {
        mCornerRadius = scalar;
    }

    @Override
    public void draw(@NonNull final Canvas canvas)
    {
        final Rect bounds = getBounds();

        // Zero-width or zero-height bounds skip drawing entirely.
        if (!bounds.isEmpty())
            drawLetterTile(canvas);
    }

    private void drawLetterTile(final Canvas canvas)
    {
        // Draw background color
        sPaint.setColor(mColor);
        // Alpha and filter are taken from mPaint because setAlpha and setColorFilter store them
        // there, not on the shared paint.
        sPaint.setAlpha(mPaint.getAlpha());
        sPaint.setColorFilter(mPaint.getColorFilter());
        final Rect bounds = getBounds();

        final int minDimension = Math.min(bounds.width(), bounds.height());

        if(mCornerRadius > 0)
        {
            // drawRoundRect needs a RectF, so the integer bounds are copied into the reused
            // mRectF.
            mRectF.set(bounds);
            canvas.drawRoundRect(mRectF, mCornerRadius, mCornerRadius, sPaint);
        }
        else
        {
            canvas.drawRect(bounds, sPaint);
        }

        if(mType == Type.Letter)
        {
            final char[] firstChar = sFirstChar;
            if(mLetter == null)
                mLetter = ' ';

            // The letter is written into the shared one-char buffer read by getTextBounds and
            // drawText below.
            sFirstChar[0] = mLetter;
            if(firstChar == null)
                return;

            // Scale text by canvas bounds

            sPaint.setTextSize(mScale * mLetterToTileRatio * minDimension);
            // The measured glyph box is used to center the letter vertically. exactCenterY is
            // negative above the baseline, so a glyph spanning -26..0 gives -13 and a baseline of
            // centerY + 13. With mOffset 0.1 on a 100 px tall tile, the letter moves a further 10
            // px down.
            sPaint.getTextBounds(firstChar, 0, firstChar.length, sRect);
            sPaint.setColor(mTileFontColor);
            sPaint.setAlpha(mPaint.getAlpha());

            // Draw the letter in the canvas, vertically shifted up or down by mOffset
            canvas.drawText(firstChar, 0, firstChar.length, bounds.centerX(),
                    bounds.centerY() + mOffset * bounds.height() - sRect.exactCenterY(), sPaint);
        }
        else
        if(mType == Type.Phone)
        {
            Bitmap bm;
            // Android.sIsDarkTheme selects which of the two pre-tinted icons is drawn.
            if(Android.sIsDarkTheme)
                bm = sPhoneBitmapBlack;
            else
                bm = sPhoneBitmapWhite;

            if(bm != null)
            {
                // The icon is drawn at its 24dp size without scaling and centered by integer
                // division. A tile smaller than the icon crops it at its edges.
                canvas.drawBitmap(bm, bounds.left + (bounds.width() - bm.getWidth()) / 2,
                        bounds.top + (bounds.height() - bm.getHeight()) / 2,
                        sPaint);
            }
        }
    }

    public int getColor()
    {
        return mColor;
    }

    /**
     * Maps an id to a stable palette color, so the same id always gets the same color. For
     * example, a hash of -7 with 5 colors gives -7 % 5 = -2, then abs gives index 2. A null or
     * empty id gets the default color.
     */
    private int idToColor(final String id)
    {
        if(TextUtils.isEmpty(id))
            return Theme.letter_tile_default_color;

        final int colorId = Math.abs(id.hashCode() % Theme.letter_tile_colors.size());
        return colorId >= Theme.letter_tile_colors.size() ?
                Theme.letter_tile_default_color : Theme.letter_tile_colors.get(colorId);
    }

    @Override
    public void setAlpha(int alpha)
    {
        // Stored only on mPaint and applied on the next draw.
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        mPaint.setColorFilter(cf);
    }

    /**
     * Vertical offset of the letter, as a fraction of the bounds height.
     */
    public LetterTileDrawable setOffset(final float offset)
    {
        mOffset = offset;
        return this;
    }

    /**
     * Set the character drawn on the tile.
     */
    public LetterTileDrawable setLetter(final Character letter)
    {
        mLetter = letter;
        return this;
    }

    /**
     * Overrides the id-derived color chosen by the factory.
     */
    public LetterTileDrawable setColor(final int color)
    {
        mColor = color;
        return this;
    }

    /**
     * Sets the tile letter and color from a contact.
     *
     * @param displayName Name of the contact
     * @param identifier An identifier for the contact
     * @return This drawable
     */
    private LetterTileDrawable setLetterAndColorFromContactId(final String displayName, final String identifier, Type type)
    {
        // The type decides whether draw paints the letter or the phone icon. The letter stays a
        // space when the name is null or empty.
        mType = type;
        mLetter = ' ';

        if(displayName != null && displayName.length() > 0)
        {
            final char firstChar = displayName.charAt(0);

            // Set the first character as the letter for the tile
            mLetter = Character.toUpperCase(firstChar);
        }

        // Assign a color to the tile
        mColor = idToColor(identifier);

        return this;
    }

    /**
     * Change the ratio used to draw the text lettering relative to the total bounds size.
     *
     * The value should be between 0 and 1 (exclusive). Defaults to .45.
     *
     * @param ratio The ratio to draw text
     */
    public LetterTileDrawable setLetterToTileRatio(final float ratio)
    {
        mLetterToTileRatio = ratio;
        return this;
    }

    public static LetterTileDrawable createLetterTileDrawable(Context context, final String name, final String id,
                                                              int wdh, int hgt, Type type)
    {
        // A null context or id yields null, and setLetterTileDrawable then passes that null to the
        // ImageView.
        if(context == null || id == null)
            return null;
        LetterTileDrawable letterTile = new LetterTileDrawable(context, context.getResources());
        // These sizes are reported as intrinsic size only when the base Drawable reports none.
        letterTile.mWidth = wdh;
        letterTile.mHeight = hgt;
        letterTile.setLetterAndColorFromContactId(name, id, type);
        return letterTile;
    }

    @Override
    public int getIntrinsicWidth()
    {
        // The base Drawable reports -1, so the factory width is returned unless a subclass changes
        // it.
        if(super.getIntrinsicWidth() <= 0)
            return mWidth;
        else
            return super.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight()
    {
        if(super.getIntrinsicHeight() <= 0)
            return mHeight;
        else
            return super.getIntrinsicHeight();
    }

    @Override
    public int getOpacity()
    {
        // Rounded corners leave the corner pixels uncovered, so the tile is reported translucent
        // even at full alpha.
        return (mCornerRadius > 0 || mPaint.getAlpha() < 255) ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }

    public static void setLetterTileDrawable(Context context, ImageView imageView, final String title ,
                                             final VID vid, final VContactList.ContactItem contactItem,
                                             boolean account, final VAccount vAccount, int sz, Type type)
    {
        if(context == null)
            return;

        if(imageView == null)
            return;

        String name;
        String id;

        // Priority order: a contact item when not in account mode, the account in account mode,
        // and otherwise the VID login, which serves as both name and id.
        if(!account && contactItem != null)
        {
            name = contactItem.formatNickName();
            id = contactItem.getLogin();
        }
        else
        if(account && vAccount != null)
        {
            name = vAccount.formatNickName();
            id = vAccount.getLogin();
        }
        else
        {
            name = vid.getLogin();
            id = vid.getLogin();
        }

        LetterTileDrawable letterTileDrawable;
        // The tile is square, with sz used for both intrinsic width and height.
        letterTileDrawable = LetterTileDrawable.createLetterTileDrawable(context, name, id, sz, sz, type);
        imageView.setImageDrawable(letterTileDrawable);
    }

    public void setWorkerTask(ImageWorker.BitmapWorkerTask workerTask)
    {
        // Replaces any earlier reference, so only the most recently set task is reachable through
        // getTaskRef.
        mTaskRef = new WeakReference<>(workerTask);
    }

    public WeakReference<ImageWorker.BitmapWorkerTask> getTaskRef()
    {
        return mTaskRef;
    }
}
