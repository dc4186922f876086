/*
 * A press-and-hold recording control that reports start, stop and cancel to an
 * AudioRecorderViewListener, which does the actual recording, while the view only drives the
 * visuals. On touch down it keeps the screen on and locks orientation. It also lays a draggable
 * copy over the round record button and schedules the start after a short delay. Dragging moves
 * the copy and tints it red once it overlaps the cancel image. Release either cancels or stops,
 * depending on where the copy ended up. Recorder state comes back through onDataChange and bind,
 * which switch between the recording and stopped looks, and onDraw writes a prompt along a circle
 * inside the button.
 */
package com.belmedex.client.views;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.adapters.VoiceAdapter;
import com.belmedex.client.model.VAudioRecorder;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.utils.Utils;

public class AudioRecorderView extends RelativeLayout implements VDataChangeListener, View.OnTouchListener{
	private static final String				LOG_TAG					= "AudioRecorder";
	/**
	 * Gates every debug log in this class.
	 */
	private static final boolean			D						= VEnvironment.isDebuggable();
	private RelativeLayout					mRecordLayout;
	private ImageView						mRecorderButton;
	
	private RelativeLayout					mRecordLayoutToMove;
	private ImageView						mRecorderButtonToMove;
	

	private TextView						mCurrentDuration;
	
	private ImageView						mCancelRecord;
	
	/**
	 * Offsets between the raw touch point and the drag target, fixed on ACTION_DOWN so the copy
	 * starts exactly over the original button and then follows the finger.
	 */
	int mXDelta;
	int mYDelta;
	
	/**
	 * Bounds and size of this view, taken on each ACTION_DOWN and used by
	 * updateToMoveLayoutPosition to clamp the copy.
	 */
	int mTop;
	int mBottom;
	int mLeft;
	int mRight;
	
	int mWidth;
	int mHeight;
	
	/**
	 * Running flag from the previous bind; the touch handler also reads it to pick the drag
	 * background, and clears it on release.
	 */
	private boolean					mRecording					= false;
	/**
	 * Milliseconds between touch down and asking the listener to start; a release sooner removes
	 * the pending start, so nothing starts.
	 */
	private static final int				START_RECORD_DELAY		= 200;
	
	private Handler							mStartRecordHandler		= new Handler();
	
	/**
	 * Posted from ACTION_DOWN: resets the timer text, asks the listener to start, then shows the
	 * timer in plain black until recordStarted restyles it.
	 */
	private Runnable						mStartRecord			= new Runnable() {
																		@Override
																		public void run() {
																			mCurrentDuration.setText("00:00");
																			startRecorder();
																			mCurrentDuration.setVisibility(View.VISIBLE);
																			mCurrentDuration.setTextColor(Color.BLACK);
																			mCurrentDuration.setTypeface(null, Typeface.NORMAL);
																		}
																	};
	private Spinner mVoiceSpinner;
	private VoiceAdapter mVoiceAdapter;
	private Rect mBounds;
	private Paint mTextPaint;
	private Path circle;
	/**
	 * Prompt drawn by onDraw; -1 means draw nothing, and it is set so whenever the copy is
	 * visible.
	 */
	private int mMessageStringId;
	private boolean mAfterDestroy = false;
	private Context mContext;
	
	/**
	 * Callbacks for the component that records; start receives the index of the selected voice.
	 */
	public interface AudioRecorderViewListener {
		void start(int current);
		void stop();
		void cancel();
	}
	private AudioRecorderViewListener mListener;
		
	public AudioRecorderView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public AudioRecorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	/**
	 * Cancels through the listener before the listener is cleared, otherwise the cancel would be
	 * lost. Clearing mContext makes onDraw skip drawing afterwards.
	 */
	public void destroy() {
		if (D) Log.d(LOG_TAG, "destroy");
		
		cancelRecording();			// force cancel recording
		
		mContext = null;
		
		mStartRecordHandler.removeCallbacks(mStartRecord);
		
		if (mVoiceAdapter != null) {
			mVoiceAdapter.destroy();
		}
		if (mRecordLayout != null) {
			mRecordLayout.setOnTouchListener(null);
		}
		if (mRecorderButton != null) {
			mRecorderButton.setOnTouchListener(null);
		}
		
		mListener = null;
	}
	
	public void setListener(AudioRecorderViewListener listener) {
		mListener = listener;
	}
	
