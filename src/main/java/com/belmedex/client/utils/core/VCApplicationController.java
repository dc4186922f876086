/*
 * Sends a ciNavigate command with target "voptions" through the CommandDispatcher singleton, and
 * holds showFileStorageOptions, a public static flag that starts as false.
 */
package com.belmedex.client.utils.core;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;

public class VCApplicationController {

    public static boolean showFileStorageOptions = false;
	private VCApplicationController(){}

	public static void showOptions() {
		Command.VApplicationControllerCommand cmd = new Command.VApplicationControllerCommand(Command.CommandId.ciNavigate);
		cmd.target =  "voptions";
		CommandDispatcher.getInstance().sendCommand(cmd);
	}
}
