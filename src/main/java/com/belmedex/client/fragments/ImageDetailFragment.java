package com.belmedex.client.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belmedex.client.activities.ContactImagesActivity;
import com.belmedex.client.activities.ImageDetailActivity;
import com.belmedex.client.utils.ImageLoader;

/**
 * One page of an image pager: shows the image file given to newInstance, loaded through the host
 * activity's ImageLoader. A click on the image goes to the host when it is a View.OnClickListener
 * (ImageDetailActivity toggles low profile mode with it).
 */
public class ImageDetailFragment extends Fragment {

    private static final String IMAGE_DATA_EXTRA = "extra_image_data";

    private String mImagePath;
    private ImageView mImageView;

    public static ImageDetailFragment newInstance(String imagePath) {
        final ImageDetailFragment fragment = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, imagePath);
        fragment.setArguments(args);
        return fragment;
    }

    public ImageDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImagePath = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mImageView = new ImageView(getActivity());
        mImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return mImageView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ImageLoader imageLoader = null;
        if (getActivity() instanceof ImageDetailActivity) {
            imageLoader = ((ImageDetailActivity) getActivity()).getImageFetcher();
        } else if (getActivity() instanceof ContactImagesActivity) {
            imageLoader = ((ContactImagesActivity) getActivity()).getImageFetcher();
        }
        // An empty path (a position outside the list) leaves the page blank.
        if (imageLoader != null && mImagePath != null && mImagePath.length() > 0) {
            imageLoader.loadImage(mImagePath, mImageView);
        }

        if (getActivity() instanceof View.OnClickListener) {
            mImageView.setOnClickListener((View.OnClickListener) getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mImageView != null) {
            mImageView.setImageDrawable(null);
        }
    }
}
