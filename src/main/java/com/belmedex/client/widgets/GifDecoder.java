package com.belmedex.client.widgets;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes every frame of a GIF (87a or 89a) read from a stream into full-size ARGB bitmaps, each
 * with its display time. Frame disposal methods and transparency are applied, so frame i is the
 * picture as it looks at that point of the animation.
 */
public class GifDecoder {

    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    /** LZW codes are at most 12 bits wide. */
    private static final int MAX_STACK_SIZE = 4096;

    /** Time given to frames whose delay is missing or too short to be meant literally. */
    private static final int DEFAULT_DELAY = 100;

    private static class GifFrame {
        final Bitmap image;
        final int delay;

        GifFrame(Bitmap image, int delay) {
            this.image = image;
            this.delay = delay;
        }
    }

    private final ArrayList<GifFrame> mFrames = new ArrayList<GifFrame>();

    private byte[] mData;
    private int mPos;
    private int mStatus;

    private int mWidth;
    private int mHeight;
    private int[] mGlobalColorTable;
    private int mBackgroundIndex;

    // graphic control extension of the next image
    private int mDisposal;
    private boolean mTransparency;
    private int mTransIndex;
    private int mDelay;

    // state of the picture between frames
    private int[] mCanvas;
    private int[] mSavedCanvas;
    private int mLastDisposal;
    private int mLastX, mLastY, mLastW, mLastH;

    public GifDecoder() {
    }

