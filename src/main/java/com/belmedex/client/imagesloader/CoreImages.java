package com.belmedex.client.imagesloader;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.imagesloader.task.FSItemImageTask;
import com.belmedex.client.model.VFileManager;
import com.belmedex.client.utils.Utils;

import java.io.File;
import java.util.HashMap;

/**
 * Asks the core to decrypt the files of ImagesLoader's tasks into the loader's files folder. Each
 * request carries its own tag; the matching file_decrypted reply stores the decrypted path in the
 * task's item and hands the task back through the listener. Runs on the main thread.
 */
public class CoreImages implements CommandSubscriber {

    private static final String TAG_PREFIX = "images_loader_";

    public interface Listener {
        void onImageLoaded(FSItemImageTask task);
    }

    private Listener mListener;
    private HashMap<String, FSItemImageTask> mWaiting = new HashMap<>();

    public void subscribe() {
        CommandDispatcher.getInstance().subscribe(Command.VFSEncryptedManagerCommand.class, this);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * A later request for the same file replaces the waiting task.
     */
    public void decryptFile(FSItemImageTask task) {
        String tag = TAG_PREFIX + task.getFSItem().guid;
        mWaiting.put(tag, task);
        File root = ImagesLoader.getInstance() == null ? null : ImagesLoader.getInstance().getFilesDir();
        VFileManager.decryptFile(root == null ? null : root.getAbsolutePath(), null,
                task.getFSItem().guid, task.getFSItem().server_id, tag);
    }

    @Override
    public void dispatchCommand(Command.CommandBase command) {
        if (!(command instanceof Command.VFSEncryptedManagerCommand))
            return;
        Command.VFSEncryptedManagerCommand c = (Command.VFSEncryptedManagerCommand) command;
        if (c.commandId != Command.CommandId.ciFileDecrypted || c.tag == null)
            return;
        FSItemImageTask task = mWaiting.remove(c.tag);
        if (task == null || !Utils.checkString(c.decrypted_file))
            return;
        task.getFSItem().decrypted_file = c.decrypted_file;
        if (mListener != null)
            mListener.onImageLoaded(task);
    }
}
