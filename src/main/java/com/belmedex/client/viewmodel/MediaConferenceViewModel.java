/*
 * Drives the media conference screen by building a MediaConferenceView, wiring its buttons and
 * voice spinner to commands sent through CommandDispatcher, and redrawing it from VMediaConference
 * snapshots taken from VDataStore. onStart registers this object as the data-cache listener and
 * the image-loader listener and starts a one-second duration ticker, and onStop undoes all three,
 * so live updates arrive only between those calls. Each bind pushes the participant collection
 * into a three-page PagerAdapter, and each page holds a ParticipantsAdapter filtered by
 * participant state (all, active, requested). Tapping a participant opens a context menu whose
 * items are routed back to onContextItemSelected, which acts on the participant recorded by the
 * current page's adapter.
 */
package com.belmedex.client.viewmodel;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.belmedex.client.ActivityController;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.adapters.VoiceAdapter;
import com.belmedex.client.fragments.OnBackPressed;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VMediaConference;
import com.belmedex.client.model.VMediaConference.MediaConferenceParticipantState;
import com.belmedex.client.model.VMediaConference.VMediaConferenceParticipant;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.views.MediaConferenceView;
import com.belmedex.client.views.custom.MediaConferenceParticipantView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class MediaConferenceViewModel extends ViewModel implements VDataChangeListener, OnBackPressed {

	private static final String LOG_TAG = MediaConferenceViewModel.class.getSimpleName();
	/**
	 * Private and never assigned in this class, so it keeps its default of false and the debug
	 * logging below stays off.
	 */
	private static boolean DEBUG;

	/**
	 * Assigned from outside and used to reach the hosting activity for permission requests, error
	 * messages and context menus. The participant rows check both the reference and its referent
	 * for null before using it.
	 */
	public WeakReference<AppCompatActivity> mActivityRef;
	
	/**
	 * Supplied through set() and may be null, so every use is null-checked.
	 */
	private Listener mViewModelListener;
	
	 public interface Listener{
	        void close();
	        void setHoldSelected(boolean value);
	    }
	
	public ImageLoader mImageLoader;
	/**
	 * Copied from the conference's start_time on each bind. A value of 0 makes the ticker show
	 * 00:00 instead of an elapsed time.
	 */
	private long mStartTime;
	/**
	 * Non-null only between startCallTimer and stopCallTimer. The ticker reposts itself through
	 * this handler.
	 */
	private Handler mCallTimeHandler;
	private PagerAdapter mPagerAdapter;
	private VoiceAdapter mVoiceAdapter;
	
	/**
	 * Refreshed on every bind and read when a participant's context menu is built, to hide the
	 * moderator-only actions.
	 */
	private boolean mIsModerator = false;
	
	 /**
	  * Registered with the image loader in onStart and cleared in onStop. When an avatar lands in
	  * the cache, every page's list is redrawn, because the pages do not track which rows use
	  * which key.
	  */
	 private ImageLoader.OnImageLoadedListener mListener = new ImageLoader.OnImageLoadedListener(){
	        @Override
	        public void imageAddedToCache(String key){
	        	if (mPagerAdapter != null){
	        		mPagerAdapter.avatarChanged(key);
	        	}
	        }
	    };
    
	
	private MediaConferenceView mMediaConferenceView;
	
	/**
	 * Builds the view and wires all of its controls. No conference data is shown until bind runs
	 * or onStart registers for store updates.
	 */
	public MediaConferenceViewModel(@NonNull Context context) {
		super();
		mMediaConferenceView = new MediaConferenceView(context, this);
		
		mMediaConferenceView.getShowVideoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showVideo();
			}
		});
		
		mVoiceAdapter = new VoiceAdapter(mMediaConferenceView.getContext(), LayoutInflater.from(mMediaConferenceView.getContext()));
		mVoiceAdapter.mTextColorId = R.color.window_background;
		// Selecting an entry sends ciChangeVoice with the key of that entry in VoiceAdapter's
		// shared item list. The bounds check skips positions outside that list.
		mMediaConferenceView.getVoiceSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (position >= 0 && position < VoiceAdapter.mVoiceItems.size()) {
					Command.VCallsCommand cmd = new Command.VCallsCommand(Command.CommandId.ciChangeVoice);
					cmd.voice_mode = VoiceAdapter.mVoiceItems.get(position).key;
					CommandDispatcher.getInstance().sendCommand(cmd);
					// The adapter's current item is updated only after the command has been sent.
					mVoiceAdapter.setCurrentItem(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		mMediaConferenceView.getVoiceSpinner().setAdapter(mVoiceAdapter);
		
		mPagerAdapter = new PagerAdapter();
		mMediaConferenceView.getViewPager().setAdapter(mPagerAdapter);
		
		mMediaConferenceView.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mViewModelListener != null)
					mViewModelListener.close();
			}
		});
		
		// Tapping the self-status area only sends a toggle request. The microphone icon changes
		// when the next VMediaConference snapshot comes back through bind.
		mMediaConferenceView.getConferenceSelfStatusLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Command.VMediaConferenceCommand cmd = new Command.VMediaConferenceCommand(Command.CommandId.CiToggleSelfState);
				CommandDispatcher.getInstance().sendCommand(cmd);
			}
		});

		mMediaConferenceView.getDeclineView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Command.VMediaConferenceCommand cmd = new Command.VMediaConferenceCommand(Command.CommandId.ciLeaveConference);
				CommandDispatcher.getInstance().sendCommand(cmd);
			}
		});
		
		mMediaConferenceView.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mViewModelListener != null)
					mViewModelListener.close();
			}
		});
	}

	/**
	 * Returns the conference_id of the VMediaConference held in VDataStore, or an empty string
	 * when none is stored.
	 */
	public String getCallId() {
		String res = "";
		VMediaConference m = VDataStore.getInstance().obtainObject(VMediaConference.class);
		if (m != null) 
			res = m.conference_id;
		return res;
	}
	
	/**
	 * Must be called before onStart for avatar updates to work, because onStart skips the
	 * image-loader registration while mImageLoader is null.
	 */
	public void set(ImageLoader imageLoader, Listener listener){
		mImageLoader = imageLoader;
		mViewModelListener = listener;
	}
	
	@Override
	public View getView() {
		return mMediaConferenceView;
	}

	/**
	 * Without video-call permissions, this requests them and returns. A granted result comes back
	 * through permissionGranted, which calls this method again and then sends
	 * ciShowVideoConferenceUI.
	 */
	private void showVideo() {
		if (!UtilsPermissions.VideoCall.hasAllPermissionsGranted(mMediaConferenceView.getContext())) {
			UtilsPermissions.VideoCall.requestPermissions(mActivityRef.get());
			return;
		}
		Command.VMediaConferenceCommand cmd = new Command.VMediaConferenceCommand(Command.CommandId.ciShowVideoConferenceUI);
		CommandDispatcher.getInstance().sendCommand(cmd);
	}
	
	@Override
	public void onDataChange(Object object) {
		if (object instanceof VMediaConference){
			bind((VMediaConference)object);
		}
	}

	@Override
	public void onResume() {}

	@Override
	public void onPause() {}

	@Override
	public void onStart() {
		if (DEBUG){
			Log.d(LOG_TAG, "onStart");
		}
		if (mImageLoader != null){
			mImageLoader.setListener(mListener);
		}
		VDataStore.getInstance().setOnDataCacheListener(this);
		startCallTimer();
	}

	@Override
	public void onStop() {
		if (DEBUG){
			Log.d(LOG_TAG, "onStop");
		}
		if (mImageLoader != null){
			mImageLoader.setListener(null);
		}
		stopCallTimer();
		VDataStore.getInstance().removeOnDataCacheListener(this);
	}

	@Override
	public void onDetachedFromWindow() {
		// Detaching from the window runs the same teardown as a normal pause and stop, so the
		// ticker and listeners do not outlive the view.
		onPause();
		onStop();
	}

	@Override
	public boolean onFragmentBackPressed() {
		return false;
	}

	@Override
	public void permissionGranted(int request) {
		switch (request) {
			case UtilsPermissions.REQUEST_VIDEO_CALL_PERMISSIONS:
				showVideo();
				break;
		}
	}

	@Override
	public void permissionDenied(int request) {
		switch (request) {
			case UtilsPermissions.REQUEST_VIDEO_CALL_PERMISSIONS:
				UtilsPermissions.Permissions.showMissingPermissionError(mActivityRef.get(), R.string.request_video_call_permission);
				break;
		}
	}

	/**
	 * Stops any earlier handler first, so repeated onStart calls never leave two tickers posting.
	 * The first tick comes one second after the start.
	 */
	private void startCallTimer() {
		stopCallTimer();
		mCallTimeHandler = new Handler();
		mCallTimeHandler.postDelayed(mCallTimeRunnable, 1000);
	}

	private void stopCallTimer() {
		if (mCallTimeHandler != null)
			mCallTimeHandler.removeCallbacks(mCallTimeRunnable);
		mCallTimeHandler = null;
	}

	/**
	 * Turns whole elapsed seconds into a clock string. For 3725 s, hours is 1, minutes is 2 and
	 * seconds is 5, giving "01:02:05". For 125 s, hours is 0, so the short form "02:05" is used.
	 */
	private Runnable mCallTimeRunnable = new Runnable() {
		@Override
		public void run() {
			if (mStartTime == 0) {
				mMediaConferenceView.getDuration().setText("00:00");
			} else {
				long diff = ((System.currentTimeMillis() - mStartTime) / 1000);
				long seconds = diff % 60;
				long minutes = diff / 60 % 60;
				long hours = diff / 3600;

				if (hours != 0) {
					mMediaConferenceView.getDuration().setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds));
				} else {
					mMediaConferenceView.getDuration().setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
				}
			}
			// Reposts itself so the display refreshes every second. stopCallTimer removes the
			// pending callback before clearing the handler, which ends the loop.
			mCallTimeHandler.postDelayed(mCallTimeRunnable, 1000);
		}
	};

	/**
	 * Applies one conference snapshot to the screen; a null snapshot changes nothing. It updates
	 * the title, the state text, all three participant pages, the start time used by the ticker,
	 * the microphone icon and the hold button through the listener.
	 */
	public void bind(VMediaConference m) {		
		if (m != null) {
			mIsModerator = m.is_moderator;			
			
			if (DEBUG) {
				Log.d(LOG_TAG, "bind participants - " + m.participants.keySet());
			}
			
			mMediaConferenceView.getToolbar().setTitle(m.title);
			mMediaConferenceView.getMediaConferenceState().setText(VMediaConference.getStateName(m.self_state));
			
			// Every page receives the same full collection and applies its own state filter.
			mPagerAdapter.setData(m.participants.values());
			
			mStartTime = m.start_time;
			
			int id;
			// The microphone-on icon is shown only when the user's own state is StateActive; every
			// other state shows the muted icon.
			if (m.self_state != MediaConferenceParticipantState.StateActive) {
				id = R.drawable.microphone_off_outline;
			} else
				id = R.drawable.vector_microphone_outline;

			mMediaConferenceView.getSelfStatusView().setImageResource(id);
			
			if (mViewModelListener != null){
				mViewModelListener.setHoldSelected(m.hold);
			}
		}
	}
	
	public void toggleHold(){
        Command.VMediaConferenceCommand c = new Command.VMediaConferenceCommand(Command.CommandId.CiToggleHold);
        CommandDispatcher.getInstance().sendCommand(c);
    }
	
	/**
	 * Acts on the participant that the current page's adapter recorded when its context menu was
	 * built. If no menu has been built on that page, nothing is sent.
	 */
	@Override
	public void onContextItemSelected(MenuItem item){
		if (mMediaConferenceView.getViewPager() == null)
			return;
		if (mPagerAdapter == null)
			return;
		ParticipantsAdapter a = mPagerAdapter.getAdapter(mMediaConferenceView.getViewPager().getCurrentItem());
		if (a != null && a.mItemForContextMenu != null){
			switch (item.getItemId()) {
				case R.id.menu_mediaconference_contact_page:
					ActivityController.getInstance().ShowContactPage(a.mItemForContextMenu.user);
					break;
				case R.id.menu_mediaconference_remove_from:
				{
					Command.VMediaConferenceParticipantUICommand c = new Command.VMediaConferenceParticipantUICommand(Command.CommandId.CiRemoveFromConference,a.mItemForContextMenu.user);
					CommandDispatcher.getInstance().sendCommand(c);
					break;
				}
				case R.id.menu_mediaconference_on_air: {
					Command.VMediaConferenceParticipantUICommand c = new Command.VMediaConferenceParticipantUICommand(Command.CommandId.CiSetActive,a.mItemForContextMenu.user);
					c.active = true;
					CommandDispatcher.getInstance().sendCommand(c);
					break;
				}
				case R.id.menu_mediaconference_take_off_the_air: {
					Command.VMediaConferenceParticipantUICommand c = new Command.VMediaConferenceParticipantUICommand(Command.CommandId.CiSetActive,a.mItemForContextMenu.user);
					c.active = false;
					CommandDispatcher.getInstance().sendCommand(c);
					break;
				}
			}
		}
	}
	
	/**
	 * Lists the copied participants that match one state filter, followed by a single footer row.
	 */
	class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsAdapter.ViewHolder> {
		
		private static final String TAG = "ParticipantsAdapter";
		
		public abstract class ViewHolder extends RecyclerView.ViewHolder{
			public ViewHolder(View v) {
				super(v);
			}
			
			public abstract void bind(VMediaConferenceParticipant item, boolean bottomItem);
		}
		
		/**
		 * A plain click on a row opens that row's context menu, so both taps and long presses lead
		 * to the same menu.
		 */
		class ParticipantViewHolder extends ViewHolder implements View.OnCreateContextMenuListener {
			private VMediaConferenceParticipant mItem;
			private MediaConferenceParticipantView mView;
			
			public ParticipantViewHolder(View v){
				super(v);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (MediaConferenceViewModel.this.mActivityRef != null && MediaConferenceViewModel.this.mActivityRef.get() != null) {
							MediaConferenceViewModel.this.mActivityRef.get().openContextMenu(v);
						}
					}
				});
				v.setOnCreateContextMenuListener(this);
				
				if (v instanceof MediaConferenceParticipantView){
					mView = (MediaConferenceParticipantView)v;
				}
			}
			
			@Override
			public void bind(VMediaConferenceParticipant p, boolean bottomItem){
				mItem = p;
				if (mItem != null && mView != null){
					// Binding is skipped when the row view is not a
					// MediaConferenceParticipantView.
					mView.bind(p, mImageLoader, bottomItem);
				}
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				VAccount acc = VDataStore.getInstance().obtainObject(VAccount.class);
				if (mItem != null && acc.vid != null && MediaConferenceViewModel.this.mActivityRef != null && MediaConferenceViewModel.this.mActivityRef.get() != null){
					MediaConferenceViewModel.this.mActivityRef.get().getMenuInflater().inflate(R.menu.context_mediaconference_participant, menu);
					menu.setHeaderTitle(mItem.display_name);
					// Records the row's participant on the adapter so onContextItemSelected can
					// find it after the menu closes.
					mItemForContextMenu = mItem;
					if (acc.vid.fullID().equals(mItem.user))
						menu.removeItem(R.id.menu_mediaconference_contact_page);
					// neither active nor passive: both air actions are hidden
					boolean removeAcThState = true;

					if (mItem.state.equals(MediaConferenceParticipantState.StateActive)) {
						menu.removeItem(R.id.menu_mediaconference_on_air);
						removeAcThState = false;
					}
					if (mItem.state.equals(MediaConferenceParticipantState.StatePassive)) {
						menu.removeItem(R.id.menu_mediaconference_take_off_the_air);
						removeAcThState = false;
					}
					if (removeAcThState) {
						menu.removeItem(R.id.menu_mediaconference_take_off_the_air);
						menu.removeItem(R.id.menu_mediaconference_on_air);
					}
					
					if (!mIsModerator) {
						menu.removeItem(R.id.menu_mediaconference_take_off_the_air);
						menu.removeItem(R.id.menu_mediaconference_on_air);
						menu.removeItem(R.id.menu_mediaconference_remove_from);
					}
					
					// Each remaining item forwards its click to onContextItemSelected. Returning
					// true marks the click as handled there.
					MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener(){
						@Override
						public boolean onMenuItemClick(MenuItem item){
							MediaConferenceViewModel.this.onContextItemSelected(item);
							return true;
						}						
					};
					
					int menuSize = menu.size();
		            for(int i = 0; i < menuSize; i++) {
		            	menu.getItem(i).setOnMenuItemClickListener(menuItemClickListener);
		            }
				}
			}
		}
		
		class FooterViewHolder extends ViewHolder{
			public FooterViewHolder(View v) {
				super(v);
			}

			@Override
			public void bind(VMediaConferenceParticipant item, boolean bottomItem) {
			}
		}
		
	    /**
	     * A participant row uses CONTACT_VIEW_TYPE, and the trailing footer uses FOOTER_VIEW_TYPE.
	     */
	    private final int CONTACT_VIEW_TYPE = 1, FOOTER_VIEW_TYPE = 2;
	    private ArrayList<VMediaConferenceParticipant> mItems;
	    
	    private MediaConferenceParticipantState mFilter = MediaConferenceParticipantState.StateAll; 
	   
	    ParticipantsAdapter(MediaConferenceParticipantState filter){
	    	mItems = new ArrayList<>();
	    	mFilter = filter;
	    }

	    int getDataItemCount(){
	    	return mItems.size();
	    }
	    
	    @Override
	    public int getItemCount() {
	    	// Always one more than the data count, so an empty list still shows the footer row.
	    	return mItems.size() + 1/*footer*/;
	    }		

	    /**
	     * The key is not used; the whole list is redrawn.
	     */
	    void avatarChanged(String userId){
    		notifyDataSetChanged();
    	}
	    
	    VMediaConferenceParticipant mItemForContextMenu;
		           
	    /**
	     * Rebuilds the list from scratch. It keeps only participants whose state matches the
	     * filter, or all of them under StateAll, and adds each one as a new
	     * VMediaConferenceParticipant filled by copy. A null collection leaves only the footer.
	     */
	    public void setData(Collection<VMediaConferenceParticipant> collection){
	    	mItems.clear();
	    	if (collection != null){
	    		if (DEBUG){
	    			Log.d(LOG_TAG, "setData count - " + collection.size() + "; filter - " + mFilter);
	    		}
	    		for(VMediaConferenceParticipant p : collection){
	    			if ((mFilter == MediaConferenceParticipantState.StateAll) || (mFilter == p.state)){
	    				VMediaConferenceParticipant item = new VMediaConferenceParticipant();
	    				item.copy(p);
		    			mItems.add(item);	    				
	    			}
	    		}
	    	}
	    	notifyDataSetChanged();
	    }
	    
	    private VMediaConferenceParticipant getItem(int position) {
	    	if (mItems != null){
	    		if (position < 0)
	    			return null;
	    		if (position >= mItems.size())
	    			return null;
	    		return mItems.get(position);
	    	}
	    	return null;
	    }
	  
	    
	    @Override 
	    public int getItemViewType(int position) { 	
	    	VMediaConferenceParticipant item = getItem(position);
	    	if (item != null)
	    		return CONTACT_VIEW_TYPE;
	    	else 
	    		if (position == mItems.size())
	    			return FOOTER_VIEW_TYPE;
	    	return FOOTER_VIEW_TYPE;
	    } 
	    
	    @Override
	    public void onBindViewHolder(ViewHolder holder, int position) {
	    	if(holder == null) 
	    		return;
	    	VMediaConferenceParticipant item = getItem(position);
	    	if (item != null)
	    		holder.bind(item, position >= mItems.size()-1);
	    }
	    
	    @Override
	    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    	ViewHolder holder = null;

	    	if (CONTACT_VIEW_TYPE == viewType) {
				MediaConferenceParticipantView v = new MediaConferenceParticipantView(mMediaConferenceView.getContext());
				holder = new ParticipantViewHolder(v);
			} else if(FOOTER_VIEW_TYPE == viewType) {
	    		View v = LayoutInflater.from(mMediaConferenceView.getContext()).inflate(R.layout.include_listview_footer, parent, false);
	    		holder = new FooterViewHolder(v);
	    	}
			return holder;
	    }
	}
	
	/**
	 * Provides three fixed pages: all participants, active participants and requested
	 * participants. Their adapters are created lazily, either one at a time in instantiateItem or
	 * all together in setData.
	 */
	private class PagerAdapter extends android.support.v4.view.PagerAdapter {

		private ParticipantsAdapter[] mAdapters = new ParticipantsAdapter[3];
		
		public ParticipantsAdapter getAdapter(int index) {
			if (index >= 0 && index <= mAdapters.length){
				return mAdapters[index];
			}
			return null;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return o == view;
		}

		/**
		 * Appends the page's participant count, such as " (4)". The count comes from
		 * getDataItemCount, so the footer is not included, and it is 0 before the page's adapter
		 * exists.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			switch (position) {
			case 0:
				title = mMediaConferenceView.getContext().getString(R.string.conference_tab_all);
				break;
			case 1:
				title = mMediaConferenceView.getContext().getString(R.string.conference_tab_on_air);
				break;
			case 2:
				title = mMediaConferenceView.getContext().getString(R.string.conference_tab_requests);
				break;
			}

			title += " (" + (mAdapters[position] == null ? 0 : mAdapters[position].getDataItemCount()) + ")";

			return title;

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			VMediaConference m = VDataStore.getInstance().obtainObject(VMediaConference.class);
			FrameLayout content = new FrameLayout(mMediaConferenceView.getContext());
			RecyclerView rv = new RecyclerView(mMediaConferenceView.getContext());
			rv.setLayoutManager(new LinearLayoutManager(mMediaConferenceView.getContext()));			
			createAdapterForPositionIfNeeded(position);
			if (m != null)
				mAdapters[position].setData(m.participants.values());
			else
				mAdapters[position].setData(null);
			rv.setAdapter(mAdapters[position]);
			
			container.addView(content);
			rv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			content.addView(rv);
			return content;
		}

		/**
		 * Maps each page to its filter: page 1 shows StateActive, page 2 shows StateRequested, and
		 * every other index shows StateAll. An adapter that already exists is kept with its
		 * original filter.
		 */
		private void createAdapterForPositionIfNeeded(int selectedPagerPosition){
			MediaConferenceParticipantState f = MediaConferenceParticipantState.StateAll;
			if (selectedPagerPosition == 1){
				f = MediaConferenceParticipantState.StateActive;
			}
			else if (selectedPagerPosition == 2){
				f = MediaConferenceParticipantState.StateRequested;
			}
			if (mAdapters[selectedPagerPosition] == null){
				mAdapters[selectedPagerPosition] = new ParticipantsAdapter(f);
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * Creates all three adapters before refreshing them, so even pages never instantiated hold
		 * current data and counts. notifyDataSetChanged then tells the pager that its content and
		 * title counts may have changed.
		 */
		public void setData(Collection<VMediaConferenceParticipant> collection) {
			for(int index = 0; index < 3; index++ ){
				createAdapterForPositionIfNeeded(index);
			}
			for (ParticipantsAdapter a : mAdapters){
				if (a != null)
					a.setData(collection);
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Passes the avatar change to every existing page adapter.
		 */
		void avatarChanged(String key){
			for (ParticipantsAdapter a : mAdapters){
				if (a != null)
					a.avatarChanged(key);
			}
		}
	}
}
