/*
 * Payload whose type is preset to "inline_keyboard_reply", with a message object already created
 * to carry the message id, button text and data.
 */
package com.belmedex.client.model;

public class InlineKeyboardReply {
    public String type = "inline_keyboard_reply";
    public Message message = new Message();

    public class Message {
        public String message_id;
        public String button_text;
        public String data;
    }
}
