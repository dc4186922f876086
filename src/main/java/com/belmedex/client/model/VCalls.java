/*
 * Tracks the current calls and the call-wide audio and conference state, and keeps a call
 * notification service bound while calls exist. Regular and conference participants sit in two
 * separate ordered collections keyed by peer. dispatchCommand applies participant commands and
 * call-wide commands, then in every case runs VCCalls.checkAudio, notifies observers and calls
 * updateIcon. updateIcon binds the service when VCCalls reports calls, and otherwise hides it and
 * unbinds.
 */
package com.belmedex.client.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belmedex.client.ActiveCallsNotificationsService;
import com.belmedex.client.App;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.utils.core.VCCalls;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/*
 * Calls class (contain interface to control calls direction and state)
 */

public class VCalls extends VObject {
	private String mVoiceType = "normal";
	private boolean mWithVideo = false;
	private boolean mSpeaker;
	private boolean mConferenceHold;
	private int mConferenceStatus;
	private String mConferenceMessage;
	private boolean microphone_muted = false;
	private boolean speaker_muted = false;

	private ActiveCallsNotificationsService mBoundService;
	private boolean mIsBound = false;
	
	/**
	 * onServiceConnected checks the call count again, since calls may have ended while binding was
	 * pending, and with none left it hides and unbinds at once; onServiceDisconnected clears both
	 * fields so the next showIcon binds again.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((ActiveCallsNotificationsService.LocalBinder)service).getService();
			if (VCCalls.getCallsCount() == 0) hideIcon(); else mBoundService.show();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
			mIsBound = false;
		}
	};

	/**
	 * mIsBound is set as soon as bindService returns, before the connection arrives, so repeated
	 * updateIcon calls do not bind twice; if bindService throws, the flag stays false and the
	 * exception is swallowed.
	 */
	void doBindService() {
		try {
			if (mIsBound) return;
			App.sApp.get().bindService(new Intent(App.sApp.get(), ActiveCallsNotificationsService.class), mConnection, Context.BIND_AUTO_CREATE);
			mIsBound = true;
		} catch (Exception ignored) {}
	}

