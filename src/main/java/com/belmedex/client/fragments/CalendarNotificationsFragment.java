/*
 * Lists pending task and reminder notifications from VNotificationManager in a RecyclerView and
 * finishes the activity once a data change leaves none to show. On start the fragment registers
 * with VDataStore and pulls the current manager. Each change filters the records and hands a new
 * list to NotificationsAdapter, whose holders show title, description, time and a repeat marker.
 * Tapping a row opens ReminderPreviewActivity for its reminder guid. Tapping the done area either
 * marks a fixed-date reminder as done or removes the reminder notification.
 */
package com.belmedex.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.ReminderPreviewActivity;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VNotificationManager;
import com.belmedex.client.model.VNotificationManager.VNotificationRecord;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.core.VCNotificationManager;
import com.belmedex.client.utils.core.VCRemindersHandler;

import java.util.ArrayList;

public class CalendarNotificationsFragment extends Fragment implements VDataChangeListener
{
	private static final String LOG_TAG = "CalendarNotifications";
	private static final boolean D = VEnvironment.isDebuggable();

	private RecyclerView mRecyclerView;
	
	private NotificationsAdapter mNotificationsAdapter;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = inflater.inflate(R.layout.fragment_calendar_notifications, container, false);

		mRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.calendar_notifications_view);
		UIUtils.initRecyclerViewAnimator(mRecyclerView);

		// The adapter starts empty and is attached in onViewCreated; onStart fills it later.
		mNotificationsAdapter = new NotificationsAdapter(null);

		Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);

		toolbar.setTitle(R.string.calendar_reminders);

		toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{ // Back
			@Override
			public void onClick(View v)
			{
				getActivity().onBackPressed();
				getActivity().finish();
			}
		});

		return fragmentView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		mRecyclerView.setAdapter(mNotificationsAdapter);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
	}


	@Override public void onStart()
	{
		super.onStart();

		VDataStore.getInstance().setOnDataCacheListener(this);
		// The current manager goes through onDataChange straight away, so if no record qualifies
		// the activity finishes before the list is ever shown.
		onDataChange(VDataStore.getInstance().obtainObject(VNotificationManager.class));
	}

	@Override public void onStop()
	{
		super.onStop();
		VDataStore.getInstance().removeOnDataCacheListener(this);
	}

	@Override
	public void onDataChange(Object object)
	{
		// Null and objects of other types are ignored.
		if (object instanceof VNotificationManager)
		{
			VNotificationManager notificationManager = (VNotificationManager) object;
			ArrayList<VNotificationRecord> notifications = new ArrayList<>();

			// Task records are always kept, but reminder records are kept only when reminder_guid
			// passes Utils.checkString. Other types and null entries are dropped. For example, a
			// task, a reminder with a guid and a reminder without one give two rows.
			for (VNotificationRecord r : notificationManager.m_records)
			{
				if (r != null)
				{
					if (VNotificationManager.TYPE_TASKS.equals(r.type))
					{
						notifications.add(r);
					} else if (VNotificationManager.TYPE_REMINDERS.equals(r.type) && Utils.checkString(r.reminder_guid))
					{
						notifications.add(r);
					}
				}
			}

			// An empty filtered list finishes the host activity instead of showing an empty
			// screen.
			if (notifications.size() > 0)
			{
				mNotificationsAdapter.setNotifications(notifications);
			} else
			{
				getActivity().finish();
			}
		}
	}

	public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder>
	{
		private final String TAG = NotificationsAdapter.class.getSimpleName();
		
		/**
		 * Replaced as a whole by setNotifications rather than changed in place.
		 */
		ArrayList<VNotificationRecord> mNotifications = new ArrayList<>();

		/**
		 * Provides a reference to the views for each data item Complex data
		 * items may need more than one view per item, and you provide access to
		 * all the views for a data item in a view holder
		 */
		public class ViewHolder extends RecyclerView.ViewHolder
		{

			public final TextView mTitle;
			public final TextView mDescription;
			public final TextView mTime;
			public final TextView mDateView;
			public final View mDoneView;
			public final View mTopLineView;
			public final View mReminderTypeView;

			/**
			 * The record currently bound to this holder. Click listeners are made once in the
			 * constructor and read this field at click time, so a recycled holder acts on its
			 * latest item.
			 */
			public VNotificationRecord mNotification;

			public ViewHolder(View view)
			{
				super(view);

				view.findViewById(R.id.reminder_body_view).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						notificationClicked(mNotification);
					}
				});

				mTopLineView = view.findViewById(R.id.top_line);
				mDateView = (TextView) view.findViewById(R.id.date_view);

				mTitle = (TextView) view.findViewById(R.id.title_view);
				mDescription = (TextView) view.findViewById(R.id.description_view);
				mTime = (TextView) view.findViewById(R.id.time_view);

				mDoneView = view.findViewById(R.id.done_layout);
				mReminderTypeView = view.findViewById(R.id.repeate_image);

				mDoneView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						markReminderAsDone(mNotification);
					}
				});
			}

			public void bind(int position, VNotificationRecord notification)
			{
				// The connecting line above an item is hidden only for the first row.
				mTopLineView.setVisibility((position == 0) ? View.GONE : View.VISIBLE);

				mNotification = notification;

				// Fields are cleared first, so a recycled holder given a null record shows nothing
				// left over from before.
				mTitle.setText("");
				mTime.setText("");
				mDescription.setText("");
				mReminderTypeView.setVisibility(View.GONE);
				mDateView.setVisibility(View.GONE);

				if (notification != null)
				{
					mTitle.setText(notification.title);

					// A null description becomes an empty string before Html.fromHtml. The view
					// stays visible only when Utils.checkString accepts the raw description.
					mDescription.setText((notification.description == null) ? "" : Html.fromHtml(notification.description));
					mDescription.setVisibility(Utils.checkString(notification.description) ? View.VISIBLE : View.GONE);

                    mTime.setText(notification.time);
					// The repeat marker shows only for reminders that are not in fixed-date mode.
					mReminderTypeView.setVisibility((notification.is_reminder_mode_fixed_date) ? View.GONE : View.VISIBLE);

				}
			}
		}

		// Provide a suitable constructor (depends on the kind of dataset)
		public NotificationsAdapter(ArrayList<VNotificationRecord> notifications)
		{
			// A null list gives an empty adapter.
			setNotifications(notifications);
		}

		public void setNotifications(ArrayList<VNotificationRecord> notifications)
		{
			// The records are copied into a new list, so later edits to the caller's list do not
			// reach the adapter. notifyDataSetChanged then redraws every row, since no difference
			// between lists is computed.
			mNotifications = new ArrayList<>();

			if (notifications != null)
			{
				for (VNotificationRecord r : notifications)
				{
					mNotifications.add(r);
				}
			}

			notifyDataSetChanged();
		}

		// Create new views (invoked by the layout manager)
		@Override
		public NotificationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// create a new view
			if (D) Log.d(LOG_TAG, "[calendar] onCreateViewHolder");
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_calendar_notification, parent, false);

			return new ViewHolder(v);
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(NotificationsAdapter.ViewHolder holder, int position)
		{
			// - get element from your dataset at this position
			// - replace the contents of the view with that element
			VNotificationRecord notification = getItem(position);
			holder.bind(position, notification);
		}

		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount()
		{
			int count = 0;

			if (mNotifications != null)
			{
				count = mNotifications.size();
			}

			return count;
		}

		VNotificationRecord getItem(int position)
		{
			VNotificationRecord notification = null;

			// An out-of-range position yields null, which bind shows as a blank row.
			if (mNotifications != null && position >= 0 && position < mNotifications.size())
			{
				notification = mNotifications.get(position);
			}

			return notification;
		}
	}


	private void markReminderAsDone(VNotificationRecord item)
	{
		// Records without a reminder_guid do nothing here, including task records, which are
		// listed whether or not they have a guid.
		if (item != null && item.reminder_guid != null)
		{
			// Fixed-date reminders are marked done through VCRemindersHandler; for other reminders
			// only the notification is removed through VCNotificationManager.
			if (item.is_reminder_mode_fixed_date)
			{
				VCRemindersHandler.markAsDone(item.reminder_guid);
			} else
			{
				VCNotificationManager.removeReminderNotification(item.reminder_guid);
			}
		}
	}

	private void notificationClicked(VNotificationRecord item)
	{
		// Rows without a reminder_guid do not open the preview.
		if (item != null && item.reminder_guid != null)
		{
			Intent	intent = new Intent(getContext(), ReminderPreviewActivity.class);
			intent.putExtra("reminder_guid", item.reminder_guid);
			startActivity(intent);
		}
	}
}
