/*
 * Draws a compact status strip for one chat history record: a time string plus optional edited,
 * burning, sending and read-state icons, and in group chats a peer read count. bind copies record
 * fields into the view's flags and text bounds, then requests layout. onMeasure sums the widths of
 * the visible parts, onLayout places each icon rect on a shared row, and onDraw paints whatever
 * the flags enable into those rects. Group chats lay out the read count first and the time last;
 * other chats put the time first and the read-state icon last.
 */
package com.belmedex.client.views.custom.chat.bchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.belmedex.client.R;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomView;

public class BChatIconsView extends CustomView {
	
 	protected boolean mIsBurningVisible = false;
 	protected boolean mIsSendingVisible = false;
 	protected Rect mBurningRect = new Rect();
 	protected Rect mSendingMsgRect = new Rect();

	private boolean mIsReadStateTextVisible = false;
 	/**
 	 * Expected bounds size the slot reserved for the read count. Current bounds size the actual
 	 * count string, which is drawn right-aligned inside that slot.
 	 */
 	protected Rect mReadStateTextExpectedBounds = new Rect();
 	protected Rect mReadStateTextCurrentBounds = new Rect();
 	protected int mReadStateTextLeft = -1;
	protected int mReadStateTextTop = -1;
	private boolean mIsGroupChat = false;
	private int mPeerReadCount = 0;
	private String mPeerReadCountStr = "";
	private String mPeerReadExpectedStr = "";
	private boolean mPeerRead = false;
	private boolean mIsRecordSent = false;

 	private Rect mEditedRect = new Rect();
	private boolean mIsEditedVisible = false;

 	private Rect mReadStateRect = new Rect();
 	private boolean mIsReadStateVisible = false;
	
 	protected Paint mTimePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Rect  mTimeBounds = new Rect();
	protected int   mTimeLeft=-1, mTimeTop=-1;
	protected String  mTimeStr = "";
 	/**
 	 * Set by setIsInImage and never cleared in this class. It shrinks the read count slot to the
 	 * real text and hides the count whenever it would not be drawn.
 	 */
 	private boolean mIsInImage = false;
	
	
	protected BChatIconsView(Context context) {
		super(context);
	    mTimePaint.setColor(Android.getColor(getContext(), R.color.cGray));
        mTimePaint.setTextSize(Android.getTextSize(getResources(), 12));
 
	}

	protected int getEditedWidth() {
		// Each icon slot is dpToSz(14) for the icon plus a dpToSz(4) gap, and collapses to zero
		// when hidden so onMeasure and onLayout skip it.
		return mIsEditedVisible ? Android.dpToSz(14) + Android.dpToSz(4) : 0;
	}

	protected int getReadStateWidth() {
		return mIsReadStateVisible ? Android.dpToSz(14) + Android.dpToSz(4) : 0;
	}

	protected int getReadStateTextWidth() {
		// The extra dpToSz(9) leaves room for the dpToSz(6) gap that onDraw keeps between the
		// count and the read-state icon.
		return mIsReadStateTextVisible ? mReadStateTextExpectedBounds.width() + Android.dpToSz(9) : 0;
	}

	protected int getEditedRight() {
		return mIsEditedVisible ? mEditedRect.right + Android.dpToSz(4) : 0;
	}

	protected int getReadStateRight() {
		return mIsReadStateVisible ? mReadStateRect.right + Android.dpToSz(4) : 0;
	}
	protected int getReadStateTextRight() {
		return mIsReadStateTextVisible ? getReadStateRight() + Android.dpToSz(4) : 0;
	}

	protected void setTime(String timeStr) {
		mTimeStr = timeStr;
		// A null time becomes empty so getTextBounds always gets a string. The bounds drive the
		// height, width and vertical placement used later.
		if (mTimeStr == null) mTimeStr = "";
		mTimePaint.getTextBounds(mTimeStr, 0, mTimeStr.length(), mTimeBounds);
	}

	protected int getBurningWidth() {
		return mIsBurningVisible ? Android.dpToSz(14) + Android.dpToSz(4) : 0;
	}

	protected int getTimeWidth() {
		// The time width is never zero, because even an empty string keeps the dpToSz(6) padding.
		return mTimeBounds.width() + Android.dpToSz(6);
	}

	public void setBurningVisible(boolean isVisible) {
		mIsBurningVisible = isVisible;
	}

