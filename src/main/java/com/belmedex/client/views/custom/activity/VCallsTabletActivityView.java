/*
 * Hosts one in-call view in a fixed-size box centred in this frame, sized from dimension
 * resources. getCallsView hands callers that inner view to wire up.
 */
package com.belmedex.client.views.custom.activity;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.belmedex.client.R;

public class VCallsTabletActivityView extends FrameLayout {
    private VCallsActivityView mView;

    public VCallsTabletActivityView(Context context) {
        super(context);
        mView = new VCallsActivityView(getContext());
        // The dimension values are floats and are truncated to whole pixels.
        LayoutParams params = new LayoutParams((int) getResources().getDimension(R.dimen.subscriptions_floating_width), (int) getResources().getDimension(R.dimen.subscriptions_floating_height));
        params.gravity = Gravity.CENTER;
        mView.setLayoutParams(params);
        addView(mView);


    }
    public VCallsActivityView getCallsView(){
        return mView;
    }

}
