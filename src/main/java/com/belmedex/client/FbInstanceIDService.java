package com.belmedex.client;

/**
 * Hands the Firebase push token to the core, which registers it with the server for this profile.
 */
public class FbInstanceIDService {

	/**
	 * Sends vpushnotifications:push_register_token {token}. Dropped like any command while the
	 * transport is not up yet.
	 */
	public static void sendRegistrationToServer(String token) {
		Command.VPushNotificationsCommand command = new Command.VPushNotificationsCommand(Command.CommandId.CiPushRegisterToken);
		command.token = token;
		CommandDispatcher.getInstance().sendCommand(command);
	}
}
