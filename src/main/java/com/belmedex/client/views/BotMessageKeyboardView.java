/*
 * Renders a bot message's reply keyboard as rows of equal-width buttons. Clicking one sends a chat
 * message through CommandDispatcher: plain button text for the "keyboard" type, or "#BOTMESSAGE#"
 * plus an InlineKeyboardReply as JSON for "inline_keyboard". bind stores the contact id, record
 * guid and bot message that the click handler reads, so clicks act on the last bound record.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.model.BotMessage;
import com.belmedex.client.model.InlineKeyboardReply;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.cache.Android;

import java.util.ArrayList;

public class BotMessageKeyboardView extends LinearLayout {

    private String      mVid;
    private String mGuid;
    private BotMessage  mBotMessage;

    public BotMessageKeyboardView(Context context) {
        super(context);
        init();
    }

    public BotMessageKeyboardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BotMessageKeyboardView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BotMessageKeyboardView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
    }
    /**
     * Rebuilds all rows from the record, replacing any earlier content.
     */
    public void bind(String vid, VHistoryRecord historyRecord) {

        int dp4 = Android.dpToSz(4);
        setOrientation(LinearLayout.VERTICAL);
        // Clearing before the null checks means a record without markup leaves the view empty.
        removeAllViews();
        if (historyRecord == null || historyRecord.botMessage == null || historyRecord.botMessage.message == null ||
                historyRecord.botMessage.message.reply_markup == null) {
            return;
        }
        mGuid = historyRecord.guid;
        mVid = vid;
        mBotMessage = historyRecord.botMessage;
        // Uses keyboard rows when present and falls back to inline_keyboard rows when that list is
        // null or empty.
        ArrayList<ArrayList<BotMessage.ReplyButton>> rows = mBotMessage.message.reply_markup.keyboard;
        if (rows == null || rows.size() == 0) {
            rows = mBotMessage.message.reply_markup.inline_keyboard;
        }
        if (rows == null || rows.size() == 0) {
            return;
        }
        int y = 0;
        int rowsCount = rows.size();

        for (ArrayList<BotMessage.ReplyButton> row : rows) {
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setOrientation(HORIZONTAL);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Only the last row gets a bottom margin; with 3 rows, y = 2 does.
            params.setMargins(dp4, 0, dp4, y == rowsCount - 1 ? dp4 : 0);
            rowLayout.setLayoutParams(params);
            addView(rowLayout);

            for (BotMessage.ReplyButton button : row) {
                TextView buttonView = createButton(button.text);
                // The tag carries callback data for inline replies.
                buttonView.setTag(button);
                // Zero width with weight 1 splits each row evenly, so three buttons each take a
                // third.
                LayoutParams params2 = new LayoutParams(0, Android.dpToSz(40));
                params2.weight = 1;
                params2.setMargins(dp4, dp4, dp4, dp4);
                buttonView.setLayoutParams(params2);
                rowLayout.addView(buttonView);
            }
            y++;
        }
    }

    private TextView createButton(String text) {
        TextView buttonView = new TextView(getContext());
        buttonView.setText(text);
        buttonView.setTextSize(Android.sChatMessagesTextSize);
        buttonView.setGravity(Gravity.CENTER);
        buttonView.setBackgroundResource(R.drawable.button_botmessage_light);
        buttonView.setClickable(true);
        buttonView.setFocusableInTouchMode(true);
        buttonView.setFocusable(false);

        buttonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView txt = (TextView) view;
                String messageText = "";
                // The message type alone picks the reply format, whichever list the rows came
                // from.
                if ("keyboard".equals(mBotMessage.type)) {
                    messageText = txt.getText().toString();
                } else if ("inline_keyboard".equals(mBotMessage.type)) {
                    if (txt.getTag() == null || !(txt.getTag() instanceof BotMessage.ReplyButton)) {
                        return;
                    }
                    BotMessage.ReplyButton button = (BotMessage.ReplyButton) txt.getTag();
                    InlineKeyboardReply reply = new InlineKeyboardReply();
                    reply.message.button_text = button.text;
                    reply.message.data = button.callback_data;
                    // Ties the reply to the bot message's history record.
                    reply.message.message_id = mGuid;
                    String replyJsonValue = new Gson().toJson(reply);
                    messageText = "#BOTMESSAGE#" + replyJsonValue;
                }
                // Other types, or empty button text, send nothing.
                if (!TextUtils.isEmpty(messageText)) {
                    // Sends to the contact id given to bind.
                    Command.VContactPageCommand cmd =
                            new Command.VContactPageCommand(Command.CommandId.ciSend, mVid);
                    cmd.content = messageText;
                    CommandDispatcher.getInstance().sendCommand(cmd);
                }
            }
        });
        return buttonView;
    }

}
