package com.belmedex.client.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.belmedex.client.R;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.DateUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.cache.Android;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Recent chats row: the contact row of ContactListContactView with the last message as its second
 * line and, at the top right, when it came (the time for today, "yesterday", the weekday within
 * this week, else the date), above the new-events counter. It has no call button.
 */
public class ContactListRecentContactView extends ContactListContactView {

    private TextLayoutView mTimeView;
    private int mType;

    public ContactListRecentContactView(Context context) {
        super(context);
        initTime();
    }

    public ContactListRecentContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTime();
    }

    private void initTime() {
        hideCallButton();
        mTimeView = new TextLayoutView(getContext());
        mTimeView.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        mTimeView.setTextSize(12);
        CoordinateLayoutParams params = new CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(4), 0, Android.dpToSz(16), Android.dpToSz(4));
        mTimeView.setLayoutParams(params);
    }

    /**
     * type is the VContactList.RecentGroupType ordinal of the group the row is in; it picks how
     * the time of the last message is written.
     */
    public void bind(int width, VContactList.ContactItem contact, VID selfVid, ImageLoader imageLoader,
                     boolean groupFollows, boolean isLast, int type) {
        mType = type;
        String time = contact != null ? formatTime(contact.getLastActivityDate(), type) : "";
        mTimeView.setVisibility(TextUtils.isEmpty(time) ? GONE : VISIBLE);
        mTimeView.setText(time);
        super.bind(width, contact, selfVid, imageLoader, groupFollows, isLast);
    }

    private String formatTime(Date date, int type) {
        if (date == null) {
            return "";
        }
        if (type == VContactList.RecentGroupType.Today.ordinal()) {
            return DateUtils.dateToTime(date);
        } else if (type == VContactList.RecentGroupType.Yesterday.ordinal()) {
            return getContext().getString(R.string.recent_yesterday);
        } else if (type == VContactList.RecentGroupType.ThisWeek.ordinal()) {
            return DateUtils.dateToWeekString(date);
        }
        return new SimpleDateFormat("d MMM", Locale.getDefault()).format(date);
    }

    /**
     * The last message: a bot message's own text, the text of a message, or the title of any other
     * record (a file name, a call, a request...).
     */
    @Override
    protected CharSequence getDetailsText(VContactList.ContactItem contact) {
        VHistoryRecord record = contact.last_history_rec;
        if (record == null) {
            return contact.is_forum || contact.is_news ? null : contact.getLogin();
        }
        if (record.botMessage != null && record.botMessage.message != null
                && !TextUtils.isEmpty(record.botMessage.message.text)) {
            return record.botMessage.message.text;
        }
        if (record.type == VHistoryRecord.VTypeRecord.VSmsRecord) {
            return record.getSpannablePresentContent(getContext(), true);
        }
        return record.getTitle(getContext());
    }

    @Override
    protected int getRightColumnWidth() {
        return Math.max(getWidthInLayout(mTimeView), Android.dpToSz(48));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildWithMargins(mTimeView, widthMeasureSpec, 0, heightMeasureSpec, 0);
    }

    @Override
    protected void layoutRightColumn(int width, int height) {
        // The time at the top right and the counter under it, both right-aligned.
        int top = (height - getHeightInLayout(mTimeView) - getHeightInLayout(mNewEventsView)) / 2;
        layoutChild(mTimeView, width - getWidthInLayout(mTimeView), top);
        layoutChild(mNewEventsView, width - getWidthInLayout(mNewEventsView) - Android.dpToSz(12),
                top + getHeightInLayout(mTimeView));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChild(mTimeView, canvas);
    }
}
