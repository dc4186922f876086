/*
 * Displays one notification record as a coloured banner with a title, text and a close button.
 * Tapping the banner dispatches a notification-activated command, built from the record, through
 * the CommandDispatcher singleton and then removes the banner. Tapping the close button only
 * removes it. Records of type news get their own colours and no close button, and a touch listener
 * switches to a pressed colour while a finger is down.
 */
package com.belmedex.client.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.model.VNotificationManager;

public class NotificationFrame extends RelativeLayout {

	private RelativeLayout m_mainLayout;
	private ImageView m_notificationLogo;
	private TextView m_titleTextView;
	private TextView m_textTextView;
	private ImageView m_closeButton;
	
	private VNotificationManager.VNotificationRecord m_record;
	private String m_color;
	private String m_pressedColor;

	String NOTIFICATION_TYPE_NEWS="news";
	
	public NotificationFrame(Context context) {
		super(context);
		initComponent();
	}

	private void initComponent()
	{
		LayoutInflater layoutInflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.notification_layout, this);
		
		m_notificationLogo = (ImageView)findViewById(R.id.notification_logo);
		m_titleTextView = (TextView)findViewById(R.id.notification_title);
		m_textTextView = (TextView)findViewById(R.id.notification_text);
		m_closeButton = (ImageView)findViewById(R.id.close_button);
		m_closeButton.setOnClickListener(closeButtonListener);
		m_mainLayout = (RelativeLayout)findViewById(R.id.notification_frame_layout);
		// The banner click is wired only when the inflated layout contains this view.
		if (null != m_mainLayout) {
			m_mainLayout.setOnClickListener(layoutListener);
		}		
	}
	
	private final OnClickListener closeButtonListener = 
		new OnClickListener() {
		@Override
		public void onClick(View view) {		
			closeNotification();
		}
	};
	  
	private final OnClickListener layoutListener = 
		new OnClickListener() {
		@Override
		public void onClick(View view) {		
			notificationActivated();
		}
	};
	  
	public VNotificationManager.VNotificationRecord notificationRecord() {
		return m_record;
	}
	
	public void setNotificationRecord(VNotificationManager.VNotificationRecord notificationRecord) {

		m_record = notificationRecord;
		m_titleTextView.setText(m_record.title);
		m_textTextView.setText(m_record.text);
		
		// Default colours; a news record replaces them below and loses its close button.
		m_color = "#E58113";
		m_pressedColor = "#FF9015";
		if (m_record!=null && m_record.type.equals(NOTIFICATION_TYPE_NEWS))  {
			m_color = "#00a0c8";
			m_pressedColor = "#00BAE8";
			
			// remove close button for news notifications
			m_closeButton.setVisibility(View.GONE);
		}
		
		// Colours are parsed from their hex strings each time they are applied.
		m_mainLayout.setBackgroundColor(Color.parseColor(m_color));
		m_mainLayout.setOnTouchListener(
				new View.OnTouchListener() {						
					@Override
					public boolean onTouch(View view, MotionEvent event) {
		    			switch(event.getAction())
		    				{
		    					case MotionEvent.ACTION_CANCEL:
		    					case MotionEvent.ACTION_UP: {
		    						m_mainLayout.setBackgroundColor(Color.parseColor(m_color));
		    					}
		    					break;	
		    					case MotionEvent.ACTION_DOWN: {
		    						m_mainLayout.setBackgroundColor(Color.parseColor(m_pressedColor));
		    					}
							}
		    			return false;
					}
		    	}
			);
	}
	
	public void setNumber(int number) {
		// Looked up on each call; if the layout has no such view, the number is dropped without
		// error.
		TextView numberTextView = (TextView)findViewById(R.id.notification_number);
		if (numberTextView != null) {
			numberTextView.setText(String.format("%d",number));
		}
	}

	private void closeNotification()
	{
		// Expects the banner's parent to be a RelativeLayout; any other parent type makes the cast
		// throw.
		RelativeLayout mainLayout = (RelativeLayout)this.getParent();
		mainLayout.removeView(this);
	}

	private void notificationActivated()
	{
		// Copies the record's fields into the command and dispatches it before removing the
		// banner, so m_record must already be set.
		Command.VNotificationActivatedCommand command = new Command.VNotificationActivatedCommand(Command.CommandId.ciNotificationActivated);
		command.type = m_record.type;
		command.title = m_record.title;
		command.text = m_record.text;
		command.url = m_record.url;
		CommandDispatcher.getInstance().dispatchCommand(command);
		closeNotification();
	}
}
