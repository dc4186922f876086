/*
 * Renders a chat bubble for a news record: a medium-weight title, a teaser text, an outlined
 * show-news button and a row of status icons, all drawn by this view on its own canvas. bind
 * stores the record, fixes the text width and fills the title and teaser. onMeasure then stacks
 * the nickname, title, teaser and button heights, and onLayout places them top to bottom before
 * fitting the icons and the background around them. Touches are hit-tested and forwarded to the
 * children in the press hooks, and a completed tap on the button asks the adapter listener to open
 * the news item by its id.
 */
package com.belmedex.client.views.custom.chat.bchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextUtils;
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
import com.belmedex.client.views.custom.chat.ChatNewsView;

class BChatNewsView extends BChatView implements ChatNewsView {
	
	/**
	 * Status icons, bound to the record in bind; placed under the button, under the teaser, or
	 * beside the teaser's last line when it has room.
	 */
	private BChatIconsView mIconsView;
	private TextLayoutView mTitleLayout;
	private TextLayoutView mTextLayout;
	private TextLayoutView mShowNewsLayout;

	/**
	 * Redraws the button's region of this view whenever the button's text layout signals that it
	 * needs invalidation.
	 */
	private TextLayoutView.OnTextLayoutInvalidateListener mInvalidateListener = new TextLayoutView.OnTextLayoutInvalidateListener() {

		@Override
		public void onInvalidate() {
			invalidateView(mShowNewsLayout);
		}
	};

