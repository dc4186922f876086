package com.belmedex.client.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.ColoredURLSpan;

import java.lang.ref.WeakReference;

public class TextLayoutView extends View {
	private Layout mLayout;
	private boolean mIgnoreTouchEvents = false;
	private OnTextLayoutViewListener mListener;
	public float mTextSize;
	private Layout.Alignment mAlignment = Layout.Alignment.ALIGN_NORMAL;
    public TextPaint mTextPaint;


    /**
     * Held weakly: if nothing else keeps the listener reachable it can be collected, and
     * invalidate notifications then stop without error.
     */
    private WeakReference<OnTextLayoutInvalidateListener> mInvalidateListener;
    public interface OnTextLayoutInvalidateListener {
        public void onInvalidate();
    }

    public void setInvalidateListener(OnTextLayoutInvalidateListener listener) {
        mInvalidateListener = new WeakReference<>(listener);
    }

    /**
     * Returns the width of the last line truncated to int, or 0 when there is no layout or the
     * call throws.
     */
    public int getLastLineWidth() {
        int result = 0;
        try {
            if (mLayout != null) {
                float lw = mLayout.getLineWidth(mLayout.getLineCount() - 1);
                result = (int) lw;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public int getLineCount() {
        int result = 0;
        try {
            if (mLayout != null) {
                result = mLayout.getLineCount();
            }
        } catch (Exception e) {
        }
        return result;
    }

	public interface OnTextLayoutViewListener {
		void handleLink(String url);
		void handleSelfProtocolLink(String url);
	}
	
	public void setListener(OnTextLayoutViewListener listener) {
		mListener = listener;
	}
	
	public TextLayoutView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.linkColor = Android.getLinkColor();
		mTextSize = Android.getTextSize(getResources(), 16);
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setColor(Android.getTextColor());
	}
	
	public void setIgnoreTouchEvents(boolean ignore) {
		mIgnoreTouchEvents = ignore;
	}
	
	public void setNormal() {
		mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
	}
	
	public void setItalic() {
		mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
	}
	
	public void setAlignCenter() {
	}
	
	/**
	 * The alignment is stored in the field, so it also applies to later setText calls that don't
	 * pass one.
	 */
	public void setText(CharSequence text, Layout.Alignment alignment) {
		mAlignment = alignment;
		mLayout = makeLayout(text);
		requestLayout();
	}
	
	public void setText(CharSequence text) {
    	mLayout = makeLayout(text);
		requestLayout();
    }
    
	/**
	 * Passing false leaves whatever alignment an earlier call set; it does not reset it to
	 * ALIGN_NORMAL.
	 */
	public void setText(CharSequence text, int outerWidth, boolean alignCenter) {
		outerWidth = correctOuterWidth(outerWidth);
		if (alignCenter) {
			mAlignment = Layout.Alignment.ALIGN_CENTER;
		}
    	mLayout = makeLayout(text, outerWidth < 0 ? 0 : outerWidth);
		requestLayout();
    }
	
    public void setText(CharSequence text, int outerWidth) {
    	outerWidth = correctOuterWidth(outerWidth);
    	mLayout = makeLayout(text, outerWidth < 0 ? 0 : outerWidth);
		requestLayout();
    }
	
    /**
     * Right alignment persists for later setText calls as well.
     */
    public void setTextR(CharSequence text, int outerWidth) {
    	outerWidth = correctOuterWidth(outerWidth);
    	mAlignment = Layout.Alignment.ALIGN_RIGHT;
    	mLayout = makeLayout(text, outerWidth < 0 ? 0 : outerWidth);
		requestLayout();
    }
    
    public void setText(CharSequence text, int outerWidth, TextUtils.TruncateAt at) {
    	outerWidth = correctOuterWidth(outerWidth);
    	mLayout = makeLayout(text, outerWidth < 0 ? 0 : outerWidth, at);
		requestLayout();
    }
    
    public Layout getLayout() {
    	return mLayout;
    }
    
    /**
     * Subtracts padding and margins from the width the caller offers, e.g. 300 with padding 8 + 8
     * and margins 80 + 4 leaves 200; a negative result is clamped to 0 by the callers.
     */
    private int correctOuterWidth(int outerWidth) {
    	outerWidth = outerWidth - getPaddingLeft() - getPaddingRight();
    	if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
    		ViewGroup.MarginLayoutParams lm = (ViewGroup.MarginLayoutParams) getLayoutParams();
    		outerWidth -= lm.leftMargin + lm.rightMargin;
    	}
    	return outerWidth;
    }
    
    /**
     * Line breaks and widths are fixed when a layout is built, so set size and typeface before
     * setText; setting them afterwards leaves the current layout's metrics unchanged.
     */
    public void setTextSize(int sizeSp) {
        mTextSize = Android.getTextSize(getResources(), sizeSp);
        mTextPaint.setTextSize(mTextSize);
    }
    
    public void setTypeface(Typeface typeface) {
        mTextPaint.setTypeface(typeface);
    }
    
    public void setTextColor(int color) {
    	mTextPaint.setColor(color);
    }
    
    /**
     * Both specs are ignored: the size comes only from the layout plus padding, and with no layout
     * the view measures 0 by 0.
     */
    @Override
    public void onMeasure(int wSpec, int hSpec) {
    	int width = 0, height = 0;
        if (mLayout != null) {
        	width = mLayout.getWidth() + getPaddingLeft() + getPaddingRight();
        	height = mLayout.getHeight()  + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(width, height);
	}
    
	/**
	 * The width is the ceiling of the desired width, so only explicit line breaks make more than
	 * one line; null text becomes an empty layout.
	 */
	private Layout makeLayout(CharSequence text) {
        if (text == null) {
            text = "";
        }
        float w = Layout.getDesiredWidth(text, mTextPaint);
        int width = (int) Math.ceil(w);
        return new StaticLayout(text, mTextPaint, width, mAlignment, 1.0f, 0f, false);
	}
	
	private Layout makeLayout(CharSequence text, int outerWidth) {
        if (text == null) {
            text = "";
        }
        
        float w = Layout.getDesiredWidth(text, mTextPaint);

        // Desired width 120.3 and outer width 200 give a width of 121; with centre alignment the
        // width becomes 200, and desired 350 gives 200 with the text wrapping onto several lines.
        w = Math.min(outerWidth, (int) Math.ceil(w));
        // centered text takes the whole available width
        if (mAlignment == Layout.Alignment.ALIGN_CENTER && w < outerWidth) {
        	w = outerWidth;
        }
        
        return new StaticLayout(text, 0, text.length(), mTextPaint, (int)w, mAlignment, 1.0f, 0f, false);
	}

    /**
     * Truncates instead of rounding up, so the result can be one pixel less than the width of a
     * layout built from the same text.
     */
    public int getDesiredTextWidth(CharSequence text) {
        if (text == null) {
            text = "";
        }
        return (int) Layout.getDesiredWidth(text, mTextPaint);
    }

    public String getEllipsizedText(CharSequence text, int outerWidth, TextUtils.TruncateAt at) {
        if (text == null) {
            text = "";
        }

        if (outerWidth <= 0) outerWidth = 0;

        return TextUtils.ellipsize(text, mTextPaint, outerWidth, at).toString();
    }

	/**
	 * Ellipsizes only when the desired width exceeds outerWidth, e.g. 250 against 200, and then
	 * sizes the layout to the shortened text's own width.
	 */
	private Layout makeLayout(CharSequence text, int outerWidth, TextUtils.TruncateAt at) {
		
        if (text == null) {
            text = "";
        }
        CharSequence layoutText = text;

        if (outerWidth <= 0) outerWidth = 0;
        
        if (((int)Layout.getDesiredWidth(text, mTextPaint)) > outerWidth) {
            layoutText = TextUtils.ellipsize(text, mTextPaint, outerWidth, at);
        }
        
        return new StaticLayout(layoutText, mTextPaint, (int) Math.ceil(Layout.getDesiredWidth(layoutText, mTextPaint)), mAlignment, 1.0f, 0f, false);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only down, up and cancel are handled, and only when touches aren't being ignored and a
		// layout exists; any other action goes straight to View.
		if (mLayout != null && !mIgnoreTouchEvents
				&& (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_CANCEL)) {
			if (mLayout.getText() instanceof SpannableStringBuilder) {
                try {
                    float cx = ViewCompat.getX(this);
                    float cy = ViewCompat.getY(this);
                    // Converts the event to layout coordinates by removing the padding and the
                    // view's x and y position, then finds the character offset under the touch.
                    int x = (int) (event.getX() - getPaddingLeft() - cx);
                    int y = (int) (event.getY() - getPaddingTop() - cy);
                    int line = mLayout.getLineForVertical(y);
                    int offset = mLayout.getOffsetForHorizontal(line, x);

                    SpannableStringBuilder text = (SpannableStringBuilder) mLayout.getText();

                    ColoredURLSpan[] spans = text.getSpans(0, text.length(), ColoredURLSpan.class);
                    for (ColoredURLSpan span : spans) {
                        // Cancel clears the pressed state on every link and then continues to
                        // View's handling.
                        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            span.setPressed(false);
                            continue;
                        }
                        // Both span ends are inclusive, so a touch at the offset just past a
                        // link's last character still hits it; down marks the link pressed, up
                        // clears it and reports the URL, and both consume the event.
                        if (offset >= text.getSpanStart(span) && offset <= text.getSpanEnd(span)) {
                            span.setPressed(event.getAction() == MotionEvent.ACTION_DOWN);
                            if (span.getURL().startsWith("belmedex://")) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    if (mListener != null) {
                                        mListener.handleSelfProtocolLink(span.getURL());
                                    }
                                }
                            } else {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    if (mListener != null) {
                                        mListener.handleLink(span.getURL());
                                    }
                                }
                            }
                            return true;
                        }
                    }
                } catch (Exception e) {
                }
			}
			// Consuming down even away from links keeps the gesture's later up and cancel events
			// coming to this view.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	    // save and restore keep the padding translation from leaking into drawing done after this
	    // view.
	    canvas.save();
	    if (mLayout != null) {
		    canvas.translate(getPaddingLeft(), getPaddingTop());
		    mLayout.draw(canvas);
	    }
	    canvas.restore();
	}

	public void setBold() {
		if (mTextPaint != null) {
			mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		}
	}


	public void setStrikeThru(boolean strikeThru) {
		if (mTextPaint != null) {
			mTextPaint.setStrikeThruText(strikeThru);
		}
	}

    @Override
    public void invalidate() {
        super.invalidate();
        if (mInvalidateListener != null && mInvalidateListener.get() != null) {
            mInvalidateListener.get().onInvalidate();
        }
    }
}
