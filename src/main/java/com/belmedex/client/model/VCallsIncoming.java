/*
 * Keeps the pending incoming call requests in arrival order and updates them from incoming-call
 * commands, notifying observers after every command. Requests are matched by peer, and getRequest
 * returns the first request whose peer is equal to the one given.
 */
package com.belmedex.client.model;

import android.graphics.Bitmap;

import com.belmedex.client.Command;

import java.util.ArrayList;

/*
 * Incoming calls class (contain incoming calls requests)
 */

public class VCallsIncoming extends VObject {
	static public class VCallIncomingRequest {
		public VID peer;
		public String nickName;
		public boolean video;
		public boolean direct_tunnel;
		public Bitmap avatar;
		
		public VCallIncomingRequest(VID p) {
			avatar = null;
			peer = p;
		}
	}
	
	public ArrayList<VCallIncomingRequest> requests = new ArrayList<VCallIncomingRequest>();
	
	@Override
	protected void construct(Command.VProxyServiceCommand cmd) {
		
	}
	
	@Override
	public void dispatchCommand(Command.CommandBase cmd) {
		// The cast relies on getCommandsSubscribe listing only VCallsIncomingCommand; any other
		// command type passed here would throw ClassCastException.
		Command.VCallsIncomingCommand c = (Command.VCallsIncomingCommand) cmd;
		if (c.commandId == Command.CommandId.ciCreateElement) {
			// Always appends, so a second create for the same peer adds a duplicate, and
			// getRequest still finds the first one.
			VCallIncomingRequest request = new VCallIncomingRequest(VID.fromString(c.peer));
			requests.add(request);
		} else if (c.commandId == Command.CommandId.ciDestroyElement) {
			VCallIncomingRequest r = getRequest(VID.fromString(c.peer));
			if (r != null) requests.remove(r);
		} else if (c.commandId == Command.CommandId.ciUpdateElement) {
			VCallIncomingRequest r = getRequest(VID.fromString(c.peer));
			if (r != null) {
				r.nickName = c.nick;
				r.video = c.withvideo;
				r.direct_tunnel = c.direct_tunnel;
			}
		}
		notifyChanged();
	}
	
	public VCallIncomingRequest getRequest(VID p) {
		VCallIncomingRequest r = null;
		for (VCallIncomingRequest cr : requests) {
			if (cr.peer.equals(p)) { r = cr; break; }
		}
		return r;
	}
	
	@Override
	public Class<?>[] getCommandsSubscribe() {
		return new Class[]{Command.VCallsIncomingCommand.class};
	}
}
