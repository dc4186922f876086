/*
 * Routes commands both ways: sendCommand hands outgoing commands to a transport Handler, and
 * incoming commands posted to the package handler reach subscribers registered for the command's
 * exact class. Subscriber lists hold weak references and are replaced, not edited, on subscribe
 * and unsubscribe, so a list being walked in dispatchCommand is never changed under it.
 * sendCommand has no effect until setTransportHandler supplies a handler.
 */
package com.belmedex.client;

import android.os.Handler;
import android.os.Message;

import com.belmedex.client.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

public class CommandDispatcher {
	private final static String TAG = "CommandDispatcher";

	private static CommandDispatcher instance = null;
	final private Object mLock = new Object();
	private Handler mTransportHandler = null;
	/**
	 * Keyed by command.getClass(), so a subscriber to a base class does not receive subclass
	 * commands.
	 */
	private Hashtable<Class<?>,ArrayList<WeakReference<CommandSubscriber>>> mSubscribers = new Hashtable<Class<?>,ArrayList<WeakReference<CommandSubscriber>>>();
	
	// Handler that dispatches received commands to subscribers.
	private static Handler mPackageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try {
				// A message whose obj is not a CommandBase is logged and dropped; obj is then
				// cleared so the recycled message no longer holds the command.
				Command.CommandBase cmd = (Command.CommandBase) (msg.obj);
				if (cmd!=null) {
					CommandDispatcher.getInstance().dispatchCommand(cmd);
				}
			} catch (ClassCastException ex) { Logger.error(TAG, "", ex);}
			msg.obj = null;
		}
	};
	
	public final synchronized void subscribe (Class<?> commandClass, CommandSubscriber subscriber) 
	{
		// The new subscriber goes first in the fresh list, so the latest is notified first;
		// subscribing the same object twice gives it two entries.
		ArrayList<WeakReference<CommandSubscriber>> subscribers = new ArrayList<WeakReference<CommandSubscriber>> ();
		
		subscribers.add(new WeakReference<CommandSubscriber>(subscriber));
		
		ArrayList<WeakReference<CommandSubscriber>> list = mSubscribers.get(commandClass);
		if (list!=null) {
			subscribers.addAll(list);
		}
		mSubscribers.put(commandClass, subscribers);
	}
	
	public final void unsubscribe (Class<?> commandClass, CommandSubscriber subscriber) 
	{
		synchronized (this)
		{
			ArrayList<WeakReference<CommandSubscriber>> list = mSubscribers.get(commandClass);
			if (list!=null) {
				ArrayList<WeakReference<CommandSubscriber>> subscribers = new ArrayList<WeakReference<CommandSubscriber>> (list);
				for (WeakReference<CommandSubscriber> ref : subscribers) {
					if (ref!=null && ref.get() != null) {
						// Only the first matching entry is removed.
						if (ref.get().equals(subscriber)) {
							subscribers.remove(ref);
							break;
						}
					}
				}
				mSubscribers.put(commandClass, subscribers);
			}
		}
	}
	
	public void dispatchCommand(Command.CommandBase command)
	{
		synchronized (this)
		{
			if (mSubscribers.containsKey(command.getClass()))
			{
				ArrayList<WeakReference<CommandSubscriber>> list = mSubscribers.get(command.getClass());
				if (list!=null) {
					// Each subscriber's exception is caught and logged so the rest still run;
					// delivery happens while holding the dispatcher's lock.
					for (WeakReference<CommandSubscriber> ref : list) {
						try {
							if (ref!=null && ref.get() != null ) {
								ref.get().dispatchCommand(command);
							}
						} catch (Exception ex) { Logger.error(TAG, "", ex);}
					}
				}
			}
		}
	}
	
	public void sendCommand(final Command.CommandBase command)
	{
		// Read once into a local so a concurrent setTransportHandler cannot change it between
		// check and use; with no handler the command is dropped silently.
		Handler transportHandler = mTransportHandler;
		if (transportHandler!=null)
		{
			Message msg = transportHandler.obtainMessage();
			msg.obj = command;
			transportHandler.sendMessage(msg);
		}
	}
	
	public final Handler getPackageHandler()
	{
		return mPackageHandler;
	}
	
	public final void setTransportHandler(Handler transportHandler)
	{
		mTransportHandler = transportHandler;
	}
	
	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public static synchronized CommandDispatcher getInstance()
	{
		if (instance==null) instance = new CommandDispatcher();
		return instance;
	}
}