	/**
	 * Runs from both constructors; child views are only looked up later in onFinishInflate.
	 */
	void init() {
		mMessageStringId = R.string.press_and_talk;
		
		mBounds = new Rect();
		
		mRecording = false;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Skipped in the layout editor, where the children, context services and resources used
		// below are not needed.
		if (!isInEditMode()) {
			mMessageStringId = R.string.press_and_talk;
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mTextPaint.setColor(mContext.getResources().getColor(R.color.cGray));
			// Paint text size is in pixels, so the prompt size does not scale with density.
			mTextPaint.setTextSize(30);
			
			// VOICE SPINNER
			mVoiceSpinner = (Spinner) findViewById(R.id.voice_spinner);
			mVoiceAdapter = new VoiceAdapter(mContext, inflater);
			mVoiceAdapter.mIsPortraitOrientation = false;
			mVoiceSpinner.setAdapter(mVoiceAdapter);
			mVoiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Keeps the adapter's current item in step with the spinner; startRecorder
					// reads the spinner selection directly.
					mVoiceAdapter.setCurrentItem(position);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
	
			// RECORD LAYOUT
			mCurrentDuration = (TextView) findViewById(R.id.current_duration);
			mCurrentDuration.setText("00:00");
			
			// normal state view
			mRecordLayout = (RelativeLayout) findViewById(R.id.record_layout);
			mRecorderButton = (ImageView) findViewById(R.id.recorder_button);
			
			// sliding view
			mRecordLayoutToMove = (RelativeLayout) findViewById(R.id.record_layout_to_move);
			// The draggable copy stays hidden until a touch begins.
			mRecordLayoutToMove.setVisibility(View.GONE);

			mRecorderButtonToMove = (ImageView) findViewById(R.id.recorder_button_to_move);
			
			// cancel button image
			mCancelRecord = (ImageView)findViewById(R.id.cancel_record_button);
			mCancelRecord.setVisibility(View.INVISIBLE);
	
			// add trigger event for record_layout
			mRecordLayout.setOnTouchListener(this);
			// normal state view
			mRecorderButton.setOnTouchListener(this);
			mCurrentDuration.setVisibility(View.GONE);
			
			circle = new Path();
			
			// Puts the control in its idle look and restores the press-and-talk prompt.
			recordStopped();
			
			mAfterDestroy = false;
		}
	}
	
	public void stopRecorder() {
		if (D) Log.d(LOG_TAG, "stopRecorder");
		if (mListener != null) {
			mListener.stop();
		}
	}
	
	public void cancelRecording() {
		if (D) Log.d(LOG_TAG, "cancelRecording");
		if (mListener != null) {
			mListener.cancel();
		}
	}
	
	/**
	 * Passes the index of the selected voice in the shared VoiceAdapter.mVoiceItems list, or 0
	 * when the selection is null or not a VoiceItem.
	 */
	public void startRecorder() {
		if (D) Log.d(LOG_TAG, "startRecorder");
		VoiceAdapter.VoiceItem currentVoice = null;
		if (mVoiceSpinner.getSelectedItem() instanceof VoiceAdapter.VoiceItem) {
			currentVoice = (VoiceAdapter.VoiceItem)mVoiceSpinner.getSelectedItem();
		}
		if (mListener != null) {
			mListener.start(currentVoice != null ? VoiceAdapter.mVoiceItems.indexOf(currentVoice) : 0);
		}
	}
	
	@Override
	public void onDataChange(Object d) {
		if (d instanceof VAudioRecorder) {
			bind((VAudioRecorder) d);
		}
	}
	
	/**
	 * Each update refreshes the timer. The look switches only when the previous update also
	 * reported running: running again calls recordStarted, and stopped calls recordStopped. The
	 * very first running update therefore only sets mRecording.
	 */
	public void bind(VAudioRecorder audioRecorder) {
		if (audioRecorder != null) {
			mCurrentDuration.setText(Utils.secondsToStr(audioRecorder.duration));
			if (audioRecorder.running && mRecording) {
				recordStarted();
			}
			if (!audioRecorder.running && mRecording) {
				recordStopped();
			}
			mRecording = audioRecorder.running;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTextPaint != null && mContext != null) {
			// With id -1 the text is empty, so nothing visible is drawn.
			String text = mMessageStringId == -1 ? "" : mContext.getResources().getString(mMessageStringId);
			mTextPaint.getTextBounds(text, 0, text.length(), mBounds);
			
			float centerX = mRecordLayout.getLeft() + (mRecordLayout.getRight() - mRecordLayout.getLeft()) / 2;
			float centerY = mRecordLayout.getTop() + (mRecordLayout.getBottom() - mRecordLayout.getTop()) / 2;
			
			float radius = (mRecordLayout.getRight() - mRecordLayout.getLeft()) / 2 - 35;
			
			circle.reset();
			circle.addCircle(centerX, centerY, radius, Path.Direction.CCW);
			
			double l = 1 * (radius) * Math.PI;
			float hOffset = (float) ((l - (float) mBounds.width()) / 2);

			canvas.drawTextOnPath(text, circle, hOffset + (float)l, 0, mTextPaint);
		}
	}
	
