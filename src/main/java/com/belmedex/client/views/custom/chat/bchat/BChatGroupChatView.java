/*
 * Renders a group chat invitation card: a 64dp icon square with the message text beside it, a
 * BChatIconsView row, a divider line, and join and open buttons centred under it. init builds the
 * buttons and the icons row once, while each bind creates a new message view, binds the icons row
 * and hands the view to GroupChatUtils together with click listeners that call joinChat and
 * openChat. onLayout places the icon, message, icons row, line and buttons in that order, because
 * each step reads positions set by earlier ones, and then sets the background bounds around them.
 */
package com.belmedex.client.views.custom.chat.bchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatGroupChatView;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;
import com.belmedex.client.views.custom.chat.utils.GroupChatUtils;

class BChatGroupChatView extends BChatView implements ChatGroupChatView {

	private TextLayoutView mMessageView;
	private TextLayoutView mJoinGroupChatView;
	private TextLayoutView mOpenGroupChatView;

	/**
	 * Row of icons that layoutTime places at the lower right of the icon and message block.
	 */
	private BChatIconsView mIconsView;

	/**
	 * mIconRect is the 64dp group icon square and mLineRect the divider under it; onLayout sets
	 * both and onDraw reads them.
	 */
	private Rect mIconRect = new Rect();
	private Rect mLineRect = new Rect();

	/**
	 * Gap between the lower of the icon and the icons row and the divider line.
	 */
	private final int mLineTopMargin = Android.dpToSz(4);

	/**
	 * Text width handed to GroupChatUtils.bind: the content width for the chat width minus the
	 * icon's width, recomputed on every bind.
	 */
	private int mTextOuterWidth = 0;

	public BChatGroupChatView(Context context, boolean autoAdd,
                              ImageLoader imageLoader) {
		super(context, autoAdd, imageLoader);
		init();
	}

	/**
	 * Builds the two buttons and the icons row once; the message view is instead recreated on each
	 * bind.
	 */
	protected void init() {
		mJoinGroupChatView = new TextLayoutView(getContext());
		UIUtils.setLightBold(mJoinGroupChatView);
		ChatUtils.initTextLayoutButton(mJoinGroupChatView, R.string.join_forum);
		CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(Android.dpToSz(0), Android.dpToSz(0), Android.dpToSz(0), 0);
		mJoinGroupChatView.setLayoutParams(params);

		mOpenGroupChatView = new TextLayoutView(getContext());
		UIUtils.setLightBold(mOpenGroupChatView);
		ChatUtils.initTextLayoutButton(mOpenGroupChatView, R.string.open_forum);
		params = new CustomView.CoordinateLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(Android.dpToSz(0), Android.dpToSz(0), Android.dpToSz(0), 0);
		mOpenGroupChatView.setLayoutParams(params);

		mIconsView = new BChatIconsView(getContext());
		params = new CustomView.CoordinateLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mIconsView.setLayoutParams(params);

	}

	/**
	 * Presses on the join or open buttons leave the row background unchanged.
	 */
	@Override
	protected boolean ignoreUpdateBg(MotionEvent event) {
		return isViewInEvent(mJoinGroupChatView, event) ||
				isViewInEvent(mOpenGroupChatView, event);
	}

	@Override
	protected void viewPressed(MotionEvent event) {
		// Unlike the files view, the event counts as handled only when it hits one of the two
		// buttons.
		boolean consumed = false;
		if (event != null) {
			if (isViewInEvent(mJoinGroupChatView, event)) {
				consumed = true;
				mJoinGroupChatView.performClick();
			} else if (isViewInEvent(mOpenGroupChatView, event)) {
				consumed = true;
				mOpenGroupChatView.performClick();
			}
		}
		super.viewPressed(event, consumed);
	}

	/**
	 * Builds a fresh message view with the chat text size, an 8dp right padding and an 8dp left
	 * margin; each bind calls this, so getMessageView then returns the new view.
	 */
	private void addMessage() {
		mMessageView = new TextLayoutView(getContext());
		int rightPadding = Android.dpToSz(8);
		mMessageView.setPadding(0, 0, rightPadding, 0);
		mMessageView.setTextSize(Android.sChatMessagesTextSize);

		CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		int lp = Android.dpToSz(8);
		int tp = 0;
		int rp = 0;
		int bp = 0;
		params.setMargins(lp, tp, rp, bp);
		mMessageView.setLayoutParams(params);

		styleChatTextLayout2(mMessageView);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);

