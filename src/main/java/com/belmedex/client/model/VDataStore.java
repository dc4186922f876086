/*
 * Registry of model objects driven by proxy-service commands. A create command's target is
 * cleaned, looked up in modelClassMap, and the class is instantiated, initialised with the
 * command, and stored under its class name, plus "/" and the selector when that is non-empty. A
 * destroy command rebuilds the same key to remove and destroy the stored object. Default objects
 * made in the constructor sit under the bare class name. Callers fetch objects with obtainObject
 * or obtainObjects, and register weakly held listeners that sendDataChangeNotify calls.
 */
package com.belmedex.client.model;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.utils.Logger;
import com.belmedex.client.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class VDataStore implements CommandSubscriber
{
	private static final String TAG = "VDataStore";
    /**
     * Null until setInstance is called; getInstance returns whatever was last set.
     */
    private static VDataStore instance;
    
    /**
     * Keys must equal what getClearTarget returns, and lookup is case-sensitive, so mixed forms
     * such as "VContactPage" and "vaddcontact" must match exactly; targets not listed are ignored
     * on both create and destroy.
     */
    private static HashMap<String, Class<? extends VObject>> modelClassMap = new HashMap<String, Class<? extends VObject>>();
	
	//KEY: class name, optionally followed by "/" and the selector
	private LinkedHashMap<String, VObject> mDataStore = new LinkedHashMap<String, VObject>();
    /**
     * Weak references keep the store from holding listeners reachable. CopyOnWriteArrayList
     * iterators walk a snapshot, so entries can be added or removed while a notification loop
     * runs.
     */
    private CopyOnWriteArrayList<WeakReference<VDataChangeListener>> mDataChangeListeners = new CopyOnWriteArrayList<WeakReference<VDataChangeListener>>();
    
    /*Create model mapping table*/
    static
    {
    	modelClassMap.put("vopenprofiledialog", VOpenProfile.class);
    	modelClassMap.put("VContactPage", VContactPage.class);
    	modelClassMap.put("vnewprofiledialog", VNewProfile.class);
    	modelClassMap.put("vasknewsecretdialog", VAskNewSecret.class);
    	modelClassMap.put("vaddcontact", VAddContact.class);
    	modelClassMap.put("vsynch", VSynch.class);
    	modelClassMap.put("vfilescopy", VFilesCopy.class);
    	modelClassMap.put("vcallsincomingui", VCallsIncoming.class);
    	modelClassMap.put("vcallsui", VCalls.class);
    	modelClassMap.put("vaccountsecurity", VAccountSecurity.class);
    	modelClassMap.put("VSecurity/belmedex::VContactPage", VContactSecurity.class);
    	modelClassMap.put("vaccountinfo", VAccountInfo.class);
    	modelClassMap.put("VMessageBox", VMessageBox.class);
    	modelClassMap.put("VContactInfo", VContactInfo.class);
    	modelClassMap.put("vpasswordmanager", VPasswordManager.class);
    	modelClassMap.put("VCallUI", VVideoCall.class);
    	modelClassMap.put("VConferenceCallUI", VVideoConferenceCall.class);
    	modelClassMap.put("vsubscriptions", VSubscriptions.class);
    	modelClassMap.put("VNewsManager", VNewsManager.class);
    	modelClassMap.put("vnotificationmanager", VNotificationManager.class);
    	modelClassMap.put("voptions", VOptions.class);
    	modelClassMap.put("VHistoryView", VHistoryView.class);
    	modelClassMap.put("VHistoryNavigation", VHistoryNavigation.class);
    	modelClassMap.put("VHistory", VHistory.class);
    	modelClassMap.put("vmemories", VMemories.class);
    	modelClassMap.put("vaudioplayer", VAudioPlayer.class);
    	modelClassMap.put("vaudiorecorder", VAudioRecorder.class);
    	modelClassMap.put("vserversettingsdialog", VServerSettings.class);
    	modelClassMap.put("vsocks5dialog", VSocks5Dialog.class);
    	modelClassMap.put("vfilemanager", VFileManager.class);
    	modelClassMap.put("vrecentfiles", VRecentFiles.class);
    	modelClassMap.put("vasksmscodedialog", VAskSmsCode.class);
    	modelClassMap.put("vsetsmsphonedialog", VSetSmsPhone.class);
    	modelClassMap.put("vtempfileloader", VTempFileLoader.class);
    	modelClassMap.put("vcalendarmanager", VCalendar.class);
    	modelClassMap.put("vremindershandler", VRemindersHandler.class);
    	modelClassMap.put("vmediaconferenceui", VMediaConference.class);
    	modelClassMap.put("vstartdialog", VStartDialog.class);
    	modelClassMap.put("vhttpclient", VHttpClient.class);
    	modelClassMap.put("vasksecretdialog", VAskSecret.class);
    	modelClassMap.put("vsearchcontacts", VSearchContacts.class);  	
    	modelClassMap.put("vchecknews", VCheckNews.class);    	
    	modelClassMap.put("vcontactimages", VContactImages.class);
    	modelClassMap.put("vcheckcertificates", VCheckCertificates.class);
        modelClassMap.put("vuserinfoview", VUserInfoView.class);
        modelClassMap.put("vusersbrowser", VUsersBrowser.class);
        modelClassMap.put("vunlockdialog", VUnlockDialog.class);        
    }

    /**
     * The seven default objects are stored under their bare class names, so obtainObject(Class)
     * without a selector finds them.
     */
    public VDataStore()
    {
    	//Create and insert default objects
    	
        //VAccount
        VAccount account = new VAccount();
        account.init(null);
        mDataStore.put(account.getClass().getName(), account);
        
        //VContactList
        VContactList contactList = new VContactList();
        contactList.init(null);
        mDataStore.put(contactList.getClass().getName(), contactList);
        
        //VNewsManager
        VNewsManager newsManager = new VNewsManager();
        newsManager.init(null);
        mDataStore.put(newsManager.getClass().getName(), newsManager);
        
        //VNotificationManager
        VNotificationManager notificationManager = new VNotificationManager();
        notificationManager.init(null);
        mDataStore.put(notificationManager.getClass().getName(), notificationManager);
        
        //VRecentFiles
        VRecentFiles recentFiles = new VRecentFiles();
        recentFiles.init(null);
        mDataStore.put(recentFiles.getClass().getName(), recentFiles);

        //VTempFileLoader
        VTempFileLoader tempFileLoader = new VTempFileLoader();
        tempFileLoader.init(null);
        mDataStore.put(tempFileLoader.getClass().getName(), tempFileLoader);
        
        //VRemindersHandler
        VRemindersHandler remindersHandler = new VRemindersHandler();
        remindersHandler.init(null);
        mDataStore.put(remindersHandler.getClass().getName(), remindersHandler);
        
        // Subscribed last, after the defaults are in place, so create and destroy commands only
        // arrive once the store is filled.
        CommandDispatcher.getInstance().subscribe(Command.VProxyServiceCommand.class, this);
    }
    

    /**
     * Each call adds a new weak reference, so registering the same listener twice makes it
     * notified twice.
     */
    public void setOnDataCacheListener(VDataChangeListener listener){
    	mDataChangeListeners.add(new WeakReference<VDataChangeListener>(listener));
    }
    
    public void removeOnDataCacheListener(VDataChangeListener listener){
    	//delete found listener
    	mDataChangeListeners.remove(listener);
    	
		//delete all references that still point to the listener
		for (WeakReference<VDataChangeListener> l : mDataChangeListeners)
		{
			if (l.get() == null)
				continue;
			if (l.get().equals(listener))
				mDataChangeListeners.remove(l);
		}
    }
    
    /**
     * Calls every live listener in registration order; references whose listener was collected are
     * skipped but stay in the list.
     */
    public void sendDataChangeNotify(Object data){
    	for (WeakReference<VDataChangeListener> listener : mDataChangeListeners)
        {
        	VDataChangeListener l = listener.get();
        	if (l == null)
				continue;
        	
            l.onDataChange(data);
        }
    }

    public static
    synchronized void setInstance(VDataStore instance)
    {
    	VDataStore.instance = instance;
    }
    
	public static
    VDataStore getInstance()
    {
    	return VDataStore.instance; 
    }
	
	@Override
	public
	void dispatchCommand(Command.CommandBase cmd)
	{
		if (cmd instanceof Command.VProxyServiceCommand)
		{
			Command.VProxyServiceCommand command = (Command.VProxyServiceCommand) cmd;
			// Command ids other than ciCreate and ciDestroy are ignored.
			if (cmd.commandId == Command.CommandId.ciCreate)
			{
				constructObject(command);
			}
			else if (cmd.commandId == Command.CommandId.ciDestroy)
			{
				destroyObject(command);
			}
		}
	}

	private
	void constructObject(Command.VProxyServiceCommand cmd)
	{
		String onlyBasePart = Command.CommandFactory.getClearTarget(cmd.target);
		Class<? extends VObject> clazz = modelClassMap.get(onlyBasePart);
		if (clazz != null)
		{
			VObject object = null;
			try
			{
				// newInstance needs an accessible no-argument constructor; if it fails, the error
				// is logged and the command is dropped.
				object = clazz.newInstance();
			}
			catch (InstantiationException e)
			{
				Logger.error(TAG, "constructObject", e);
			}
			catch (IllegalAccessException e)
			{
				Logger.error(TAG, "constructObject", e);
			}
			if (object != null)
			{
				object.init(cmd);
                // Example: a VContactPage with selector "abc" is stored under
                // "com.belmedex.client.model.VContactPage/abc"; an empty selector gives the bare
                // class name. A second create with the same key replaces the first object without
                // destroying it.
                String key = clazz.getName();
                if (Utils.checkString(object.getSelector()))
    				key = key.concat("/").concat(object.getSelector());
                
                mDataStore.put(key, object);
			}
		}
	}

	private void destroyObject(Command.VProxyServiceCommand cmd)
	{
		// A temporary instance is built and initialised with the destroy command so its selector
		// rebuilds the same key the create command produced.
		String onlyBasePart = Command.CommandFactory.getClearTarget(cmd.target);
		Class<? extends VObject> clazz = modelClassMap.get(onlyBasePart);
		if (clazz == null)
			return;
		
		VObject object = null;
		try 
		{
			object = clazz.newInstance();
		}
		catch (InstantiationException e)
		{
			Logger.error(TAG, "constructObject", e);
		}
		catch (IllegalAccessException e)
		{
			Logger.error(TAG, "constructObject", e);
		}
		if (object != null)
		{
			object.init(cmd);
            String key = clazz.getName();
            if (Utils.checkString(object.getSelector()))
    			key = key.concat("/").concat(object.getSelector());
            
            // If no object is stored under the key, nothing is removed or destroyed here.
            VObject removedObj = mDataStore.remove(key);
            
            if (removedObj != null)
            	removedObj.destroy();
            
            //notify about object removed
            object.notifyChanged();
            object.destroy();
		}
	}
	
    /**
     * Uses the bare class name, so it finds only objects stored without a selector, such as the
     * constructor's defaults; otherwise it returns null.
     */
    public <T extends VObject> T obtainObject(Class<T> classOfT)
    {
    	String key = classOfT.getName();
    	@SuppressWarnings("unchecked")
		T obj = (T)mDataStore.get(key);
    	return obj;
    }	
	
	/**
	 * The "/" is appended even for an empty selector, giving a key ending in "/" that
	 * constructObject never stores, so that call returns null.
	 */
	public <T extends VObject> T obtainObject(
            Class<T> classOfT,
            String selector
            )
    {
        String key = classOfT.getName().concat("/").concat(selector);
        @SuppressWarnings("unchecked")
		T obj = (T)mDataStore.get(key);
        
        return obj;
    }
	
	/**
	 * Compares exact classes, so subclasses are not included; matches come in insertion order, and
	 * null rather than an empty array is returned when there are none.
	 */
	public <T extends VObject> T[] obtainObjects(Class<T> classOfT)
    {
		ArrayList<VObject> foundObjects = new ArrayList<VObject>();
		
		Iterator<Map.Entry<String, VObject>> it = mDataStore.entrySet().iterator();
    	
    	while (it.hasNext())
    	{
    		Map.Entry<String, VObject> object = it.next();
    		
    		if (object.getValue().getClass() == classOfT)
    		{
    			foundObjects.add(object.getValue());
    		}
    	}
    	
    	//create array for return
    	if (foundObjects.size() > 0)
    	{
    		@SuppressWarnings("unchecked")
			T[] result = (T[]) Array.newInstance(classOfT, foundObjects.size());
        	foundObjects.toArray(result);
    		return result;	
    	}
    	else
    	{
    		return null;
    	}
    }
}