    /**
     * Reads and decodes the whole stream, then closes it. Returns STATUS_OK, or STATUS_FORMAT_ERROR
     * when the data is not a GIF or is cut short (frames decoded before the error are kept), or
     * STATUS_OPEN_ERROR when the stream is null or can't be read.
     */
    public int read(InputStream is) {
        mFrames.clear();
        if (is == null) {
            mStatus = STATUS_OPEN_ERROR;
            return mStatus;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int count;
            while ((count = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            mData = buffer.toByteArray();
        } catch (IOException e) {
            mStatus = STATUS_OPEN_ERROR;
            return mStatus;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // ignore
            }
        }
        mPos = 0;
        mStatus = STATUS_OK;
        try {
            readHeader();
            if (mStatus == STATUS_OK) {
                readContents();
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // truncated data
            mStatus = STATUS_FORMAT_ERROR;
        } catch (NegativeArraySizeException e) {
            // image size too large for an array
            mStatus = STATUS_FORMAT_ERROR;
        } catch (OutOfMemoryError e) {
            // image size too large for memory
            mStatus = STATUS_FORMAT_ERROR;
        }
        mData = null;
        mCanvas = null;
        mSavedCanvas = null;
        return mStatus;
    }

    public int getFrameCount() {
        return mFrames.size();
    }

    /**
     * The picture shown at frame n, or null when there is no such frame.
     */
    public Bitmap getFrame(int n) {
        if (n < 0 || n >= mFrames.size()) {
            return null;
        }
        return mFrames.get(n).image;
    }

    /**
     * Display time of frame n in milliseconds, or -1 when there is no such frame.
     */
    public int getDelay(int n) {
        if (n < 0 || n >= mFrames.size()) {
            return -1;
        }
        return mFrames.get(n).delay;
    }

    private int readByte() {
        return mData[mPos++] & 0xff;
    }

    private int readShort() {
        // little-endian
        return readByte() | (readByte() << 8);
    }

    private void readHeader() {
        if (mData.length < 13 || mData[0] != 'G' || mData[1] != 'I' || mData[2] != 'F') {
            mStatus = STATUS_FORMAT_ERROR;
            return;
        }
        mPos = 6;
        mWidth = readShort();
        mHeight = readShort();
        int packed = readByte();
        boolean globalTable = (packed & 0x80) != 0;
        int globalTableSize = 2 << (packed & 0x07);
        mBackgroundIndex = readByte();
        readByte(); // pixel aspect ratio
        if (globalTable) {
            mGlobalColorTable = readColorTable(globalTableSize);
        }
        if (mWidth <= 0 || mHeight <= 0) {
            mStatus = STATUS_FORMAT_ERROR;
            return;
        }
        mCanvas = new int[mWidth * mHeight];
    }

    private int[] readColorTable(int size) {
        int[] table = new int[256];
        for (int i = 0; i < size; i++) {
            int r = readByte();
            int g = readByte();
            int b = readByte();
            table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private void readContents() {
        while (mStatus == STATUS_OK && mPos < mData.length) {
            int code = readByte();
            switch (code) {
                case 0x2C: // image descriptor
                    readImage();
                    break;
                case 0x21: // extension
                    int label = readByte();
                    if (label == 0xF9) {
                        readGraphicControlExt();
                    } else {
                        skipBlocks();
                    }
                    break;
                case 0x3B: // trailer
                    return;
                case 0x00: // stray padding
                    break;
                default:
                    mStatus = STATUS_FORMAT_ERROR;
                    return;
            }
        }
    }

    private void readGraphicControlExt() {
        readByte(); // block size, always 4
        int packed = readByte();
        mDisposal = (packed & 0x1c) >> 2;
        mTransparency = (packed & 1) != 0;
        mDelay = readShort() * 10; // hundredths of a second
        mTransIndex = readByte();
        readByte(); // block terminator
    }

    private void skipBlocks() {
        int size;
        while ((size = readByte()) > 0) {
            mPos += size;
        }
    }

    private void readImage() {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = readByte();
        boolean localTable = (packed & 0x80) != 0;
        boolean interlace = (packed & 0x40) != 0;
        int localTableSize = 2 << (packed & 0x07);

        int[] colorTable = localTable ? readColorTable(localTableSize) : mGlobalColorTable;
        if (colorTable == null) {
            mStatus = STATUS_FORMAT_ERROR;
            return;
        }

        byte[] pixels = decodeImageData(iw * ih);

        // Undo the previous frame as its disposal method asks.
        if (mLastDisposal == 2) {
            clearRect(mLastX, mLastY, mLastW, mLastH);
        } else if (mLastDisposal == 3 && mSavedCanvas != null) {
            System.arraycopy(mSavedCanvas, 0, mCanvas, 0, mCanvas.length);
        }
        if (mDisposal == 3) {
            if (mSavedCanvas == null) {
                mSavedCanvas = new int[mCanvas.length];
            }
            System.arraycopy(mCanvas, 0, mSavedCanvas, 0, mCanvas.length);
        }

        // Interlaced images store rows in four passes: every 8th row from 0, every 8th from 4,
        // every 4th from 2, every 2nd from 1.
        int pass = 1;
        int inc = 8;
        int line = 0;
        for (int i = 0; i < ih; i++) {
            int row = i;
            if (interlace) {
                if (line >= ih) {
                    pass++;
                    switch (pass) {
                        case 2:
                            line = 4;
                            break;
                        case 3:
                            line = 2;
                            inc = 4;
                            break;
                        case 4:
                            line = 1;
                            inc = 2;
                            break;
                    }
                }
                row = line;
                line += inc;
            }
            int y = iy + row;
            if (y < 0 || y >= mHeight) {
                continue;
            }
            int src = i * iw;
            int dst = y * mWidth;
            for (int x = 0; x < iw; x++) {
                int cx = ix + x;
                if (cx >= mWidth) {
                    break;
                }
                int index = pixels[src + x] & 0xff;
                if (mTransparency && index == mTransIndex) {
                    continue;
                }
                mCanvas[dst + cx] = colorTable[index];
            }
        }

        Bitmap image = Bitmap.createBitmap(mCanvas, mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mFrames.add(new GifFrame(image, mDelay < 20 ? DEFAULT_DELAY : mDelay));

        mLastDisposal = mDisposal;
        mLastX = ix;
        mLastY = iy;
        mLastW = iw;
        mLastH = ih;

        // The control extension applies to one image only.
        mDisposal = 0;
        mTransparency = false;
        mDelay = 0;
    }

    /**
     * Disposal method 2: the area of the frame goes back to the background, which is shown as
     * transparent.
     */
    private void clearRect(int x, int y, int w, int h) {
        for (int row = Math.max(0, y); row < Math.min(mHeight, y + h); row++) {
            int start = row * mWidth;
            for (int col = Math.max(0, x); col < Math.min(mWidth, x + w); col++) {
                mCanvas[start + col] = 0;
            }
        }
    }

    /**
     * Decodes the LZW-compressed colour indices of one image; missing pixels at the end of a
     * short stream stay 0.
     */
    private byte[] decodeImageData(int npix) {
        byte[] pixels = new byte[npix];
        short[] prefix = new short[MAX_STACK_SIZE];
        byte[] suffix = new byte[MAX_STACK_SIZE];
        byte[] pixelStack = new byte[MAX_STACK_SIZE + 1];

        int dataSize = readByte();
        int clear = 1 << dataSize;
        int endOfInformation = clear + 1;
        int available = clear + 2;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        for (int code = 0; code < clear; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }

        int oldCode = -1;
        int first = 0;
        int datum = 0;
        int bits = 0;
        int blockLeft = 0;
        int pi = 0;
        boolean dataEnded = false;

        while (pi < npix) {
            // Gather enough bits for the next code from the data sub-blocks.
            while (bits < codeSize) {
                if (blockLeft == 0) {
                    blockLeft = readByte();
                    if (blockLeft == 0) {
                        dataEnded = true;
                        break;
                    }
                }
                datum |= readByte() << bits;
                bits += 8;
                blockLeft--;
            }
            if (dataEnded) {
                break;
            }
            int code = datum & codeMask;
            datum >>= codeSize;
            bits -= codeSize;

            if (code == clear) {
                codeSize = dataSize + 1;
                codeMask = (1 << codeSize) - 1;
                available = clear + 2;
                oldCode = -1;
                continue;
            }
            if (code == endOfInformation || code > available) {
                break;
            }
            if (oldCode == -1) {
                pixels[pi++] = suffix[code];
                oldCode = code;
                first = code;
                continue;
            }

            int inCode = code;
            int top = 0;
            if (code == available) {
                pixelStack[top++] = (byte) first;
                code = oldCode;
            }
            while (code > endOfInformation && top < MAX_STACK_SIZE) {
                pixelStack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            pixelStack[top++] = (byte) first;

            if (available < MAX_STACK_SIZE) {
                prefix[available] = (short) oldCode;
                suffix[available] = (byte) first;
                available++;
                if ((available & codeMask) == 0 && available < MAX_STACK_SIZE) {
                    codeSize++;
                    codeMask += available;
                }
            }
            oldCode = inCode;

            while (top > 0 && pi < npix) {
                pixels[pi++] = pixelStack[--top];
            }
        }

        // Skip what is left of the image data up to its terminator.
        if (!dataEnded) {
            mPos += blockLeft;
            skipBlocks();
        }
        return pixels;
    }
}
