/*
 * Data holder for a bot message: a type string plus a message with text and an optional reply
 * markup whose inline or regular keyboards are rows of buttons, each button carrying text and
 * callback data.
 */
package com.belmedex.client.model;

import java.util.ArrayList;

public class BotMessage {
    public String type;
    public Message message;

    public class Message {
        public ReplyMarkup reply_markup;
        public String text;
    }

    public class ReplyMarkup {
        public String text;
        public ArrayList<ArrayList<ReplyButton>> inline_keyboard;
        public ArrayList<ArrayList<ReplyButton>> keyboard;
    }

    public class ReplyButton {
        public String callback_data;
        public String text;
    }
}
