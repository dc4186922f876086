/*
 * Tracks one video call, chosen by the VID that construct parses from the command's extra string.
 * construct must run before dispatchCommand or getSelector, since both read vid. dispatchCommand
 * applies VPVideoCallCommand updates (peer resolution, mixer id, mute flags) only when the
 * command's complexEndPart equals vid.fullID().
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;

public class VVideoCall extends VObject {
	public int m_width = 0;
	public int m_height = 0;
	public int m_mixerId = 0;
	public boolean microphone_muted;
	public boolean speaker_muted;
    public int m_lastCameraId = -1;
    public int m_lastVideoWidth = 0;
    public int m_lastVideoHeight = 0;
    public VID vid;
    public boolean m_startVideoCapture = false;
    
	@Override
	public void construct(Command.VProxyServiceCommand command) {
        vid = VID.fromString(command.extra);
	}

	public void dispatchCommand(Command.CommandBase command) {
		if (command instanceof Command.VPVideoCallCommand) {
			Command.VPVideoCallCommand cmd = (com.belmedex.client.Command.VPVideoCallCommand) command;
			if (cmd.complexEndPart.equals(vid.fullID())) {
				if (cmd.commandId == Command.CommandId.ciPeerVideoResolutionChanged) {
					m_width = cmd.width;
					m_height = cmd.height;
				} else if (cmd.commandId == Command.CommandId.ciVideoMixerID) {
					m_mixerId = cmd.mixer_id;
				} else if (cmd.commandId == Command.CommandId.ciUpdate) {
					microphone_muted = cmd.microphone_muted;
					speaker_muted = cmd.speaker_muted;
				}
			}
			// Runs for every VPVideoCallCommand, including ones for other calls and unhandled
			// command ids, so observers may be notified with nothing changed.
			notifyChanged();
		}
	}

	public Class<?>[] getCommandsSubscribe() {
		return new Class<?>[] { Command.VPVideoCallCommand.class };
	}
    public String getSelector() {
        return vid.fullID();
    }
}
