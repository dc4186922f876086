package com.belmedex.client.utils;

import android.content.Context;
import android.util.Log;

import com.belmedex.client.App;
import com.belmedex.client.VEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and appends the same lines to the app's log file (files/logs/app.log), which the
 * problem report uploads. Lines logged before the App exists reach logcat only.
 */
public class Logger
{
	private static final String LOG_DIR = "logs";
	private static final String LOG_FILE = "app.log";

	private Logger() {}

	public static File getLogDir(Context context)
	{
		File dir = new File(context.getFilesDir(), LOG_DIR);
		dir.mkdirs();
		return dir;
	}

	public static File getLogFile(Context context)
	{
		return new File(getLogDir(context), LOG_FILE);
	}

	public static void debug(String tag, String msg)
	{
		Log.d(tag, msg);
		write("D", tag, msg, null);
	}

	public static void info(String tag, String msg)
	{
		Log.i(tag, msg);
		write("I", tag, msg, null);
	}

	public static void error(String tag, String msg)
	{
		Log.e(tag, msg);
		write("E", tag, msg, null);
	}

	public static void error(String tag, String msg, Throwable tr)
	{
		Log.e(tag, msg, tr);
		write("E", tag, msg, tr);
	}

	/**
	 * For messages that may hold private data: logcat only, and only in debuggable builds.
	 */
	public static void private_d(String tag, String msg)
	{
		if (VEnvironment.isDebuggable())
			Log.d(tag, msg);
	}

	private static synchronized void write(String level, String tag, String msg, Throwable tr)
	{
		App app = App.sApp == null ? null : App.sApp.get();
		if (app == null)
			return;
		PrintWriter out = null;
		try
		{
			out = new PrintWriter(new FileWriter(getLogFile(app), true));
			out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + level + "/" + tag + ": " + msg);
			if (tr != null)
				tr.printStackTrace(out);
		}
		catch (IOException e)
		{
			Log.e("Logger", "cannot write the log file", e);
		}
		finally
		{
			if (out != null)
				out.close();
		}
	}
}
