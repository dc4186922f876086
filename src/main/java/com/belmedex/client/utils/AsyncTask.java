package com.belmedex.client.utils;

/**
 * The platform AsyncTask under the name the app's own tasks use.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result>
{
}