	/**
	 * True once the copy's right edge passes the cancel image's left edge by 5 px or more, e.g.
	 * right 310 and left 300 give 10.
	 */
	boolean isInCancelArea() {
		return (mRecordLayoutToMove.getRight() - mCancelRecord.getLeft()) >= 5;
	}
	
	/**
	 * Treats x as the copy's horizontal centre and y as its bottom in parent coordinates, converts
	 * them to margins and clamps at 0 and at the snapshot bounds. On ACTION_DOWN x is mWidth/2 and
	 * y is mTop + topMargin + height, so top becomes the original topMargin.
	 */
	private void updateToMoveLayoutPosition(int x, int y) {
		LayoutParams layoutParams = (LayoutParams) mRecordLayoutToMove.getLayoutParams();
		
		int left = x - layoutParams.width / 2;
		if (left < 0) {
			left = 0;
		}
		int right = mWidth - left - layoutParams.width / 2;
		if (mWidth - left - right != layoutParams.width) {
			right -= layoutParams.width;
		}
		if ((left + layoutParams.width) > mRight) {
			left = mRight - layoutParams.width;
			right = mRight;
		}
		
		int top = y - mTop - layoutParams.height;
		if (top < 0) {
			top = 0;
		}
		int bottom = mHeight - top;
		// mHeight - top - bottom is 0 here, so for any nonzero height the bottom margin becomes
		// mHeight - top - height.
		if (mHeight - top - bottom != layoutParams.height) {
			bottom -= layoutParams.height;
		}
		if ((top + layoutParams.height) > mBottom) {
			top = mHeight - layoutParams.height;
			bottom = mBottom;
		}
		
		layoutParams.leftMargin = left;
        layoutParams.rightMargin = right;
        layoutParams.topMargin = top;
        layoutParams.bottomMargin = bottom;
        
        mRecordLayoutToMove.requestLayout();
	}
	
	/**
	 * Passes the event to the touched view first so its own touch handling still runs. Returning
	 * true for the handled views keeps later events of the gesture coming here.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
        view.onTouchEvent(motionEvent);
        
        if (!(view == mRecordLayout || view == mRecorderButton)) return false;
        
        final int X = (int) motionEvent.getRawX();
        final int Y = (int) motionEvent.getRawY();
        
        switch (motionEvent.getActionMasked()) {
	        case MotionEvent.ACTION_DOWN:
    			// Keeps the screen awake and the orientation fixed while the button is held; both
    			// are undone on release.
    			if (mContext instanceof Activity) {
    				((Activity)mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    				((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    			}
    			
    			// Stops parent containers from taking over the gesture while the finger drags the
    			// copy.
    			requestDisallowInterceptTouchEvent(true);
    			
    			mTop = getTop();
    			mBottom = getBottom();
    			mLeft = getLeft();
    			mRight = getRight();
    			
    			mWidth = getWidth();
    			mHeight = getHeight();
    			
    			// Copies size, margins and rules from the original so the copy overlays it
    			// exactly.
    			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRecordLayout.getLayoutParams();
    			LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) mRecordLayoutToMove.getLayoutParams();
    			
    			layoutParams2.leftMargin = layoutParams.leftMargin;
        		layoutParams2.rightMargin = layoutParams.rightMargin;
        		layoutParams2.topMargin = layoutParams.topMargin;
        		layoutParams2.bottomMargin = layoutParams.bottomMargin;
        		layoutParams2.width = layoutParams.width;
        		layoutParams2.height = layoutParams.height;
        		
        		// Only rule entries with a positive value, such as anchors to a sibling id, are
        		// copied, keeping the same verb index.
        		int[] rules = layoutParams.getRules();
    			if (rules != null && rules.length > 0) {
    				for (int i = 0; i < rules.length; i++) {
    		    		if (rules[i] > 0) {
    		    			layoutParams2.addRule(i, rules[i]);
    		    		}
    				}
    			}
    			mRecordLayoutToMove.requestLayout();
        		
    			// Chosen so the next call places the copy at its starting spot, as traced in
    			// updateToMoveLayoutPosition.
    			mXDelta = X - (mWidth / 2);
    			mYDelta = Y - (mTop + layoutParams2.topMargin + layoutParams2.height);
        		
        		updateToMoveLayoutPosition(X - mXDelta, Y - mYDelta);
        		
				// Removing first means repeated downs never queue two starts.
				mStartRecordHandler.removeCallbacks(mStartRecord);
				mStartRecordHandler.postDelayed(mStartRecord, START_RECORD_DELAY);
				
			    prepareState();

    			return true;
	        // Cancel and up end the gesture the same way.
	        case MotionEvent.ACTION_CANCEL: 
			case MotionEvent.ACTION_UP:
				if (D) Log.d(LOG_TAG, "ACTION_CANCEL");
				if (mContext instanceof Activity) {
					((Activity)mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
				// A release within START_RECORD_DELAY removes the pending start, yet the listener
				// still gets stop or cancel.
				mStartRecordHandler.removeCallbacks(mStartRecord);
				if (isInCancelArea()) {
					cancelRecording();
				}
				else {
					stopRecorder();				
				}
				// Cleared before recordStopped so the next running update from bind does not call
				// recordStarted straight away.
				mRecording = false;
				recordStopped();
				return true;
			case MotionEvent.ACTION_MOVE:
				// Hides the circular prompt once dragging begins.
				mMessageStringId = -1;
				updateToMoveLayoutPosition(X - mXDelta, Y - mYDelta);
	        	if (isInCancelArea()) {
	        		mRecordLayoutToMove.setBackgroundResource(R.drawable.audio_recorder_red);
	        	}
	        	else {
	        		if (mRecording) {
	        			mRecordLayoutToMove.setBackgroundResource(R.drawable.audio_recorder_pressed);
	        		}
	        		else {
	        			mRecordLayoutToMove.setBackgroundResource(R.drawable.audio_recorder_prepare);
	        		}
	        	}
        		return true;
        }
        return true;
    }
	
	/**
	 * Recording look: shows the copy, red if already over the cancel area, and hides the original
	 * button. It also turns the timer bold red and shows the cancel image.
	 */
	void recordStarted() {
		if (D) Log.d(LOG_TAG, "recordStarted");
		// move layout
		mRecordLayoutToMove.setVisibility(View.VISIBLE);
		if (isInCancelArea()) {
			mRecordLayoutToMove.setBackgroundResource(R.drawable.audio_recorder_red);
		}
		else {
			mRecordLayoutToMove.setBackgroundResource(R.drawable.audio_recorder_pressed);
		}
		mRecorderButtonToMove.setImageResource(R.drawable.vector_microphone_outline);
		mRecorderButton.setColorFilter(getContext().getResources().getColor(R.color.window_background), android.graphics.PorterDuff.Mode.SRC_IN);
		// normal state view
		mRecorderButton.setVisibility(View.GONE);
        mRecordLayout.setBackgroundResource(R.drawable.round_button_transparent);
        mRecorderButton.setImageResource(R.drawable.vector_microphone_outline);
        mRecorderButton.setColorFilter(getContext().getResources().getColor(R.color.window_background), android.graphics.PorterDuff.Mode.SRC_IN);
        // duration
        mCurrentDuration.setTextColor(mContext.getResources().getColor(R.color.cRed));
		mCurrentDuration.setTypeface(null, Typeface.BOLD);
		// cancel button
		mCancelRecord.setVisibility(View.VISIBLE);
		mMessageStringId = -1;
		invalidate();
	}
	
