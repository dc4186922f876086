/*
 * Shows a from/to date pair as non-editable text fields, each of which opens a DatePicker dialog
 * when tapped. Dates are kept only as text in the default-locale DateFormat date style and are
 * parsed back with the same format, so unreadable text yields null. After a pick is confirmed, the
 * other end of the range is moved onto the picked date if from would fall after to. Both fields
 * start at today.
 */
package com.belmedex.client.widgets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.dialogs.VAlertDialogBuilder;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class FromToDatesWidget extends LinearLayout implements View.OnClickListener  {
	public EditText		m_dateFrom;
	public EditText		m_dateTo;
	TextView		mDateFromLabel;
	TextView		mDateToLabel;
	public RelativeLayout mFromToDatesLayout;
	AlertDialog 	m_dateDialog;
	AlertDialog 	mClearDateDialog;
	
	@SuppressLint("NewApi")
	public FromToDatesWidget(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FromToDatesWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FromToDatesWidget(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		li.inflate(R.layout.widget_from_to_dates, this);
		m_dateFrom = (EditText)findViewById(R.id.date_from);
		m_dateTo = (EditText)findViewById(R.id.date_to);
		mFromToDatesLayout = (RelativeLayout)findViewById(R.id.from_to_dates_layout); 
		mDateFromLabel = (TextView) findViewById(R.id.date_from_label);
		mDateToLabel = (TextView) findViewById(R.id.date_to_label);
		m_dateFrom.setOnClickListener(this);
        // Not focusable but clickable, so a tap fires onClick and opens the picker instead of the
        // soft keyboard.
        m_dateFrom.setFocusable(false);
        m_dateFrom.setClickable(true);
		m_dateTo.setOnClickListener(this);
        m_dateTo.setFocusable(false);
        m_dateTo.setClickable(true);
        // Default range is today to today.
        Calendar cal = Calendar.getInstance();

        doSetDefaultRange(cal.getTime(), cal.getTime());
	}
	
	/**
	 * Calendar.MONTH is zero-based, which matches what dateToString hands back to Calendar.set.
	 */
	public static String cDateToString(Calendar calendar)
	{
	    return dateToString(
				calendar.get(Calendar.DATE),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.YEAR));
	}
	
	public static String dateToString(int day, int month, int year)
	{
		// Starts from now, so the time of day is kept, but only the date part is formatted.
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day);
	    java.text.DateFormat df = DateFormat.getDateInstance();
	    return df.format(cal.getTime());
	}

	public static String dateToString(Date date)
	{
	    java.text.DateFormat df = DateFormat.getDateInstance();
	    String s = null;
	    // A null date gives null, which setText shows as an empty field.
	    if (date != null)
	    	s = df.format(date);
	    return s;
	}
	
	Date stringToDate(String s) {
		Date date = null;
		DateFormat df = DateFormat.getDateInstance();
		// Parse failures are printed and reported as null rather than thrown, and callers check
		// for null.
		try {
			date = df.parse(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
	
	@Override
	public void onClick(View v) {
		if (v == m_dateFrom) {
			m_dateDialog = createDateEditor(R.string.from_date, true, m_dateFrom.getText().toString());
			m_dateDialog.show();
		} else if (v == m_dateTo) {
			m_dateDialog = createDateEditor(R.string.to_date, false, m_dateTo.getText().toString());
			m_dateDialog.show();
		}
	}

	public void doSetDefaultRange(Date from, Date to)
	{

		this.m_dateFrom.setText(dateToString(from));
		m_dateTo.setText(dateToString(to));
	}
	
	/**
	 * Runs after the from field changes. If from is now later than to, both become from; for
	 * example, picking 10 March while to is 5 March sets both to 10 March. Parsed dates carry no
	 * time of day, so equal days never count as after.
	 */
	private void checkDatesRangeFrom() {
		Date fromDate = stringToDate(m_dateFrom.getText().toString());
		Date toDate = stringToDate(m_dateTo.getText().toString());
		if (fromDate != null && toDate != null && fromDate.after(toDate))
			doSetDefaultRange(fromDate, fromDate);
	}
	
	/**
	 * Mirror of the method above for the to field: a to date earlier than from moves from onto it.
	 */
	void checkDatesRangeTo() {
		Date fromDate = stringToDate(m_dateFrom.getText().toString());
		Date toDate = stringToDate(m_dateTo.getText().toString());
		if (fromDate != null && toDate != null && fromDate.after(toDate))
			doSetDefaultRange(toDate, toDate);
	}
	
	public Date getDateFrom() {
		return stringToDate(m_dateFrom.getText().toString());
	}
	
	public Date getDateTo() {
		return stringToDate(m_dateTo.getText().toString());
	}
	
	private AlertDialog createDateEditor(final int titleID, final boolean isFromDateEditor, String dateAsString) {
		AlertDialog.Builder builder = new VAlertDialogBuilder(getContext());
		builder.setTitle(titleID);
		final DatePicker customView = new DatePicker(getContext());
		// The dialog opens on the date currently shown in the field, or today if it cannot be parsed.
		java.util.Date date = stringToDate(dateAsString);
		Calendar calendar = Calendar.getInstance();
		if (date != null)
			calendar.setTime(date);
		// DatePicker takes a zero-based month, the same as Calendar.
		customView.updateDate(calendar.get(Calendar.YEAR), 
				calendar.get(Calendar.MONTH), 
				calendar.get(Calendar.DATE));
		// setCalendarViewShown is called through reflection. Any failure is printed, and the
		// picker keeps its default layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Method setCalendarViewShown = customView.getClass().getMethod(
						"setCalendarViewShown", boolean.class);
				setCalendarViewShown.invoke(customView, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		builder.setView(customView);
		// A null listener here only creates the button. Its real handler is attached once the
		// dialog is shown, when getButton can return it.
		builder.setPositiveButton(R.string.ok, null);
		builder.setNeutralButton(R.string.cancel, null);
		final AlertDialog dlg = builder.create();
		// Replacing the positive button's listener in onShow stops the dialog from closing by
		// itself. The handler therefore writes the field, runs the range check and then dismisses
		// explicitly.
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(final DialogInterface dialog) {
		        Button b = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		        b.setOnClickListener(new View.OnClickListener() {

		            @Override
		            public void onClick(View view) {		                
				           String dateAsString = dateToString(customView.getDayOfMonth(), customView.getMonth(), customView.getYear());
				            if (isFromDateEditor) {
				    			m_dateFrom.setText(dateAsString);
				    			checkDatesRangeFrom();
				            } else {
				                m_dateTo.setText(dateAsString);
				                checkDatesRangeTo();
				            }
			                dlg.dismiss();
		            }
		        });
		    }
		});
		return dlg;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		m_dateFrom.setEnabled(enabled);
		m_dateTo.setEnabled(enabled);
		mDateFromLabel.setEnabled(enabled);
		mDateToLabel.setEnabled(enabled);
	}
}
