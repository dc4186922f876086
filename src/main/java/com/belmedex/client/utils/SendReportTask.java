/*
 * Calls Utils.sendReportToFtp on a background thread with the stored context, the reason and the
 * strings passed to execute. It maps success to RESULT_OK (0) and failure to RESULT_FAIL (1), and
 * neither hook uses that result.
 */
package com.belmedex.client.utils;

import android.content.Context;
import android.os.AsyncTask;

public class SendReportTask extends AsyncTask<String, Void, Integer>
{
    private static final int RESULT_OK = 0;
    private static final int RESULT_FAIL = 1;

    private Context mContext;
    private String mReason;

    public SendReportTask(Context context, String reason)
    {
        mContext = context;
        mReason = reason;
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected Integer doInBackground(String... strings)
    {
        return Utils.sendReportToFtp(mContext, mReason, strings) ? RESULT_OK : RESULT_FAIL;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
    }
}
