package com.belmedex.client;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The command envelope every job rests on: target and id parsed, JSON read and written back.
 * Robolectric starts the app (and its engine) for these too, so AppRun quits it after each test.
 */
public class CommandTest extends AppRun {

    @Test
    public void complexTargetIsReadAndWrittenBack() throws Exception {
        Command.CommandBase cmd = Command.CommandFactory.Build("belmedex::VContactPage/belmedex:bob@chat.example", "send");
        assertTrue(cmd instanceof Command.VContactPageCommand);
        assertEquals(Command.CommandId.ciSend, cmd.commandId);
        assertEquals("belmedex:bob@chat.example", cmd.complexEndPart);
        cmd.fromJson("{\"vid\":\"belmedex:bob@chat.example\",\"content\":\"hello\"}");
        Command.VContactPageCommand page = (Command.VContactPageCommand) cmd;
        assertEquals("hello", page.content);
        String json = cmd.toJsonString();
        assertTrue(json, json.contains("\"content\":\"hello\""));

        Command.VContactPageCommand out = new Command.VContactPageCommand(Command.CommandId.ciSend, "belmedex:bob@chat.example");
        assertEquals("belmedex::VContactPage/belmedex:bob@chat.example", Command.CommandFactory.getString(out));

        // A registered target with a "/" before its "::" is a key of its own.
        assertTrue(Command.CommandFactory.Build("VSecurity/belmedex::VContactPage", "update") instanceof Command.VContactSecurityCommand);
    }

    @Test
    public void unknownTargetGivesNullAndUnknownIdIsKept() {
        assertNull(Command.CommandFactory.Build("nosuchtarget", "update"));
        Command.CommandBase cmd = Command.CommandFactory.Build("vcontactlist", "no_such_id");
        assertEquals(Command.CommandId.ciUnknown, cmd.commandId);
    }
}