	void doUnbindService() {
		try {
			if (mIsBound) {
				App.sApp.get().unbindService(mConnection);
				mIsBound = false;
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Does nothing until the service is connected; a hide needed while binding is still pending is
	 * handled by onServiceConnected instead.
	 */
	private void hideIcon() {
		if (mBoundService != null) {
			mBoundService.hide();
			doUnbindService();	
		}
	}

	private void showIcon() {
		doBindService();
	}
	
	public void updateIcon() {
		// Decides from VCCalls.getCallsCount rather than from this object's own collections.
		if (VCCalls.getCallsCount() > 0) showIcon(); else hideIcon(); 
	}
	
	static public class VCallsParticipant {
		public VID peer;
		public String status;
		public String duration;
		public String userId;
		public String nickName;
		
		public boolean active;
		public boolean accepted;
		public boolean recording;
		public boolean holding;
		public boolean peer_hold;
		public boolean incoming;
		public boolean finishEnabled;
		public boolean withVideo;
		public boolean directTunnel;
		public boolean inCoference;
		
		public long startTime;
		public boolean speaker;
		
		
		public VCallsParticipant(String p) {
			peer = VID.fromString(p);
		}
	}
	
	// List of current calls
	public static class CallsCollection extends LinkedHashMap<VID, VCallsParticipant> {
		private static final long serialVersionUID = 8112818484385189203L;

		/**
		 * A participant whose peer equals an existing key replaces that entry, and LinkedHashMap
		 * keeps the original insertion position for the replaced key.
		 */
		public void put(VCallsParticipant p) {
			this.put(p.peer, p);
		}
		
		public void remove(VCallsParticipant p) {
			this.remove(p.peer);
		}
		
		public void remove(String p) {
			this.remove(VID.fromString(p));
		}		
		
		/**
		 * The index follows insertion order; the keys are copied into an array on each call, and
		 * an out-of-range index gives null instead of throwing.
		 */
		public VCallsParticipant get(int index) {
			Object[] vps = this.keySet().toArray();
			if (index < 0 || index >= vps.length) return null;
			return this.get(vps[index]);
		}	
		
		/**
		 * Returns a new list, so changes made to it do not affect the collection.
		 */
		public ArrayList<VCallsParticipant> getCalls() {
			return new ArrayList<VCallsParticipant>(this.values());
		}
	}
	
	public String getVoiceType() { return mVoiceType; }
	public boolean getSpeaker() { return mSpeaker; }
	public boolean isMicrophoneMuted() { return microphone_muted; }
	public boolean isSpeakerMuted() { return speaker_muted; }

	public boolean withVideo() { return mWithVideo; }

	public boolean getConferenceHold() { return mConferenceHold; }
	public int getConferenceStatus() { return mConferenceStatus; }
	public String getConferenceMessage() { return mConferenceMessage; }
	
	private CallsCollection calls = new CallsCollection();
	
	@Override
	protected void construct(Command.VProxyServiceCommand cmd) {
		
	}
	
	
	// List of current conference calls
	private CallsCollection conferenceCalls = new CallsCollection();
	
	// Dispatch command with examine events and commit changes to observers
	@Override
	public void dispatchCommand(Command.CommandBase cmd) {
		if (cmd instanceof Command.VCallsParticipantCommand) {
			Command.VCallsParticipantCommand c = (Command.VCallsParticipantCommand) cmd;

			// Creates a participant with only its peer set; a repeated create for the same peer
			// replaces the old entry and discards its fields.
			if (c.commandId == Command.CommandId.ciCreate) {
				VCallsParticipant p = new VCallsParticipant(c.peer);
				if (c.inconference) 
					conferenceCalls.put(p);
				else 
					calls.put(p);
			} else if (c.commandId == Command.CommandId.ciDestroy) {
				if (c.inconference) 
					conferenceCalls.remove(c.peer);
				else
					calls.remove(c.peer);
				// Once VCCalls reports no calls left, a VCallsCommand with ciHide is sent through
				// the dispatcher.
				if (VCCalls.getCallsCount() == 0) {
					Command.VCallsCommand cc = new Command.VCallsCommand(Command.CommandId.ciHide);
					CommandDispatcher.getInstance().sendCommand(cc);
				}
			} else if (c.commandId == Command.CommandId.ciUpdate) {
				VCallsParticipant p = null;
				if (c.inconference) 
					p = getConferenceCall(c.peer);
				else 
					p = getCall(c.peer);

				// An update for a peer that is not in the chosen collection is ignored.
				if (p != null) {
					p.status = c.status;
					p.duration = c.duration;
					p.userId = c.user_id;
					p.nickName = c.nick;
					p.active = c.active;
					p.accepted = c.accepted;
					p.recording = c.recording;
					p.holding = c.hold;
					p.peer_hold = c.peer_hold;
					p.incoming = c.incoming;
					p.finishEnabled = c.finish_enabled;
					p.withVideo = c.withvideo;
					p.directTunnel = c.direct_tunnel;
					p.startTime = c.start_time;
				}
			}
		} else if (cmd instanceof Command.VCallsCommand) {
			Command.VCallsCommand c = (Command.VCallsCommand) cmd;
			
			if (c.commandId == Command.CommandId.ciUpdate) {
				mConferenceHold = c.conference_hold;
				mWithVideo = c.withvideo;
				mConferenceStatus = c.conference_status;
				mConferenceMessage = c.conference_msg;
				mVoiceType = c.voice_mode;
				mSpeaker = c.speaker;
				microphone_muted = c.microphone_muted;
				speaker_muted = c.speaker_muted;
			}
		}
		
		// Check audio functions
		VCCalls.checkAudio();

		// Notify observers about changes
		notifyChanged();
		// Runs after every command, including commands this method otherwise ignores.
		updateIcon();
	}
	
	@Override
	public Class<?>[] getCommandsSubscribe() {
		return new Class[]{Command.VCallsCommand.class,Command.VCallsParticipantCommand.class};
	}
	
	/**
	 * Counts only non-conference calls.
	 */
	public int getCallsCount() {return calls.size();}
	
	// Get call by order number
	public VCallsParticipant getCall(int index) {
		return calls.get(index);
	}
	
	// Get call by VID
	public VCallsParticipant getCall(VID p) {
		return calls.get(p);
	}
	
	// Get call by peer string
	public VCallsParticipant getCall(String p) {
		return calls.get(VID.fromString(p));
	}
	
	/**
	 * Returns the live collection, not a copy.
	 */
	public CallsCollection getConferenceCalls() {return conferenceCalls;}
	
	public int getConferenceCallsCount() {return conferenceCalls.size();}
	
	// Get conference call by order number
	public VCallsParticipant getConferenceCall(int index) {
		return conferenceCalls.get(index);
	}
	
	// Get conference call by VID
	public VCallsParticipant getConferenceCall(VID p) {
		return conferenceCalls.get(p);
	}
	
	// Get conference call by peer string
	public VCallsParticipant getConferenceCall(String p) {
		return conferenceCalls.get(VID.fromString(p));	
	}
}
