package com.belmedex.client;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.belmedex.client.model.VSearchContacts;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatNoteView;
import com.belmedex.client.views.custom.chat.ChatPasswordView;
import com.belmedex.client.views.custom.chat.ChatSmsView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the history, notes, passwords and calendar tests: taps in dialogs and
 * popup lists (their own windows), toolbar items that have only a title, typing into the rich
 * editor, and a second user to talk to.
 */
public abstract class OrganizerRun extends AppRun {

    /** Every window's root view, the newest last (activities, dialogs and popups). */
    @SuppressWarnings("unchecked")
    protected static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The shown view that reads this text in the newest window that has one, or null. */
    protected static View findShown(String label) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), label);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View find(View v, String label) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every text the activity's screen shows, one line per view (chat bubbles draw theirs from a TextLayoutView). */
    protected static String screenText(Activity activity) {
        StringBuilder b = new StringBuilder();
        collect(activity.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ChatSmsView) {
            layoutText(((ChatSmsView) v).getTextLayoutView(), b);
        }
        if (v instanceof ChatNoteView) {
            layoutText(((ChatNoteView) v).getTextLayoutView(), b);
        }
        if (v instanceof ChatPasswordView) {
            layoutText(((ChatPasswordView) v).getTitleView(), b);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), b);
            }
        }
    }

    private static void layoutText(TextLayoutView v, StringBuilder b) {
        if (v != null && v.getLayout() != null) {
            b.append(v.getLayout().getText()).append('\n');
        }
    }

    /** The shown view with this id in the newest window that has one (a dialog's field). */
    @SuppressWarnings("unchecked")
    protected static <V extends View> V windowView(int id) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) {
                return (V) v;
            }
        }
        throw new AssertionError("no shown view " + id);
    }

    /** Types into the field with this id of the newest window that shows one. */
    protected void typeInWindow(int id, String text) {
        EditText field = windowView(id);
        field.requestFocus();
        field.setText(text);
        follow();
    }

    /** Whether any shown window (a dialog or popup too) reads this text. */
    protected static boolean showsAnywhere(String label) {
        return findShown(label) != null;
    }

    /** Taps what reads this text in the newest window: a button, a row of a list, or its clickable parent. */
    protected Activity tap(String label) {
        View v = findShown(label);
        if (v == null) {
            throw new AssertionError("nothing shown reads \"" + label + "\"");
        }
        View child = v;
        while (child.getParent() instanceof View) {
            View parent = (View) child.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(child);
                list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
                advance(1000);
                return follow();
            }
            child = parent;
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        advance(1000);
        return follow();
    }

    /** Picks the toolbar item that has this title (items added in code have no id). */
    protected Activity menuTitled(Activity activity, String title) {
        Toolbar bar = toolbarWith(activity.getWindow().getDecorView(), title);
        if (bar == null) {
            throw new AssertionError("no toolbar item \"" + title + "\" on " + activity);
        }
        for (int i = 0; i < bar.getMenu().size(); i++) {
            MenuItem item = bar.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                // Items added by title alone share the id 0: the item itself is performed.
                ((android.support.v7.view.menu.MenuBuilder) bar.getMenu()).performItemAction(item, 0);
                break;
            }
        }
        return follow();
    }

    private static Toolbar toolbarWith(View v, String title) {
        if (v instanceof Toolbar && v.isShown()) {
            Toolbar bar = (Toolbar) v;
            for (int i = 0; i < bar.getMenu().size(); i++) {
                if (title.contentEquals(bar.getMenu().getItem(i).getTitle())) {
                    return bar;
                }
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Toolbar found = toolbarWith(g.getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into the text field inside a compound editor (VEditTextView holds an EditText). */
    protected void typeEditor(Activity activity, int id, String text) {
        EditText field = editText(view(activity, id));
        field.requestFocus();
        field.setText(text);
        follow();
    }

    protected static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText found = editText(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds the user to the contact list, as the search screen's add button does. */
    protected static void addContact(String login) {
        Command.VSearchContactsCommand add = new Command.VSearchContactsCommand();
        add.commandId = Command.CommandId.CiAddUsers;
        VSearchContacts.User user = new VSearchContacts.User();
        user.login = login;
        add.users.add(user);
        CommandDispatcher.getInstance().sendCommand(add);
        settle();
    }

    /** Sends a message to the contact, as the chat's send button does. */
    protected static void say(String vid, String text) {
        Command.VContactPageCommand send = new Command.VContactPageCommand(Command.CommandId.ciSend, vid);
        send.content = text;
        CommandDispatcher.getInstance().sendCommand(send);
        settle();
    }
}
