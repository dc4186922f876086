package com.belmedex.client.fragments;

import android.support.v4.app.Fragment;

public abstract class VBaseFragment extends Fragment implements OnBackPressed{

    public interface IBaseFragment {
        void onDrawerAction(boolean isOpen);

        String getTitle();
    }

    /**
     * interface for enabling or disabling the back button
     */
    public interface IBackIconListener{
        /**
         * switches the back icon visibility
         * @param value shows if the back icon can be visible
         */
        void setBackIconEnabled(boolean value);
    }
}
