/*
 * Binds to AppService and exposes the bound instance through the public service field, telling an
 * optional listener when the connection comes up or goes away. Callers call bind() first and
 * unbind() later.
 */
package com.belmedex.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class BelmedexServiceBinder {

    private BelmedexServiceBinderListener mOnBindLitener;
    private Context mContext;

    public interface BelmedexServiceBinderListener {
        void onBind();
        void onUnbind();
    }

    public BelmedexServiceBinder(Context context, BelmedexServiceBinderListener onBindLitener) {
        super();
        mOnBindLitener = onBindLitener;
        mContext = context;
    }
    public AppService service;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to AppService.VBinder, so a binder of any other type makes this
            // throw.
            service = ((AppService.VBinder) binder).getService();
            if (mOnBindLitener != null) {
                mOnBindLitener.onBind();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (mOnBindLitener != null) {
                mOnBindLitener.onUnbind();
            }
            service = null;
        }
    };

    public void bind() {
        Intent i = new Intent(mContext, AppService.class);
        // Flags of 0 omit BIND_AUTO_CREATE, so this bind does not create the service. The
        // connection arrives only once the service is running.
        mContext.bindService(i, mConnection, 0);
    }

    public void unbind() {
        // unbindService does not deliver onServiceDisconnected, so the listener is notified here
        // instead.
        if (mOnBindLitener != null) {
            mOnBindLitener.onUnbind();
        }
        mContext.unbindService(mConnection);
    }
}