	public void setMessageNotSentVisible(boolean isVisible) {
		mIsSendingVisible = isVisible;
	}

    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
   		// y is the baseline, mTimeTop plus the text height, so the text's bottom lands on the line
   		// the icons sit on.
   		canvas.drawText(mTimeStr, mTimeLeft, mTimeTop+mTimeBounds.height(), mTimePaint);
		if (mIsEditedVisible) {
			BChat.drawImage(getContext(), canvas, mEditedRect, R.color.cGray, R.drawable.vector_edit_outline);
		}
		if (mIsReadStateVisible) {
 			// Unsent shows the send icon. Sent one-to-one, or already read, shows the read or sent
 			// icon. A sent group message with some readers shows the visibility icon, and one with
 			// zero readers shows none.
 			if (!mIsRecordSent) { // message not sent yet
				BChat.drawImage(getContext(), canvas, mReadStateRect, Color.WHITE, R.drawable.vector_chat_send_24dp);
			}
			else if (!mIsGroupChat || mPeerRead)  {
				BChat.drawImage(getContext(), canvas, mReadStateRect, Color.WHITE, mPeerRead ? R.drawable.vector_chat_read_24dp :R.drawable.vector_chat_sent_24dp);
			}
			else if (mPeerReadCount > 0) {
				BChat.drawImage(getContext(), canvas, mReadStateRect, Color.WHITE, R.drawable.vector_chat_visibility);
			}
   			// The count is drawn right-aligned, dpToSz(6) left of the read-state icon, inside the
   			// width reserved by getReadStateTextWidth.
   			if (mIsReadStateTextVisible && mIsRecordSent && !mPeerRead && mPeerReadCount > 0) {
				canvas.drawText(mPeerReadCountStr, mReadStateRect.left - mReadStateTextCurrentBounds.width() - Android.dpToSz(6),
						mTimeTop+mTimeBounds.height(), mTimePaint);
			}
		}
		if (mIsSendingVisible) {
			BChat.drawImage(getContext(), canvas, mSendingMsgRect, R.color.gray, R.drawable.time_small);
		}
		if (mIsBurningVisible) {
			BChat.drawImage(getContext(), canvas, mBurningRect, R.color.cGray, R.drawable.vector_burning_outline);
		}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      	int width =  getBurningWidth() + getEditedWidth() + getReadStateWidth() + getReadStateTextWidth() + getTimeWidth() + 0;
       	// The height is at least one icon tall, or the time text's height if that is taller.
       	int height = Math.max(Android.dpToSz(14), mTimeBounds.height());
      	setMeasuredDimension(width, height);
     }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        mTimeTop = 0;
        // A time shorter than an icon is pushed down so its bottom meets the icon bottom. For
        // example, a text height of 10 against a dpToSz(14) of 14 gives mTimeTop 4, a baseline at
        // 14, and iconTop 14 plus dpToSz(1).
        if (mTimeBounds.height() < Android.dpToSz(14)) {
        	mTimeTop = Android.dpToSz(14) - mTimeBounds.height();
        }
        int iconTop = mTimeTop + mTimeBounds.height() + Android.dpToSz(1);


        // Rects are set for hidden icons too, but the running x only advances by widths that are
        // zero when hidden, so later parts close up the gap.
        if (mIsGroupChat) {
            int x = 0;
        	x += getReadStateTextWidth();
        	mReadStateRect.set(x, iconTop - Android.dpToSz(14), x + Android.dpToSz(14), iconTop);
        	x += getReadStateWidth();
            mBurningRect.set(x, iconTop - Android.dpToSz(14), x + Android.dpToSz(14), iconTop);
        	x += getBurningWidth();
            mEditedRect.set(x, iconTop - Android.dpToSz(14), x + Android.dpToSz(14), iconTop);
        	x += getEditedWidth();
        	mTimeLeft = x;
        }
        else {
        	int x = 0;
        	mTimeLeft = 0;
        	x += getTimeWidth();
            mBurningRect.set(x, iconTop - Android.dpToSz(14), x + Android.dpToSz(14), iconTop);
        	x += getBurningWidth();
            mEditedRect.set(x, iconTop - Android.dpToSz(14), x + Android.dpToSz(14), iconTop);
            x += getEditedWidth();
            mReadStateRect.set(x, iconTop - Android.dpToSz(14), x + Android.dpToSz(14), iconTop);
        }
    }

    void bind(VHistoryRecord record) {
        // A null record keeps every value from the previous bind and only re-runs layout.
        if (record == null) {
            requestLayout();
            return;
        }
		setTime(record.datetimeString);
		mPeerReadCount = record.peer_read_count;
		mPeerReadCountStr = record.peer_read_count_str;
		mPeerReadExpectedStr = record.peer_read_expected_str;
		mPeerRead = record.peer_read;
		mIsRecordSent = record.sent;
		mIsGroupChat = record.receiver_is_group_chat;
		// Outgoing records always show a read state; incoming ones show it only in groups where
		// someone has read them.
		mIsReadStateVisible = (!record.incoming || (mIsGroupChat && mPeerReadCount > 0));
		mIsReadStateTextVisible = mIsGroupChat;
		// Inside an image the count text is dropped whenever onDraw would not paint it: when the
		// record is read, unsent, or has zero readers.
		if (mIsInImage && (mPeerRead || !mIsRecordSent || mPeerReadCount == 0)) {
			mIsReadStateTextVisible = false;
		}
		if (mIsReadStateTextVisible) {
			if (mPeerReadCountStr == null) mPeerReadCountStr = "0";
			if (mIsInImage) {
				mPeerReadExpectedStr = mPeerReadCountStr;
			}
			else {
				// A fixed slot keeps the strip's width the same as the count changes.
				mPeerReadExpectedStr = "9999"; // reserve width for up to four digits
			}
			mTimePaint.getTextBounds(mPeerReadCountStr, 0, mPeerReadCountStr.length(), mReadStateTextCurrentBounds);
			mTimePaint.getTextBounds(mPeerReadExpectedStr, 0, mPeerReadExpectedStr.length(), mReadStateTextExpectedBounds);
		}

		setBurningVisible(record.burning_enabled && !record.deleted);
		// A deleted record hides the edited mark and, when incoming, the sending icon. An outgoing
		// deleted record keeps whatever sending flag was set before.
		if (record.deleted) {
			mIsEditedVisible = false;
			if (record.incoming) {
				setMessageNotSentVisible(false);
			}
		}
		else {
			mIsEditedVisible = Utils.checkString(record.updater);
		}
      	// The new flags and text bounds change the width and icon positions, so measure and layout
      	// must run again before drawing.
      	requestLayout();
    }

    /**
     * Only the flag changes here; the width and rects follow on the next measure and layout pass.
     */
    public void hideEdited() {
		mIsEditedVisible = false;
    }

    public void setColor(int color) {
        mTimePaint.setColor(color);
        mTimePaint.setColor(color);
    }

    /**
     * This must be called before bind for the in-image rules there to take effect.
     */
    public void setIsInImage() {
		mIsInImage = true;
    }
}
