/*
 * Mirrors one message box identified by the selector string it received at construction. A
 * ciActivate command addressed to that selector fills in the text, title, buttons and icon type
 * and marks the box active, and ciComplete marks it inactive. Observers are notified after either.
 * Commands for other selectors are ignored.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;

public class VMessageBox extends VObject {
    /**
     * Each constant is a distinct single bit, so a set of buttons fits in one int; for example,
     * YES together with NO is 0x0006.
     */
    public static final int BUTTON_NONE = 0x0000;
    public static final int BUTTON_OK = 0x0001;
    public static final int BUTTON_YES = 0x0002;
    public static final int BUTTON_NO = 0x0004;
    public static final int BUTTON_CANCEL = 0x0008;
    public static final int BUTTON_CLOSE = 0x0010;
    public static final int BUTTON_ACCEPT = 0x0020;
    public static final int BUTTON_REJECT = 0x0040;
    public static final int BUTTON_SAVE = 0x0080;
    public static final int BUTTON_SAVE_AS = 0x0100;
    public static final int BUTTON_OPEN = 0x0200;
    public static final int BUTTON_IGNORE = 0x0400;
    public static final int BUTTON_RETRY = 0x0800;
    public static final int BUTTON_APPLY = 0x1000;
    public static final int BUTTON_RESET = 0x2000;
    public static final int BUTTON_ADD = 0x4000;
    public static final int BUTTON_REUSE = 0x8000;
    public static final int BUTTON_NEXT = 0x10000;
    public static final int BUTTON_BACK = 0x20000;

    public int buttons = BUTTON_NONE;
    public String message;
    public boolean showDontAskBox;
    public String title;

    public enum BoxType {
        CUSTOM,                 //custom icons
        ERROR,                  //standard icon for an error
        WARNING,                //standard icon for a warning
        QUESTION,               //standard icon for a question
        INFO,                   //standard icon for an information
        ERROR_QUESTION          //standard icon for an error question
    }

    public BoxType boxType;

    public boolean active;

    private String mIdent;

    @Override
    public void dispatchCommand(Command.CommandBase cmd) {

        if (cmd instanceof Command.VMessageBoxCommand) {
            Command.VMessageBoxCommand cv = (Command.VMessageBoxCommand) cmd;
            // complexEndPart must match the selector taken from construct, so each box only reacts
            // to commands meant for it.
            if (cv.complexEndPart.equals(mIdent)) {
                if (cv.commandId == Command.CommandId.ciActivate) {
                    buttons = cv.buttons;
                    message = cv.message;
                    showDontAskBox = cv.showdontask;
                    title = cv.title;
                    boxType = BoxType.INFO;
                    // The type is an ordinal of BoxType; out-of-range values fall back to INFO.
                    // For example, 2 gives WARNING, while -1 or 9 gives INFO.
                    if (cv.type >= 0 && cv.type < BoxType.values().length) {
                        boxType = BoxType.values()[cv.type];
                    }
                    active = true;
                } else if (cv.commandId == Command.CommandId.ciComplete) {
                    // Completion only clears active and leaves the last message, title and buttons
                    // in place.
                    active = false;
                }
                notifyChanged();
            }
        }
    }

    @Override
    public String getSelector() {
        return mIdent;
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[]{Command.VMessageBoxCommand.class};
    }

    @Override
    public void construct(Command.VProxyServiceCommand command) {
        // The command's extra string becomes both the match key for commands and the selector this
        // object reports.
        mIdent = command.extra;
    }

}
