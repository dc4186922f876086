/*
 * Static wrappers that control audio playback by sending a VAudioPlayerCommand, one command id per
 * action, through the CommandDispatcher singleton. audioPlayer() returns the stored VAudioPlayer,
 * or null when VDataStore is absent.
 */
package com.belmedex.client.utils.core;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.model.VAudioPlayer;
import com.belmedex.client.model.VDataStore;

public class VCAudioPlayer {
	private VCAudioPlayer(){
		
	}
	
	public static VAudioPlayer audioPlayer() {
		if (VDataStore.getInstance() != null)
			return VDataStore.getInstance().obtainObject(VAudioPlayer.class);
		return null;
	}
	
	public static void setSpeakerOn(boolean on) {
		// The stored speaker flag is set only when a player exists, but the ciChangeOutput command
		// is sent in every case.
		if (audioPlayer() != null) {
			audioPlayer().speaker = on;
		}
		Command.VAudioPlayerCommand playerCmd = new Command.VAudioPlayerCommand(Command.CommandId.ciChangeOutput);
		playerCmd.speaker = on;
		CommandDispatcher.getInstance().sendCommand(playerCmd);
	}

	public static void stop() {
		Command.VAudioPlayerCommand playerCmd = new Command.VAudioPlayerCommand(Command.CommandId.ciStop);
		CommandDispatcher.getInstance().sendCommand(playerCmd);
	}

	public static void play() {
		Command.VAudioPlayerCommand playerCmd = new Command.VAudioPlayerCommand(Command.CommandId.ciPlay);
		CommandDispatcher.getInstance().sendCommand(playerCmd);
	}

	public static void pause() {
		Command.VAudioPlayerCommand playerCmd = new Command.VAudioPlayerCommand(Command.CommandId.ciPause);
		CommandDispatcher.getInstance().sendCommand(playerCmd);
	}

	public static void resume() {
		Command.VAudioPlayerCommand playerCmd = new Command.VAudioPlayerCommand(Command.CommandId.ciResume);
		CommandDispatcher.getInstance().sendCommand(playerCmd);
	}

	public static void seek(int position) {
		Command.VAudioPlayerCommand playerCmd = new Command.VAudioPlayerCommand(Command.CommandId.ciSeek);
		// The seek target goes in the command's duration field, with no range check here.
		playerCmd.duration = position;
		CommandDispatcher.getInstance().sendCommand(playerCmd);
	}
}
