/*
 * Shows one editable image for the hosting GalleryImageEditorActivity, which it registers with
 * when attached. A bitmap supplied before the view exists is held in mImageStore and applied once
 * onCreateView runs; crop and rotate go straight to the GalleryEditableImageView, so they need the
 * view to exist. The file name is kept in the arguments so it survives recreation.
 */
package com.belmedex.client.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.R;
import com.belmedex.client.activities.GalleryImageEditorActivity;

public class GalleryImageEditorFragment extends Fragment {

    /**
     * Each rotate step turns the image by 90 degrees.
     */
    protected final int ANGLE_ROTATION = 90;

    private GalleryImageEditorActivity.GalleryEditableImageView mImageView;
    private Bitmap mImageStore;
    private String mFileName = "";
    private static final String ARG_FILE_NAME = "file_name";
    /**
     * The file name is kept in a field and in the arguments.
     */
    public static GalleryImageEditorFragment newInstance(String fileName) {
        GalleryImageEditorFragment fragment = new GalleryImageEditorFragment();
        fragment.mFileName = fileName;
        Bundle args = new Bundle();
        args.putString(ARG_FILE_NAME, fileName);
        fragment.setArguments(args);
        return fragment;
    }

    public GalleryImageEditorFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment starts with an empty name, so it is read back from the arguments
        // here.
        if (getArguments() != null && getArguments().containsKey(ARG_FILE_NAME)) {
            mFileName = getArguments().getString(ARG_FILE_NAME);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_gallery_image_editor, container, false);
        mImageView = (GalleryImageEditorActivity.GalleryEditableImageView) inflatedView.findViewById(R.id.editable_image);
        // A bitmap buffered before the view existed is applied now and the buffer is cleared.
        if (mImageStore != null) {
            mImageView.setImageBitmap(mImageStore);
            mImageStore = null;
        }
        return inflatedView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof GalleryImageEditorActivity) {
            ((GalleryImageEditorActivity)context).fragmentAttached(this);
        }
    }

    /**
     * Before onCreateView, the bitmap is only buffered and shown once the view is created.
     */
    public void setEditorImage(Bitmap editImgBitmap) {
        if (null == mImageView) {
            mImageStore = editImgBitmap;
        } else {
            mImageView.setImageBitmap(editImgBitmap);
        }
    }

    /**
     * Once the view exists it is the source of truth, so edits made through it are included;
     * before that, the buffered bitmap is returned.
     */
    public Bitmap getEditorImage() {
        Bitmap result = mImageStore;
        if (mImageView != null) {
            result = mImageView.getBitmap();
        }
        return result;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Sets the crop rectangle on the view, then applies it; the result is whatever makeCropped
     * reports.
     */
    public boolean makeCropRect(RectF cropRect) {
        mImageView.setCropRect(cropRect);
        return mImageView.makeCropped();
    }

    public boolean makeRotated(boolean left) {
        // left gives +90 and right gives -90.
        int rotationAngle =  left ? ANGLE_ROTATION : - ANGLE_ROTATION;
        return mImageView.makeRotated(rotationAngle);
    }

}
