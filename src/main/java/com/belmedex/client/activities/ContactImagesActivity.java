package com.belmedex.client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.R;
import com.belmedex.client.fragments.ImageDetailFragment;
import com.belmedex.client.model.VContactImages;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VFileManager;
import com.belmedex.client.model.VHistoryRecord.VFSItem;
import com.belmedex.client.utils.FilesUtils;
import com.belmedex.client.utils.ImageCache;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen pager over the images exchanged with one contact, opened at the image that was
 * clicked. Extras: "vid", "filename" (local path of the clicked image), "guid" (its history record)
 * and "serverId". The clicked image is shown at once; the contact's other images come from the
 * VContactImages object, which the core fills in answer to vcontactimages:update.
 */
public class ContactImagesActivity extends BaseActivity implements VContactImages.Listener, View.OnClickListener, CommandSubscriber {

    private ImageLoader mImageLoader;
    private ViewPager mPager;
    private ImagePagerAdapter mAdapter;
    private final ArrayList<String> mImages = new ArrayList<>();
    private String mVid;
    private String mFileName;
    private String mGuid;
    private String mServerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);

        if (getIntent() != null) {
            mVid = getIntent().getStringExtra("vid");
            mFileName = getIntent().getStringExtra("filename");
            mGuid = getIntent().getStringExtra("guid");
            mServerId = getIntent().getStringExtra("serverId");
        }

        // Same loader set-up as ImageDetailActivity: half the longer screen side.
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int longerDimension = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(this, "images", "ContactImagesActivityCache");
        cacheParams.setMemCacheSizePercent(0.25f);
        mImageLoader = ImageLoader.create("images", this, longerDimension / 2, "ContactImagesActivity");
        mImageLoader.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageLoader.setImageFadeIn(false);

        if (Utils.checkString(mFileName) && new File(mFileName).exists()) {
            mImages.add(mFileName);
        }

        mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setPageMargin((int) getResources().getDimension(R.dimen.horizontal_page_margin));
        mPager.setOffscreenPageLimit(2);

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        CommandDispatcher.getInstance().subscribe(Command.VFSEncryptedManagerCommand.class, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        VContactImages contactImages = VDataStore.getInstance() != null ?
                VDataStore.getInstance().obtainObject(VContactImages.class) : null;
        if (contactImages != null) {
            contactImages.setListener(this);
        }
        // Asks the core for the images of this contact; the answer arrives in onImagesLoaded.
        Command.VContactImagesCommand command = new Command.VContactImagesCommand(Command.CommandId.ciUpdate);
        command.vid = mVid;
        command.guid = mGuid;
        command.server_id = mServerId;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    @Override
    public void onStop() {
        VContactImages contactImages = VDataStore.getInstance() != null ?
                VDataStore.getInstance().obtainObject(VContactImages.class) : null;
        if (contactImages != null) {
            contactImages.setListener(null);
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageLoader.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        mImageLoader.setExitTasksEarly(true);
        mImageLoader.flushCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CommandDispatcher.getInstance().unsubscribe(Command.VFSEncryptedManagerCommand.class, this);
        mImageLoader.closeCache();
    }

    public ImageLoader getImageFetcher() {
        return mImageLoader;
    }

    /**
     * Keeps the images that are on this device (downloaded or decrypted), in the order given, and
     * stays on the image that was showing; an encrypted one is asked for decrypted and joins as it comes.
     */
    @Override
    public void onImagesLoaded(ArrayList<VFSItem> images) {
        String current = mImages.isEmpty() ? mFileName : mImages.get(mPager.getCurrentItem());
        ArrayList<String> paths = new ArrayList<>();
        if (images != null) {
            for (VFSItem item : images) {
                String path = localPathOf(item);
                if (path == null && item.is_encrypted)
                    VFileManager.decryptFile(FilesUtils.getRootForDecryptedFiles(this), null, item.guid, item.server_id, "gallery");
                if (path != null && !paths.contains(path)) {
                    paths.add(path);
                }
            }
        }
        // The clicked image stays even when the core's list does not hold it.
        if (Utils.checkString(mFileName) && !paths.contains(mFileName) && new File(mFileName).exists()) {
            paths.add(mFileName);
        }
        mImages.clear();
        mImages.addAll(paths);
        mAdapter.notifyDataSetChanged();
        if (current != null && mImages.contains(current)) {
            mPager.setCurrentItem(mImages.indexOf(current), false);
        }
    }

    @Override
    public void onUpdateFSItem(VFSItem fsItem) {
        String path = localPathOf(fsItem);
        if (path != null && !mImages.contains(path)) {
            mImages.add(path);
            mAdapter.notifyDataSetChanged();
        }
    }

    /** An encrypted image decrypted for the gallery joins it as it comes. */
    @Override
    public void dispatchCommand(Command.CommandBase command) {
        Command.VFSEncryptedManagerCommand c = (Command.VFSEncryptedManagerCommand) command;
        if (c.commandId == Command.CommandId.ciFileDecrypted && "gallery".equals(c.tag) && !mImages.contains(c.decrypted_file)) {
            mImages.add(c.decrypted_file);
            mAdapter.notifyDataSetChanged();
        }
    }

    private static String localPathOf(VFSItem item) {
        if (item == null)
            return null;
        String[] candidates = new String[]{item.decrypted_file, item.is_encrypted ? null : item.localPath};
        for (String path : candidates) {
            if (Utils.checkString(path) && Utils.isImage(path) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Toggles low profile mode, as in ImageDetailActivity.
     */
    @Override
    public void onClick(View v) {
        final int vis = mPager.getSystemUiVisibility();
        if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    public String getBelmedexEntity() {
        return ContactImagesActivity.class.getSimpleName();
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ImageDetailFragment.newInstance(mImages.get(position));
        }

        /**
         * Pages are rebuilt when the list changes, so each shows the path now at its position.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