		// time is the width taken by the base view, side spacing and paddings; w adds both border
		// paddings and the 64dp icon and is passed as used width, so the icons row and message fit
		// beside the icon.
		int time = getBaseWidth() + mSpaceLR + getLOPadding() + getROPadding() +
				getPaddingLeft() + getPaddingRight();

		int errorMarkSize = getErrorHeight();
		int h = getBaseHeight() + errorMarkSize + getPaddingBottom() + mBTBPadding*2
				+ getTOPadding() + getBOPadding()
				+ getHeightInLayout(mNickNameTextLayoutView);

		int w = time + mBLRPadding*2 + Android.dpToSz(64);

		// The icons row is measured against the height already used, the message and buttons
		// against none.
		measureChildWithMargins(mIconsView, widthMeasureSpec, w, heightMeasureSpec, h);
		measureChildWithMargins(mMessageView, widthMeasureSpec, w, heightMeasureSpec, 0);
		measureChildWithMargins(mJoinGroupChatView, widthMeasureSpec, 0, heightMeasureSpec, 0);
		measureChildWithMargins(mOpenGroupChatView, widthMeasureSpec, 0, heightMeasureSpec, 0);

		// Adds the divider and its margin, the taller of the 64dp icon and the message plus icons
		// row, the taller button, and the extra background paddings; a 40dp message with a 30dp
		// icons row exceeds the icon and adds 70dp.
		h += mLineWidth + mLineTopMargin +
				Math.max(Android.dpToSz(64),
						getHeightInLayout(mMessageView) + getHeightInLayout(mIconsView)) +
		Math.max(getHeightInLayout(mOpenGroupChatView), getHeightInLayout(mJoinGroupChatView))
		+ getBgBottomAdditionalPadding() + getBgTopAdditionalPadding();

		setMeasuredDimension(width, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The bounds are shrunk by the outer paddings and the avatar width before the base layout
		// runs.
		l += getLOPadding() + getAvatarWidth();
		t += getTOPadding();
		r -= getROPadding();
		b -= getBOPadding();
		super.onLayout(changed, l, t, r, b);

		int left = l;
		// Incoming cards start after the left padding, while outgoing cards are right-aligned by
		// their widest part. For example, a 150px message plus a 128px icon beside 120px buttons
		// gives max 278, so left = r - mBLRPadding - 278.
		if(mIsIncoming) {
			left += (getPaddingLeft() + mBLRPadding);
		} else {
			int max = 0;
			max = Math.max(getWidthInLayout(mNickNameTextLayoutView), max);
			max = Math.max(getWidthInLayout(mMessageView) +
							Android.dpToSz(64),
					max);
			max = Math.max(getWidthInLayout(mOpenGroupChatView), max);
			max = Math.max(getWidthInLayout(mJoinGroupChatView), max);
			left = r - mBLRPadding - max;
		}
		correctNickname(left);

		// The icon square starts below the base area, top padding, border padding and nickname.
		int top = getBaseHeight() + getTOPadding() +
				mBTBPadding + getHeightInLayout(mNickNameTextLayoutView);
		mIconRect.set(left, top, left + Android.dpToSz(64), top + Android.dpToSz(64));

		int messageTop = mIconRect.top;
		// Centring uses the message plus icons row height. A 24dp message with a 20dp icons row
		// beside a 64dp icon moves down 10dp.
		if (Android.dpToSz(64) > getHeightInLayout(mMessageView) + getHeightInLayout(mIconsView)) {
			messageTop += (Android.dpToSz(64) - getHeightInLayout(mMessageView)
					- getHeightInLayout(mIconsView))/2;
		}
		layoutChild(mMessageView, mIconRect.right, messageTop);

		// h1 is the width of the icon and message block plus both border paddings, used to centre
		// the buttons; with h1 360 and a 120px button, the button starts at left + 120.
		int h1 = Android.dpToSz(64) +
				getWidthInLayout(mMessageView) +
				mBLRPadding*2;

		// layoutTime must follow the message layout, because it reads the message's right and
		// bottom edges.
		layoutTime();

		// The divider starts below whichever of the icon and the icons row ends lower, and reaches
		// past the icons row by the border padding on each side.
		top = Math.max(mIconRect.bottom, getBottomInLayout(mIconsView)) + mLineTopMargin;
		mLineRect.set(left - mBLRPadding, top, getRightInLayout(mIconsView) + mBLRPadding,
				top + mLineWidth);
		// Both buttons get the same centred position just under the divider.
		layoutChild(mJoinGroupChatView, left + (h1 - getWidthInLayout(mJoinGroupChatView))/2,
				mLineRect.bottom);
		layoutChild(mOpenGroupChatView, left + (h1 - getWidthInLayout(mOpenGroupChatView))/2,
				mLineRect.bottom);

		// The background reaches the rightmost of the icons row, buttons and nickname, and the
		// lowest of the icons row and buttons, each widened by the border and additional paddings.
		int right = Math.max(getRightInLayout(mIconsView), getRightInLayout(mJoinGroupChatView));
		right = Math.max(right, getRightInLayout(mOpenGroupChatView));
		right = Math.max(right, getRightInLayout(mNickNameTextLayoutView));
		setBgBounds(mIconRect.left - mBLRPadding + getBgLeftAdditionalPadding(),
				getBaseHeight() + getTOPadding() + getBgTopAdditionalPadding(),
				right + mBLRPadding + getBgRightAdditionalPadding(),
				Math.max(getBottomInLayout(mIconsView),
						Math.max(getBottomInLayout(mJoinGroupChatView),getBottomInLayout(mOpenGroupChatView)))
						+ mBTBPadding + getBgBottomAdditionalPadding());

		// The nickname is aligned again, now to the message's left edge, after the first alignment
		// to the card's left.
		correctNickname(getLeft(mMessageView));
		childOnLayoutEnd();
	}

	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		if (!readyToDraw()) {
			return;
		}
		super.onDraw(canvas);

