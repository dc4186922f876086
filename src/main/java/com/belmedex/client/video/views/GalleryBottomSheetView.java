/*
 * Shows a bottom-sheet grid of gallery video thumbnails for a BTCoordinatorLayout. The constructor
 * fixes the column count, attaches the adapter and spacing decoration, and restarts GalleryCache
 * to read the item count. The adapter puts a camera cell first, then one cell per cached item,
 * then two rows of blank cells. Taps go through the private editVideo and showCamera helpers to
 * the Listener.
 */
package com.belmedex.client.video.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.video.GalleryCache;
import com.belmedex.client.video.GalleryItemData;
import com.belmedex.client.views.custom.BTCoordinatorLayout;

import java.lang.ref.WeakReference;

public class GalleryBottomSheetView extends RecyclerView implements BTCoordinatorLayout.BTChildView {

    public interface Listener {
        void editVideo(GalleryItemData item);
        void showCamera();
    }

    private static final String LOG_TAG = "GalleryBottomSheetView";
    /**
     * Created during field initialisation, before the constructor body runs, with 1dp of spacing.
     */
    private RecyclerView.ItemDecoration mGridItemDecoraton = new GridItemDecoration(Android.dpToSzf(1f) );
    private int mColumnCount;
    private int mColumnWidth;
    private Listener mListener;
    /**
     * Held weakly so this view does not keep the layout alive.
     */
    WeakReference<BTCoordinatorLayout> mBottomSheetLayout;


    public GalleryBottomSheetView(@NonNull Context context, Listener listener) {
        super(context);

        mListener = listener;
        setBackgroundColor(0xFF303030);
        setHasFixedSize(true);

        mColumnWidth = Android.getColumnWidth();
        // Uses the shorter display side so the count is the same in both orientations; integer
        // division floors, e.g. 1080 / 270 gives 4 columns.
        mColumnCount = Math.min(Android.sDisplayWidth, Android.sDisplayHeight) / mColumnWidth;

        setLayoutManager(new GridLayoutManager(getContext(), mColumnCount));
        GalleryAdapter a = new GalleryAdapter();
        setAdapter(a);
        addItemDecoration(mGridItemDecoraton);
        // The 1dp padding plus the 1dp offsets on every cell side give even gaps at the edges too.
        setPadding(Android.dpToSzf(1f), Android.dpToSzf(1f), Android.dpToSzf(1f), Android.dpToSzf(1f));
        // The cache is stopped before init so a previous session is reset. The item count is read
        // only once here, so later cache changes show only if setItemsCount is called again.
        GalleryCache.getInstance().stop();
        GalleryCache.getInstance().init(getContext());
        a.setItemsCount(GalleryCache.getInstance().getCount());
    }

    @Override
    public void setBTCoordinatorLayout(BTCoordinatorLayout bottomSheet) {
        mBottomSheetLayout = new WeakReference<BTCoordinatorLayout>(bottomSheet);
    }

    @Override
    public int getMaxChildHeight() {
        // Limits the sheet to three rows, e.g. 270 px columns give 810 px.
        return mColumnWidth * 3;
    }

    public void doDestroy(){
        GalleryCache.getInstance().stop();
    }

    public void onStop() {
        GalleryCache.getInstance().stop();
    }

    private void editVideo(GalleryItemData data) {
        if(mListener != null){
            mListener.editVideo(data);
        }
    }

    private void showCamera() {
        if(mListener != null){
            mListener.showCamera();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isCollapsible() {
        return true;
    }

    class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

        private int mItemsCount = 0;
        private int GALLERY_ITEM_VIEW_TYPE = 0;
        private int BLANK_ITEM_VIEW_TYPE = 1;
        private int CAMERA_ITEM_VIEW_TYPE = 2;

        void setItemsCount(int itemsCount) {
            mItemsCount = itemsCount;
            notifyDataSetChanged();
        }

        @Override
        public GalleryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder;

            if(GALLERY_ITEM_VIEW_TYPE == viewType) {
                GalleryItemView v = new GalleryItemView(getContext());
                holder = new GalleryItemViewHolder(v);
            }else{
                // Camera and trailing blank cells share one view class; only the camera type gets
                // the icon.
                GalleryBlankItemView v = new GalleryBlankItemView(getContext(), CAMERA_ITEM_VIEW_TYPE == viewType);
                holder = new GalleryBlankItemViewHolder(v);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(GalleryAdapter.ViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the camera cell, 1 to mItemsCount are gallery items, and everything
            // after is blank.
            if(position == 0){
                return CAMERA_ITEM_VIEW_TYPE;
            }

            if(position > 0 && position <= mItemsCount) {
                return GALLERY_ITEM_VIEW_TYPE;
            }else{
                return BLANK_ITEM_VIEW_TYPE;
            }
        }

        @Override
        public int getItemCount() {
            // Adds two rows of blanks after the items: 10 items and 4 columns give 19 positions,
            // with 0 the camera, 1 to 10 the items, and 11 to 18 blank.
            return  mItemsCount + 1 + mColumnCount * 2;
        }

        abstract class ViewHolder extends RecyclerView.ViewHolder {

            ViewHolder(View itemView) {
                super(itemView);
            }

            abstract void bind(int position);
        }

        class GalleryBlankItemViewHolder extends ViewHolder {

            View mView;
            int mPosition;
            GalleryBlankItemViewHolder(GalleryBlankItemView itemView) {
                super(itemView);
                mView = itemView;
            }

            @Override
            void bind(int position) {
                mPosition = position;
                // Every blank holder, including the trailing blanks, opens the camera when tapped.
                mView.setClickable(true);
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCamera();
                    }
                });
            }
        }

        class GalleryItemViewHolder extends ViewHolder {
            GalleryItemView mView;
            GalleryItemViewHolder(GalleryItemView itemView) {
                super(itemView);
                mView = itemView;
                // The listener is set once and reads the view's data at tap time, so it sends
                // whatever is currently bound, which may be null before the thumbnail loads.
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mView != null) {
                            editVideo(mView.getData());
                        }
                    }
                });
            }

            @Override
            void bind(int position) {
                // Shifts past the camera cell: adapter position 1 is cache index 0.
                GalleryCache.setVideoThumbnail(mView, position - 1);
            }
        }
    }

    private class GridItemDecoration extends ItemDecoration {


        private int mItemSpacing;

        GridItemDecoration(int itemSpacing) {
            mItemSpacing = itemSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // Every side gets the full spacing, so neighbouring cells end up two spacings apart.
            outRect.set(mItemSpacing, mItemSpacing, mItemSpacing, mItemSpacing);
        }
    }

}