	/**
	 * Look between touch down and the start: the original is hidden and the copy is shown with the
	 * prepare background.
	 */
	void prepareState() {
		if (D) Log.d(LOG_TAG, "prepareState");
		mRecordLayout.setVisibility(View.INVISIBLE);
	    mRecordLayout.setBackgroundResource(R.drawable.audio_recorder_prepare);
		// move layout
		mRecordLayoutToMove.setBackgroundResource(R.drawable.audio_recorder_prepare);
		mRecordLayoutToMove.setVisibility(View.VISIBLE);
		mRecorderButtonToMove.setImageResource(R.drawable.vector_microphone_outline);
		
		mRecorderButton.setImageResource(R.drawable.vector_microphone_outline);
		mRecorderButtonToMove.setColorFilter(getContext().getResources().getColor(R.color.window_background), android.graphics.PorterDuff.Mode.SRC_IN);
		mRecorderButton.setColorFilter(getContext().getResources().getColor(R.color.window_background), android.graphics.PorterDuff.Mode.SRC_IN);
		mMessageStringId = -1;
		invalidate();
	}
	
	/**
	 * Idle look: restores the original button and prompt, and hides the timer, cancel image and
	 * copy. It reads colours through mContext, so it needs a live context.
	 */
	void recordStopped() {
		if (D) Log.d(LOG_TAG, "recordStopped");
        mRecordLayout.setBackgroundResource(R.drawable.audio_recorder_normal);
        mRecorderButton.setImageResource(R.drawable.vector_microphone_outline);
        mRecorderButton.setColorFilter(mContext.getResources().getColor(R.color.primary_color), android.graphics.PorterDuff.Mode.SRC_IN);
        mRecorderButton.setVisibility(View.VISIBLE);
    	mCurrentDuration.setVisibility(View.GONE);
        mCancelRecord.setVisibility(INVISIBLE);
        mRecordLayoutToMove.setVisibility(View.GONE);
        mRecordLayout.setVisibility(View.VISIBLE);
        mMessageStringId = R.string.press_and_talk;
        invalidate();
	}
}
