/*
 * Full-screen pager over the image files in the folder of the file named by the FILE_NAME extra,
 * opened at that file. getImages builds the list of canonical paths, and the adapter creates one
 * ImageDetailFragment per entry. The shared loader is sized to half the longer screen side and
 * backed by a cache using a quarter of app memory. getImageFetcher exposes it, and it is paused,
 * flushed and closed with the lifecycle.
 */
package com.belmedex.client.activities;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.fragments.ImageDetailFragment;
import com.belmedex.client.utils.ImageCache;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class ImageDetailActivity extends FragmentActivity implements View.OnClickListener {

    public static final String EXTRA_IMAGE = "extra_image";

    private ImagePagerAdapter mAdapter;
    private ImageLoader mImageLoader;
    private ViewPager mPager;
    private ArrayList<String> mImages;
    private String mCurrentFile;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {

        VEnvironment.isDebuggable();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_detail_pager);

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Uses the longer side so the size holds in either orientation. On a 1080 by 1920 screen,
        // height is 1920 / 2 = 960 pixels.
        int longerDimension = displayMetrics.heightPixels > displayMetrics.widthPixels ?
                displayMetrics.heightPixels : displayMetrics.widthPixels;
        final int height = longerDimension / 2;

        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(this, "images", "ImagesActivityCache");
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
        mImageLoader = ImageLoader.create("images", this, height, "ImagesActivity");
        mImageLoader.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageLoader.setImageFadeIn(false);

        // Must run before the adapter is built, because the page count is taken from mImages. A
        // null list gives zero pages.
        getImages();

        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImages != null ? mImages.size() : 0);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setPageMargin((int) getResources().getDimension(R.dimen.horizontal_page_margin));
        // Keeps two pages on each side of the current one, so up to five detail fragments exist at
        // once.
        mPager.setOffscreenPageLimit(2);

        getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Utils.hasHoneycomb()) {
            mPager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int state) {

                }
            });
            // Start low profile mode
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        // Open the pager on the file passed in to this activity
        if (mImages != null && mImages.contains(mCurrentFile)) {
            // Both mImages and mCurrentFile hold canonical paths, so the lookup matches even when
            // the extra was relative or went through links.
            mPager.setCurrentItem(mImages.indexOf(mCurrentFile));
        }
    }

    /**
     * mCurrentFile is reset to "" first, so it never matches when the extra is missing. If
     * listFiles returns null, the exception is logged and the list stays empty.
     */
    private void getImages() {

        mCurrentFile = "";

        // With no intent or no extra, mImages stays null and the pager is empty.
        if (getIntent() == null) return;
        if (getIntent().hasExtra("FILE_NAME") == false) return;

        String fileName = getIntent().getStringExtra("FILE_NAME");

        Log.d("", ">>> dbg " + fileName);

        try {

            // The list is created before any file work, so a missing file or an error leaves it
            // empty but not null.
            mImages = new ArrayList<>();
            File f = new File(fileName);

            if (f.exists()) {
                mCurrentFile = f.getCanonicalPath();

                Log.d("", ">>> dbg current = " + mCurrentFile);

                // Lists the chosen file's parent folder, so its sibling files become the other
                // pages.
                fileName = f.getParentFile().getAbsolutePath();

                File path = new File(fileName);

                Log.d("", ">>> dbg path = " + f.getParentFile().getAbsolutePath());

                File[] files = path.listFiles();

                for (int i = 0; i < files.length; i++) {

                    Log.d("", ">>> dbg file = " + files[i].getCanonicalPath());

                    // Keeps entries that Utils.isImage accepts and that still exist, in the order
                    // listFiles returned them.
                    if (Utils.isImage(files[i].getCanonicalPath())) {

                        File check = new File(files[i].getCanonicalPath());

                        if (check.exists()) {
                            mImages.add(files[i].getCanonicalPath());
                        }
                    }

                }
            }
        } catch (Exception ex) {
            Log.e("", "Failed to list images for " + fileName, ex);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        mImageLoader.setExitTasksEarly(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mImageLoader.setExitTasksEarly(true);
        mImageLoader.flushCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mImageLoader.closeCache();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is consumed with no action; every other item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public ImageLoader getImageFetcher() {
        return mImageLoader;
    }

    /**
     * The page count is fixed from the list size at construction, so later changes to mImages do
     * not change the number of pages.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            // Out-of-range positions get a fragment with an empty path rather than an exception.
            if (mImages != null && position >= 0 && position < mImages.size())
                return ImageDetailFragment.newInstance(mImages.get(position));

            return ImageDetailFragment.newInstance("");
        }
    }

    /**
     * Toggles low profile mode.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v) {
        // Reads the pager's current flags and switches between visible and low profile.
        final int vis = mPager.getSystemUiVisibility();
        if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }
}
