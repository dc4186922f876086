/*
 * Opens the calls screen by sending a navigate command with target "vcallsui" through the shared
 * CommandDispatcher, which decides how that target is handled.
 */
package com.belmedex.client.utils;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;

public class UtilsCalls
{
    public static void showCallsUI()
    {
        Command.VApplicationControllerCommand navigateCommand;
        navigateCommand = new Command.VApplicationControllerCommand(Command.CommandId.ciNavigate);
        navigateCommand.target = "vcallsui";

        CommandDispatcher.getInstance().sendCommand(navigateCommand);
    }
}