	/**
	 * Content width for the title and teaser, taken from the chat width in bind;
	 * isSingleLineWithLastLine compares against it, so it stays 0 until the first bind.
	 */
	private int mTextOuterWidth = 0;	
	
	
	public BChatNewsView(Context context, boolean isIncoming, ImageLoader imageLoader) {
		super(context, isIncoming, imageLoader);

		mIconsView = new BChatIconsView(context);
		mIconsView.setLayoutParams(new CustomView.CoordinateLayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		addTitleLayout();
		addTextLayout();

		mShowNewsLayout = new TextLayoutView(getContext());
		mShowNewsLayout.setBackgroundResource(R.drawable.button_blue_outline);
		mShowNewsLayout.setPadding(Android.dpToSz(24), Android.dpToSz(10), Android.dpToSz(24), Android.dpToSz(4));
		mShowNewsLayout.setTextColor(0xFF00A0C8);
		mShowNewsLayout.setTextSize(Android.sChatMessagesTextSize - 2);
		mShowNewsLayout.setClickable(true);
		mShowNewsLayout.setText(getContext().getText(R.string.show_news).toString().toUpperCase(), Layout.Alignment.ALIGN_CENTER);
		CustomView.CoordinateLayoutParams layoutParams = new CustomView.CoordinateLayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(Android.dpToSz(0), Android.dpToSz(6), Android.dpToSz(0), Android.dpToSz(8));
		
		// Lays out the upper-cased label again, this time against the chat content width that the
		// title and teaser also use.
		mShowNewsLayout.setText(getContext().getText(R.string.show_news)
				.toString().toUpperCase(), getContentWidth(Android.getChatWidth()), true);
		mShowNewsLayout.setLayoutParams(layoutParams);
		mShowNewsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps until a listener, its target, a bound record and that record's
				// news_info all exist, so an unbound view or a record without news_info does
				// nothing.
				if (mListener != null && mListener.get() != null && getRecord() != null && getRecord().news_info != null ) {
					mListener.get().showNews(getRecord().news_info.id);
				}
			}
		});
		mShowNewsLayout.setInvalidateListener(mInvalidateListener);
	}
	
		
	@Override
	protected boolean viewBeforePressed(MotionEvent event) {
		// Starts from the base class result and lets a hit on the teaser or on the button replace
		// it; only the first matching child receives the event.
		boolean pressed = super.viewBeforePressed(event);

		if (event != null) {

			if (isViewInEvent(mTextLayout, event)) { 
				pressed = mTextLayout.onTouchEvent(event); 
			} else if (isViewInEvent(mShowNewsLayout, event)) {
				pressed = mShowNewsLayout.onTouchEvent(event);
				// Shows the button as pressed as soon as the finger lands on it, before the tap is
				// confirmed.
				mShowNewsLayout.setPressed(true);
				mShowNewsLayout.invalidate();
			}
		}

		return pressed;
	}

	@Override
	protected void viewBeforePressCancelled(MotionEvent event) {
		super.viewBeforePressCancelled(event);

		if (event != null) {

			// Forwards the cancel to whichever child is under the finger so that child can end its
			// own press handling.
			if (isViewInEvent(mTitleLayout, event)) {
				mTitleLayout.onTouchEvent(event);
			} else if (isViewInEvent(mTextLayout, event)) {
				mTextLayout.onTouchEvent(event);
			} else if (isViewInEvent(mShowNewsLayout, event)) {
				mShowNewsLayout.onTouchEvent(event);
				mShowNewsLayout.setPressed(false);
				mShowNewsLayout.invalidate();
			} else {
				mShowNewsLayout.setPressed(false);
				mShowNewsLayout.invalidate();
			}
			// Whatever child was hit, the button's pressed look is cleared once the press is
			// cancelled.
			mShowNewsLayout.setPressed(false);
			mShowNewsLayout.invalidate();
		}
	}

	@Override
	protected void viewPressed(MotionEvent event) {
		// Becomes true when a child handles the tap; the base viewPressed receives it along with
		// the event.
		boolean pressed = false;
		
		if (event != null) {

			if (isViewInEvent(mTitleLayout, event)) {
				pressed = mTitleLayout.onTouchEvent(event);
			} else if (isViewInEvent(mTextLayout, event)) {
				pressed = mTextLayout.onTouchEvent(event);
			} else if (isViewInEvent(mShowNewsLayout, event)) {
				// A tap on the button clears its pressed look and calls performClick, which runs
				// the click listener set in the constructor and so opens the news item.
				mShowNewsLayout.onTouchEvent(event);
				mShowNewsLayout.setPressed(false);
				mShowNewsLayout.invalidate();
				pressed = true;
				mShowNewsLayout.performClick();
			}
			// Clears the button's pressed look after every completed tap, including one that
			// landed on the title, the teaser or nowhere.
			mShowNewsLayout.setPressed(false);
			mShowNewsLayout.invalidate();
		}

		super.viewPressed(event, pressed);
	}
	
	private void addTitleLayout() {
		mTitleLayout = new TextLayoutView(getContext());
		mTitleLayout.setTextSize(Android.sChatMessagesTextSize);
		mTitleLayout.setLongClickable(false);
		mTitleLayout.setClickable(false);
		styleChatTextLayout(mTitleLayout);
		mTitleLayout.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		mTitleLayout.setPadding(Android.dpToSz(6), Android.dpToSz(4), Android.dpToSz(6), Android.dpToSz(4));
		CustomView.CoordinateLayoutParams layoutParams = new CustomView.CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mTitleLayout.setLayoutParams(layoutParams);
		handleSelfProtocolLinks(mTitleLayout);
	}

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
		// Horizontal space already used: base width, side spacing and outer paddings; each child
		// is measured within what remains of widthMeasureSpec.
		int widthUsed = getBaseWidth() + mSpaceLR;
		// Height starts from the base header, the bottom padding and the inner top and bottom
		// bubble padding, then grows by each child's height in stacking order.
		int heightUsed = getBaseHeight() + getPaddingBottom() + mBTBPadding * 2;
		widthUsed += getLOPadding();
		widthUsed += getROPadding();
		heightUsed += getTOPadding();
		heightUsed += getBOPadding();

		measureChildWithMargins(mIconsView, widthMeasureSpec, widthUsed,
				heightMeasureSpec, heightUsed);
		// Only the nickname's height is added here, so the title is measured in the space left
		// below it.
		heightUsed += getHeightInLayout(mNickNameTextLayoutView);
		
		measureChildWithMargins(mTitleLayout, widthMeasureSpec, widthUsed,
				heightMeasureSpec, heightUsed);
		heightUsed += getHeightInLayout(mTitleLayout);
		
		measureChildWithMargins(mTextLayout, widthMeasureSpec, widthUsed,
				heightMeasureSpec, heightUsed);
		heightUsed += getHeightInLayout(mTextLayout);
		
		measureChildWithMargins(mShowNewsLayout, widthMeasureSpec, widthUsed,
				heightMeasureSpec, heightUsed);
		heightUsed += getHeightInLayout(mShowNewsLayout);
		
		
		
		heightUsed += getPaddingBottom();
		// isMessageWithTimeIsSingleLine always returns false here, so an extra row of icon height
		// plus 4 dp is added unless the icons fit beside the teaser's last line.
		if (!isMessageWithTimeIsSingleLine() && !isSingleLineWithLastLine()) {
			heightUsed += mIconsView.getMeasuredHeight() + Android.dpToSz(4);
		}
		// Width takes the full size offered by the parent; only the height depends on the content.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = heightUsed;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Insets the frame by the outer paddings and the avatar width before the base class lays
		// out its own children.
		int l = left + getLOPadding() + getAvatarWidth();
		int t = top + getTOPadding();
		int r = right - getROPadding();
		int b = bottom - getBOPadding();
		super.onLayout(changed, l, t, r, b);
		int nickLeft = getLeft(mNickNameTextLayoutView);
		int textX = l + mBLRPadding;
		// Content starts below the header, the top bubble padding and the nickname.
		int textY = getBaseHeight() + getTOPadding() + mBTBPadding + getHeightInLayout(mNickNameTextLayoutView);
		// Outgoing bubbles are right-aligned: content starts far enough left of r to fit the wider
		// of teaser and icons.
		if (!mIsIncoming) {
			textX = r - (mBLRPadding
					+ Math.max(getWidthInLayout(mTextLayout), getWidthInLayout(mIconsView)));
		}
		
		// A nickname left of 0 counts as absent; otherwise content aligns with whichever starts
		// further left. Example: textX 120 and nickLeft 80 give 80, while nickLeft 0 gives 120.
		int textLeft = Math.min(textX,  nickLeft == 0? textX : nickLeft);
		layoutChild(mTitleLayout, textLeft, textY);
		
		textY += getHeightInLayout(mTitleLayout);
		layoutChild(mTextLayout, Math.min(textX,  nickLeft == 0? textX : nickLeft), textY);
		
		textY += getHeightInLayout(mTextLayout);
				
		int htv = getHeightInLayout(mShowNewsLayout);
		// The button spans the width of the wider of title and teaser, inset 6 dp on each side.
		int right1 = Math.max(getRightInLayout(mTextLayout), getRightInLayout(mTitleLayout)) -  Android.dpToSz(6);

		int left1 =  Math.min(textX,  nickLeft == 0? textX : nickLeft) + Android.dpToSz(6);
		
		// widen the button to its measured width when the text is narrower
		if (right1 - left1 < mShowNewsLayout.getMeasuredWidth()) {
			// Example: left1 100, right1 180 and a measured width of 150 give right1 250.
			right1 = left1 + mShowNewsLayout.getMeasuredWidth(); 
		}
		layoutChild(mShowNewsLayout, left1,  textY, right1, textY + htv);

		// Icons are right-aligned to the teaser, moved right to line up with the nickname's right
		// edge if that is further, kept from starting left of the teaser, and moved right to line
		// up with the button's right edge when that is further.
		int rightMargin = getRightInLayout(mTextLayout);
		int x = rightMargin - getWidthInLayout(mIconsView);
		x = Math.max(getRightInLayout(mNickNameTextLayoutView) - getWidthInLayout(mIconsView), x);
		if (x < getLeftInLayout(mTextLayout)) {
			x = getLeftInLayout(mTextLayout);
		}
		
		if (x < getRightInLayout(mShowNewsLayout) - getWidthInLayout(mIconsView)) {
			x = getRightInLayout(mShowNewsLayout) - getWidthInLayout(mIconsView);
		}
		
		// With no button height the icons go on the teaser's last line when it has room, otherwise
		// below the teaser; with a button they sit below it.
		if (getHeightInLayout(mShowNewsLayout) == 0) {
			if (isSingleLineWithLastLine()) {
				layoutChild(mIconsView, x, getBottomInLayout(mTextLayout)
						- getHeightInLayout(mIconsView));
			} else {
				layoutChild(mIconsView, x, getBottomInLayout(mTextLayout));
			}
		} else {
			layoutChild(mIconsView, x, getBottomInLayout(mShowNewsLayout));
		}
		
		
		// Background runs from the header bottom to the lower of teaser and icons plus bottom
		// bubble padding, and from the content left to the icons' right edge, each side widened by
		// mBLRPadding and the base-class extras.
		t = getBaseHeight() + getTOPadding();
		r = getRightInLayout(mIconsView);
		
		int gap = 0;
		if (!isMessageWithTimeIsSingleLine() && !isSingleLineWithLastLine()) {
			gap = Android.dpToSz(4);
		}
		b = Math.max(getBottomInLayout(mTextLayout), getBottomInLayout(mIconsView) + gap) + mBTBPadding;
		setBgBounds(textLeft - mBLRPadding + getBgLeftAdditionalPadding(),
				t + getBgTopAdditionalPadding(), r + mBLRPadding + getBgRightAdditionalPadding(),
				b + getBgBottomAdditionalPadding());
		
		correctNickname(getLeft(mTextLayout));
	}	
	
	/**
	 * True when the icons can share the teaser's last line: never in group chats or when the
	 * button has height; otherwise the teaser needs more than one line, and its last line plus
	 * icons plus 16 dp must fit mTextOuterWidth. Example: 100 + 60 + 32 = 192, which fits 300.
	 */
	private boolean isSingleLineWithLastLine() {
		VHistoryRecord record = getRecord();
		if (record != null) {
			if (getRecord().receiver_is_group_chat) {
				return false;
			}
		}
		
		if (getHeightInLayout(mShowNewsLayout) > 0) {
			return false;
		}
		return mTextLayout.getLineCount() > 1
				&& mTextLayout.getLastLineWidth()
						+ mIconsView.getMeasuredWidth()
						+ Android.dpToSz(16) <= mTextOuterWidth;
	}
	
	private boolean isMessageWithTimeIsSingleLine() {
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws nothing, background included, until readyToDraw allows it.
		if (!readyToDraw()) {
			return;
		}
		super.onDraw(canvas);
		// Children are drawn in this order, so the icons paint over anything they overlap.
		drawChild(mTitleLayout, canvas);
		drawChild(mTextLayout, canvas);
		drawChild(mShowNewsLayout, canvas);
		drawChild(mIconsView, canvas);
	}


	/*------- ChatNewsView interface implementation -----*/
	@Override
	public TextLayoutView getTitleLayoutView() {
		return mTitleLayout;
	}
	
	@Override
	public TextLayoutView getTextLayoutView() {
		return mTextLayout;
	}

	@Override
	public TextLayoutView getShowNewsView() {
		return mShowNewsLayout;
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
		// News bubbles have no separate time view; callers receive null.
		return null;
	}
	
	@Override
	public void bind(ContactPageAdapter.ContactPageAdapterListener listener,
			boolean isSelected, boolean first, boolean last, boolean showAvatar,
			boolean nickNameIsNeeded, boolean showDate, VHistoryRecord record) {
		super.bind(listener, isSelected, first, last, showAvatar, nickNameIsNeeded, showDate, record);

		// Computed before any text is set, because setText wraps against it and
		// isSingleLineWithLastLine compares with it.
		mTextOuterWidth = getContentWidth(Android.getChatWidth());
		
		if (getRecord() != null && getRecord().news_info != null) {
			// An empty title or teaser hides its view.
			mTitleLayout.setVisibility(TextUtils.isEmpty(getRecord().news_info.title) ? View.GONE : View.VISIBLE);
			mTextLayout.setVisibility(TextUtils.isEmpty(getRecord().news_info.teaser) ? View.GONE : View.VISIBLE);
			
			styleChatTextLayout(mTextLayout);
			
			mIconsView.bind(getRecord());
			// Deleted records keep the title but replace the teaser with the italic deleted label.
			if (getRecord().deleted) {
				mTextLayout.setItalic();
				mTitleLayout.setText(getRecord().news_info.title, mTextOuterWidth);
				String deletedSpannableString = getResources().getString(R.string.deleted);
				mTextLayout.setText(deletedSpannableString);
			} else {
				mTitleLayout.setText(getRecord().news_info.title, mTextOuterWidth);
				mTextLayout.setText(getRecord().news_info.teaser, mTextOuterWidth);
			}
			mTextLayout.setFocusable(false);
			mTextLayout.setPadding(Android.dpToSz(6), Android.dpToSz(4), Android.dpToSz(6), Android.dpToSz(4));	
		}
		// Text and visibility changes can alter the size, so a new measure and layout pass is
		// requested; when news_info is null, the views keep whatever a previous bind set.
		requestLayout();
	}
}