		// Painted in order: icon, divider along the rect's top edge with mLinePaint, then message,
		// icons row and buttons on top.
		drawIcon(canvas, mIconRect, getIconBackgroundColor(), R.drawable.vector_group_chat_outline);

		canvas.drawLine(mLineRect.left, mLineRect.top, mLineRect.right, mLineRect.top, mLinePaint);

		drawChild(mMessageView, canvas);
		drawChild(mIconsView, canvas);
		drawChild(mJoinGroupChatView, canvas);
		drawChild(mOpenGroupChatView, canvas);
	}

	/**
	 * Puts the icons row's right edge at the furthest of the nickname's right, the message's right
	 * and 8dp past the icon. Its top is the later of the icon bottom minus the row height and the
	 * message bottom, so the row sits flush with the icon's bottom unless the message reaches
	 * lower.
	 */
	private void layoutTime() {
		int right = 0;
		right = Math.max(right, getRightInLayout(mNickNameTextLayoutView));
		right = Math.max(right, getRightInLayout(mMessageView));
		right = Math.max(right, mIconRect.right + Android.dpToSz(8));

		int l = right - getWidthInLayout(mIconsView);
		int t = Math.max(mIconRect.bottom - getHeightInLayout(mIconsView),
				getBottomInLayout(mMessageView));
		layoutChild(mIconsView, l, t);
	}

	@Override
	public TextLayoutView getMessageView() {
		return mMessageView;
	}

	@Override
	public View getJoinGroupChatView() {
		return mJoinGroupChatView;
	}

	@Override
	public View getOpenGroupChatView() {
		return mOpenGroupChatView;
	}

	@Override
	public void setChatViewSelected(boolean isSelected) {
		super.setViewSelected(isSelected);
	}

	@Override
	public TextLayoutView getNickNameView() {
		return mNickNameTextLayoutView;
	}

	@Override
	public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean showAvatar,
					 boolean showNickname, boolean isFirst,
					 boolean allowForward, boolean allowDownload,
					 boolean allowDelete, VHistoryRecord r) {
		super.bind(listener, showAvatar, showNickname, isFirst,
				allowForward, allowDownload, allowDelete, r);
		// The text width is computed per bind from the chat width, with the icon's width taken
		// off.
		mTextOuterWidth = getContentWidth(Android.getChatWidth()) -
				getIconWidthInLayout();
		// A new message view has to exist before GroupChatUtils.bind receives this view.
		addMessage();
		// The icons row is bound only when there is a record; GroupChatUtils.bind runs either way.
		if (getRecord() != null) {
			mIconsView.bind(getRecord());
		}
		GroupChatUtils.bind(getContext(), this, getRecord(), mTextOuterWidth,
				mJoinClickListener, mOpenClickListener);
		requestLayout();
	}

	/**
	 * Both listeners read the listener reference and record when clicked, so they follow later
	 * rebinds.
	 */
	private View.OnClickListener mJoinClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			GroupChatUtils.joinChat(mListener, getRecord());
		}
	};

	private View.OnClickListener mOpenClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			GroupChatUtils.openChat(mListener, getRecord());
		}
	};

	@Override
	public TextLayoutView getTimeView() {
		return null;
	}

}
