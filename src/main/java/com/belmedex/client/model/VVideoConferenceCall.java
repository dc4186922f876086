/*
 * Tracks one video conference call, chosen by the VID parsed in construct, which must run before
 * dispatchCommand or getSelector. dispatchCommand applies only those VPVideoConferenceCallCommand
 * updates whose complexEndPart equals vid.fullID(). For such commands it records the command id,
 * then the peer resolution, the added or removed peer, the mixer id or the mute flags. Observers
 * read m_lastCmdId together with m_peer_id and m_peer_nick to learn what changed.
 */
package com.belmedex.client.model;

import android.util.Log;

import com.belmedex.client.Command;

public class VVideoConferenceCall extends VObject {
	public int m_mixerId = 0;
	public boolean microphone_muted;
	public boolean speaker_muted;
    public VID vid;
    /**
     * Resolution of the peer held in m_peer_id, set only by a resolution-change command.
     */
    public int m_width = 0;
    public int m_height = 0;
    public Command.CommandId m_lastCmdId;
    public String m_peer_id;//id of last added/removed or resized peer
    public String m_peer_nick;//nick of last added/removed peer
    public int m_lastCameraId = -1;
    public int m_lastVideoWidth = 0;
    public int m_lastVideoHeight = 0;
    public boolean m_startVideoCapture = false;
    
	@Override
	public void construct(Command.VProxyServiceCommand command) {
        vid = VID.fromString(command.extra);
	}

	public void dispatchCommand(Command.CommandBase command) {
		if (command instanceof Command.VPVideoConferenceCallCommand) {
			Command.VPVideoConferenceCallCommand cmd = (com.belmedex.client.Command.VPVideoConferenceCallCommand) command;
			if (cmd.complexEndPart.equals(vid.fullID())) {
                // Recorded before the checks below, so a matching command whose peer fields are
                // null still updates m_lastCmdId while leaving the peer fields as they were.
                m_lastCmdId = cmd.commandId;
                if (cmd.commandId == Command.CommandId.ciPeerVideoResolutionChanged && cmd.peer_id != null) {
                    m_peer_id = cmd.peer_id;
                    m_width = cmd.width;
                    m_height = cmd.height;
                } else if ((cmd.commandId == Command.CommandId.ciVideoConferencePeerAdded || cmd.commandId == Command.CommandId.ciVideoConferencePeerRemoved) && cmd.peer_id != null && cmd.peer_nick != null) {
                    m_peer_id = cmd.peer_id;
                    m_peer_nick = cmd.peer_nick;
                } else if (cmd.commandId == Command.CommandId.ciVideoMixerID) {
                    Log.e("Video/", "[Video] mixer created " + cmd.mixer_id);
                    m_mixerId = cmd.mixer_id;
				} else if (cmd.commandId == Command.CommandId.ciUpdate) {
					microphone_muted = cmd.microphone_muted;
					speaker_muted = cmd.speaker_muted;
				} 
			}
			// Notifies for every command of this type, even ones addressed to another call.
			notifyChanged();
		}
	}

	public Class<?>[] getCommandsSubscribe() {
		return new Class<?>[] { Command.VPVideoConferenceCallCommand.class };
	}
    public String getSelector() {
        return vid.fullID();
    }
}
