/*
 * Shows a file manager fragment rooted at "/" or, when the "vid" extra resolves, at
 * "/contacts/<id>", labelled with the contact's nickname. onStart asks the core to navigate to
 * "vfilemanager" and, when the VFileManager model is not yet in the data store, subscribes to
 * proxy-service commands. A ciShow for that target resets the fragment to the root path and ends
 * the subscription; onStop also unsubscribes. Back goes to the fragment first and otherwise closes
 * the screen and sends ciClose.
 */
package com.belmedex.client.activities;

import android.os.Bundle;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.adapters.SpinnerPathAdapter;
import com.belmedex.client.fragments.FileManagerFragment;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VFileManager;
import com.belmedex.client.model.VID;

public class FileManagerActivity extends BaseActivity implements CommandSubscriber {

    private FileManagerFragment mFilesManager;
    private SpinnerPathAdapter	mAdapter;
    private String				mRootPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without a data store there is nothing to browse, so the activity closes immediately.
        if(VDataStore.getInstance() == null) {
            finish();
            return;
        }
        
        mRootPath = "/";
                
        // get vid parameter from extras
        String vid = null;
        String name = null;

        if(getIntent() != null) {
            if(getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey("vid")) {
                    if(getIntent().getExtras().get("vid") != null) {
                    // The contact is looked up by full id first, then by the same id with a
                    // "vipolef:" prefix.
                    VID id = VID.fromString(getIntent().getExtras().get("vid").toString());
                    if(!id.isNull())
                        mRootPath = "/contacts/" + id.toString(true);
                    VContactList cl = VDataStore.getInstance().obtainObject(VContactList.class);
                    if (cl != null) {
                        VContactList.ContactItem ci = cl.getContact(id.fullID());
                        if (ci != null)
                            name = ci.formatNickName();
                        else {
                        	String fallback = "vipolef:" + id.toString(true);
                        	ci = cl.getContact(fallback);
                        	if (ci != null)
                        		name = ci.formatNickName();
                        }
                    }
                    // The vid for the path label is set only when a contact name was found, so
                    // putPath always gets both.
                    if(name != null)
                        vid = id.toString(true);
                }
            }
        }
                
        setContentView(R.layout.activity_filemanager);

        // On recreation the restored fragment is reused instead of replacing it.
        if (savedInstanceState == null) {
            mFilesManager = FileManagerFragment.newInstance(mRootPath);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.filesmanager_fragment_container,
                             mFilesManager, null).commit();
        } else {
            mFilesManager = (FileManagerFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.filesmanager_fragment_container);
        }

        if (vid != null && name != null && mFilesManager != null)
            mFilesManager.putPath(vid, name);
    }

    private void createCoreObject(){
        Command.VApplicationControllerCommand cm = new Command.VApplicationControllerCommand(Command.CommandId.ciNavigate);
        cm.target = "vfilemanager";

        CommandDispatcher.getInstance().sendCommand(cm);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public String getBelmedexEntity() {
        return "vfilemanager";
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onResume(){            
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Subscribing only when the model is missing means dispatchCommand sees ciShow just while
        // the file manager is still being created.
        if (VDataStore.getInstance() != null) {
            VFileManager fm = VDataStore.getInstance().obtainObject(VFileManager.class);
            if (fm == null) {
                CommandDispatcher.getInstance().subscribe(Command.VProxyServiceCommand.class, this);
            }
        }

        // create core object
        createCoreObject();
    }

    @Override
    public void onStop() {
        super.onStop();
        CommandDispatcher.getInstance().unsubscribe(Command.VProxyServiceCommand.class, this);
    }

    /**
     * Skips the fragment's own back handling and sends no ciClose, unlike onBackPressed.
     */
    void forceBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onBackPressed() {
        if(mFilesManager == null || !mFilesManager.onFragmentBackPressed()){
            super.onBackPressed();
            Command.VFileManagerCommand cm = new Command.VFileManagerCommand(Command.CommandId.ciClose);
            CommandDispatcher.getInstance().sendCommand(cm);
        }
    }

    @Override
    public void dispatchCommand(Command.CommandBase command) {
        if(command instanceof Command.VProxyServiceCommand){
            Command.VProxyServiceCommand cm = (Command.VProxyServiceCommand) command;
            if(command.commandId == Command.CommandId.ciShow){
                // Matches only the "vfilemanager" target, the same name getBelmedexEntity returns
                // and createCoreObject navigates to.
                String targetEntity = Command.CommandFactory.getClearTarget(cm.target);
                if(targetEntity != null && targetEntity.equals("vfilemanager")) {
                    if(mFilesManager != null) {
                        mFilesManager.setPath(mRootPath);
                    }
                    CommandDispatcher.getInstance().unsubscribe(Command.VProxyServiceCommand.class, this);
                }
            }
        }
    }

}
