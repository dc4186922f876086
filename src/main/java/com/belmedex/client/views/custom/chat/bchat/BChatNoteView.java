/*
 * Renders a chat bubble for a note record as one text view plus a row of status icons, drawn by
 * this view on its own canvas. The text view is created inside bind, so bind must run before
 * measure, layout, draw or touch handling. Layout picks one of two shapes: text and icons side by
 * side on one row when their total width is below mMaxWidth outside group chats, or icons placed
 * under the text or beside its last line. Touches on the text are hit-tested and forwarded through
 * the press hooks.
 */
package com.belmedex.client.views.custom.chat.bchat;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatNoteView;

class BChatNoteView extends BChatView implements ChatNoteView {
	
	/**
	 * Created in the constructor; the text view is created later, in bindContent.
	 */
	private BChatIconsView mIconsView;
	private TextLayoutView mTextLayout;

	/**
	 * Content width the note text wraps to, set in bind before the text is filled;
	 * isSingleLineWithLastLine compares against it.
	 */
	private int mTextOuterWidth = 0;	
	
	
	public BChatNoteView(Context context, boolean isIncoming, ImageLoader imageLoader) {
		super(context, isIncoming, imageLoader);
		
		mIconsView = new BChatIconsView(context);

		mIconsView.setLayoutParams(new CustomView.CoordinateLayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	protected boolean viewBeforePressed(MotionEvent event) {
		boolean pressed = super.viewBeforePressed(event);

		if (event != null) {
			// Only a hit on the text replaces the base class result.
			if (isViewInEvent(mTextLayout, event)) { 
				pressed = mTextLayout.onTouchEvent(event); 
			} 
		}
		return pressed;
	}

	@Override
	protected void viewBeforePressCancelled(MotionEvent event) {
		super.viewBeforePressCancelled(event);

		if (event != null) {
			// Forwards every cancel to the text, wherever it landed, so the text's own press
			// handling ends.
			mTextLayout.onTouchEvent(event);
		}
	}
	
	@Override
	protected void viewPressed(MotionEvent event) {
		boolean pressed = false;
		
		// pressed first holds the hit test result and is then replaced by the text's own touch
		// result.
		if (event != null && (pressed = isViewInEvent(mTextLayout, event))) {
			pressed = mTextLayout.onTouchEvent(event);		
		}
		
		super.viewPressed(event, pressed);
	}
	
	/**
	 * Builds a fresh text view and replaces the current one; it runs on every bind, so a reference
	 * taken earlier through getTextLayoutView points at the previous view.
	 */
	private void addTextLayout() {
		mTextLayout = new TextLayoutView(getContext());
		mTextLayout.setTextSize(Android.sChatMessagesTextSize);
		mTextLayout.setLongClickable(false);
		mTextLayout.setClickable(false);

		styleChatTextLayout(mTextLayout);
		mTextLayout.setPadding(Android.dpToSz(6), Android.dpToSz(4), Android.dpToSz(6), Android.dpToSz(4));
		CustomView.CoordinateLayoutParams layoutParams = new CustomView.CoordinateLayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mTextLayout.setLayoutParams(layoutParams);
		
		handleSelfProtocolLinks(mTextLayout);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthUsed = getBaseWidth() + mSpaceLR;
		// Height starts from the base header, the bottom padding and the inner bubble padding,
		// then grows by the nickname and text heights.
		int heightUsed = getBaseHeight() + getPaddingBottom() + mBTBPadding * 2;
		widthUsed += getLOPadding();
		widthUsed += getROPadding();
		heightUsed += getTOPadding();
		heightUsed += getBOPadding();

		measureChildWithMargins(mIconsView, widthMeasureSpec, widthUsed,
				heightMeasureSpec, heightUsed);

		heightUsed += getHeightInLayout(mNickNameTextLayoutView);

		measureChildWithMargins(mTextLayout, widthMeasureSpec, widthUsed,
				heightMeasureSpec, heightUsed);
		
		heightUsed += getHeightInLayout(mTextLayout);
		
		
		
		heightUsed += getPaddingBottom();
		// An extra icon row is added only when the icons fit neither beside the text on one row
		// nor beside its last line.
		if (!isMessageWithTimeIsSingleLine() && !isSingleLineWithLastLine()) {
			heightUsed += mIconsView.getMeasuredHeight() + Android.dpToSz(4);
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, heightUsed);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int l = left + getLOPadding() + getAvatarWidth();
		int t = top + getTOPadding();
		int r = right - getROPadding();
		int b = bottom - getBOPadding();
		super.onLayout(changed, l, t, r, b);
		
		int nickLeft = getLeft(mNickNameTextLayoutView);
		int textX = l + mBLRPadding;
		int textY = getBaseHeight() + getTOPadding() + mBTBPadding + getHeightInLayout(mNickNameTextLayoutView);
		// Single-row shape: outgoing bubbles start far enough left of r to fit text and icons side
		// by side, and the icons sit right of the text, or right-aligned with the nickname, raised
		// 4 dp above the text bottom.
		if (isMessageWithTimeIsSingleLine()) {
			if (!mIsIncoming) {
				textX = r - mBLRPadding - getWidthInLayout(mTextLayout)
						- getWidthInLayout(mIconsView);
			}
			
			int textLeft = Math.min(textX,  nickLeft == 0? textX : nickLeft);
			layoutChild(mTextLayout, textLeft, textY);
			
			layoutChild(
					mIconsView,
					Math.max(getRightInLayout(mNickNameTextLayoutView) - getWidthInLayout(mIconsView), getRightInLayout(mTextLayout)),
					getBottomInLayout(mTextLayout)
							- getHeightInLayout(mIconsView) - Android.dpToSz(4));
		} else {
			
			// Stacked shape: outgoing bubbles start far enough left of r to fit the wider of text
			// and icons.
			if (!mIsIncoming) {
				textX = r
						- (mBLRPadding
								+ Math.max(getWidthInLayout(mTextLayout),
										getWidthInLayout(mIconsView)));
			}
			
			int textLeft = Math.min(textX,  nickLeft == 0? textX : nickLeft);
			layoutChild(mTextLayout, textLeft, textY);
			// Icons are right-aligned to the text, moved right to line up with the nickname if
			// that is further, and kept from starting left of the text.
			int x = getRightInLayout(mTextLayout)
					- getWidthInLayout(mIconsView);
			x = Math.max(getRightInLayout(mNickNameTextLayoutView) - getWidthInLayout(mIconsView), x);

			if (x < getLeftInLayout(mTextLayout)) {
				x = getLeftInLayout(mTextLayout);
			}
			// Icons sit on the text's last line when it has room, otherwise below the text.
			if (isSingleLineWithLastLine()) {
				layoutChild(mIconsView, x, getBottomInLayout(mTextLayout)
						- getHeightInLayout(mIconsView));
			} else {
				layoutChild(mIconsView, x, getBottomInLayout(mTextLayout));
			}
		}
		t = getBaseHeight() + getTOPadding();
		r = getRightInLayout(mIconsView);
		int gap = 0;
		if (!isMessageWithTimeIsSingleLine() && !isSingleLineWithLastLine()) {
			gap = Android.dpToSz(4);
		}
		// Background bottom is the lower of text bottom and icons bottom plus the gap; example:
		// text bottom 200, icons bottom 220 and a gap of 8 give 228 plus mBTBPadding.
		b = Math.max(getBottomInLayout(mTextLayout), getBottomInLayout(mIconsView) + gap) + mBTBPadding;
		setBgBounds(getLeft(mTextLayout) - mBLRPadding + getBgLeftAdditionalPadding(),
				t + getBgTopAdditionalPadding(), r + mBLRPadding + getBgRightAdditionalPadding(),
				b + getBgBottomAdditionalPadding());
		
		
		correctNickname(getLeft(mTextLayout));
	}
	
	/**
	 * True when the text spans more than one line and its last line, the icons and 16 dp together
	 * fit within mTextOuterWidth, letting the icons use the free end of that line.
	 */
	private boolean isSingleLineWithLastLine() {
		return mTextLayout.getLineCount() > 1
				&& mTextLayout.getLastLineWidth()
						+ mIconsView.getMeasuredWidth()
						+ Android.dpToSz(16) <= mTextOuterWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!readyToDraw()) {
			return;
		}
		super.onDraw(canvas);
		drawChild(mTextLayout, canvas);
		drawChild(mIconsView, canvas);
	}
	
	/**
	 * False in group chats; otherwise true when text, icons and paddings on one row are narrower
	 * than mMaxWidth. Example: 200 text, 60 icons, 10 bubble padding on each side and 8 outer
	 * padding on each side total 296, below a mMaxWidth of 300.
	 */
	private boolean isMessageWithTimeIsSingleLine() {
		VHistoryRecord record = getRecord();
		if (record != null) {
			if (getRecord().receiver_is_group_chat) {
				return false;
			}
		}
		return widthIfMessageWithTimeIsSingleLine() < mMaxWidth;
	}

	private int widthIfMessageWithTimeIsSingleLine() {
		return getWidthInLayout(mTextLayout) + getWidthInLayout(mIconsView)
				+ mBLRPadding * 2 + getLOPadding() + getROPadding();
	}
	
	/*------- ChatNoteView interface implementation -----*/
	@Override
	public TextLayoutView getTextLayoutView() {
		return mTextLayout;
	}
	
	@Override
	public void setChatViewSelected(boolean selected) {
		super.setViewSelected(selected);
	}

	@Override
	public TextLayoutView getNickNameView() {
		return mNickNameTextLayoutView;
	}
	
	@Override
	public TextLayoutView getTimeView() {
		// Note bubbles have no separate time view; callers receive null.
		return null;
	}	

	/**
	 * Rebuilds the text view, then fills it: deleted records show the italic deleted label, others
	 * the record's spannable content wrapped to mTextOuterWidth; with a null record the new view
	 * gets no text.
	 */
	private void bindContent() {
		addTextLayout();
		if (getRecord() != null) {
			mTextLayout.setVisibility(View.VISIBLE);
			mIconsView.bind(getRecord());
			if (getRecord().deleted) {
				mTextLayout.setItalic();
				String deletedSpannableString = getResources().getString(R.string.deleted);
				mTextLayout.setText(deletedSpannableString);
			} else {
				mTextLayout.setText(getRecord().getSpannablePresentContent(mTextLayout.getContext(), false), mTextOuterWidth);
			}
			mTextLayout.setFocusable(false);
			mTextLayout.setPadding(Android.dpToSz(6), Android.dpToSz(4), Android.dpToSz(6), Android.dpToSz(4));
		}
		requestLayout();
	}

	@Override
	public void bind(ContactPageAdapter.ContactPageAdapterListener listener,
			boolean isSelected, boolean first, boolean last, boolean showAvatar,
			boolean nickNameIsNeeded, boolean showDate, VHistoryRecord record) {
		super.bind(listener, isSelected, first, last, showAvatar, nickNameIsNeeded, showDate, record);

		// Set before bindContent because the text is wrapped to this width.
		mTextOuterWidth = getContentWidth(Android.getChatWidth());
		bindContent();
	}
}
