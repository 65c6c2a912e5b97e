/*
 * Runs a work/break interval timer. The run button starts a ring progress animation that lasts the
 * chosen period, plus a Handler loop that counts a mm:ss label down once per second. The two share
 * isTimerRunning, timeInSec and shouldMediaPlayerPlay. The clock loop sets the play flag near the
 * end, and the animation's end callback reads it to sound an alert and post a status-bar
 * notification, then switches the ring colors and button to the other period. A left sliding menu
 * holds seek bars for the period lengths, which are kept in shared preferences and locked while
 * the timer runs.
 */
package ca.altafen.focus;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

public class MainActivity extends Activity {

	private Context mContext;
	private final String TAG_NAME = "MAIN_ACTVITIY";
	private Button runButton;
	private TextView timerText;
	/**
	 * True while the next run press starts a work period; it flips only in the animation end
	 * callback, after the alert has read it.
	 */
	private boolean isWorkPeriod = true;
	private Typeface quicksandTF;
	private Typeface hipsterTF;
	private HoloCircularProgressBar mHoloCircularProgressBar;
	private HoloCircularProgressBar mHoloCircularProgressBarBreak;
	private int workBG, breakBG, workHighlight, breakHighlight;
	/**
	 * Set by the run click and cleared by the clock loop once it has shown 00:00; it decides both
	 * whether the loop reschedules itself and whether the seek bars are enabled.
	 */
	private boolean isTimerRunning = false;
	private Handler clockHandler = new Handler();
	/**
	 * Absolute SystemClock.uptimeMillis time of the next scheduled tick; each tick adds 1000 to it
	 * instead of reading the clock again.
	 */
	private long nextTickTime;
	boolean isCancelled = false;
	/**
	 * Seconds still to be displayed; the clock task shows the value and then decrements it, so a
	 * finished run leaves it at -1.
	 */
	private long timeInSec = 0;
	private SeekBar breakSeekBar;
	private int breakTime;
	private TextView breakValueText;
	private TextView workValueText;
	private int workTime;
	private SeekBar workSeekBar;
	private ObjectAnimator mProgressBarAnimator;
	protected boolean workDurationComplete = false;
	protected boolean breakDurationComplete = false;
	private TextView disableWarning;
	/**
	 * True from the start of an alert sound until its completion listener runs; it blocks a
	 * second, overlapping playback.
	 */
	private boolean isMediaPlayerOn = false;
	/**
	 * Cleared on each run click and set by the clock loop when the count reaches zero; an alert
	 * only sounds if this is true.
	 */
	private boolean shouldMediaPlayerPlay = false;
	private SlidingMenu menu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		setContentView(R.layout.activity_main);
		RelativeLayout rLayout = (RelativeLayout) this.findViewById(R.id.mainLayout);
		Drawable drawable = this.getResources().getDrawable(R.drawable.background); 
		rLayout.setBackgroundDrawable(drawable);
		
		hipsterTF = Typeface.createFromAsset(getAssets(), "fonts/HipsterScriptPro.otf");
		quicksandTF = Typeface.createFromAsset(getAssets(), "fonts/Quicksand.otf");
		
		TextView appTitle = (TextView) findViewById(R.id.mainTitle);
		appTitle.setTypeface(hipsterTF);
		
		runButton = (Button) this.findViewById(R.id.runButton);
		runButton.setTypeface(quicksandTF);
		
		timerText = (TextView) this.findViewById(R.id.timerText);
		
		workBG = getResources().getColor(R.color.work_dark);
		workHighlight = getResources().getColor(R.color.work_light);
		
		breakBG = getResources().getColor(R.color.break_dark);
		breakHighlight = getResources().getColor(R.color.break_light);
		
		// Work Mode
		mHoloCircularProgressBar = (HoloCircularProgressBar) findViewById(R.id.mainTimer);
		mHoloCircularProgressBar.setProgressBackgroundColor(workBG);
		mHoloCircularProgressBar.setProgressColor(workHighlight);
		
		rLayout.removeView(mHoloCircularProgressBarBreak);
		
		// Assign onclick event
		runButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Disable the run button while running
					runButton.setText(R.string.runButton_running);
					// Re-enabled only in the animation end callback, so a period cannot be
					// restarted while it is running.
					runButton.setEnabled(false);
					
					// Animation
					if (mProgressBarAnimator != null) {
						// Stops any previous ring animation before the field is replaced by a new
						// animator.
						mProgressBarAnimator.cancel();
					}
					
					isTimerRunning = true;
					
					// Must come after isTimerRunning is set, so the seek bars lock and the warning
					// shows.
					toggleSeekerBar();
							
					int timerDuration;
					//Work or Break period
					if(isWorkPeriod){
						// For a 25 minute work period this gives 1,500,200 ms for the animation
						// and 1500 seconds for the label; the extra 200 ms lets the animation end
						// just after the final clock tick.
						timerDuration = (Math.round(workTime) * 60 *  1000 + 200); 
						timeInSec = (workTime * 60);
					} else{
						timerDuration = (Math.round(breakTime) * 60 *  1000 + 200);
						timeInSec = (breakTime * 60);
					}
					
					//Refresh handler
					clockHandler.removeMessages(0);
					// The first tick runs 100 ms after the click, then one follows every 1000 ms.
					nextTickTime = SystemClock.uptimeMillis() + 100;
					clockHandler.postAtTime(mUpdateClockTask, nextTickTime);
					
					// Disable Alert
					shouldMediaPlayerPlay = false;
					
					// Animate
					animate(mHoloCircularProgressBar, new Animator.AnimatorListener() {
						@Override
						public void onAnimationCancel(Animator arg0) {
						}

						@Override
						public void onAnimationEnd(Animator arg0) {
							
							// Cycle done, play audio alert
							playNotification();
							
							// Project bar to opposite work period
							if(isWorkPeriod){
								isWorkPeriod = false;
								mHoloCircularProgressBar.setProgressBackgroundColor(breakBG);
								mHoloCircularProgressBar.setProgressColor(breakHighlight);
								runButton.setText(R.string.runButton_beginBreak);
							}
							else{
								isWorkPeriod = true;
								mHoloCircularProgressBar.setProgressBackgroundColor(workBG);
								mHoloCircularProgressBar.setProgressColor(workHighlight);
								runButton.setText(R.string.runButton_begin);
							}
							runButton.setEnabled(true);
						}

						@Override
						public void onAnimationRepeat(Animator arg0) {
						}

						@Override
						public void onAnimationStart(Animator arg0) {
						}
					}, 1.0f, timerDuration);
				}
			});
		
		// Runs last because it applies the typefaces loaded above to the settings views.
		addSideMenu();
	}
	
	private void addSideMenu() {
		
		// configure the SlidingMenu
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		// setMenu inflates the settings layout into the activity, so the findViewById calls below
		// for settings views only find them after this line.
		menu.setMenu(R.layout.settings);
		
		TextView settingsTitle = (TextView) findViewById(R.id.settingsTitle);
		settingsTitle.setTypeface(hipsterTF);
		
		TextView breakTitle = (TextView) findViewById(R.id.breakTitle);
		breakTitle.setTypeface(quicksandTF);
		
		TextView workTitle = (TextView) findViewById(R.id.workTitle);
		workTitle.setTypeface(quicksandTF);
		
		breakSeekBar = (SeekBar) findViewById(R.id.breakSeekBar);
		workSeekBar = (SeekBar) findViewById(R.id.workSeekBar);
		
		breakValueText = (TextView) findViewById(R.id.breakValue);
		workValueText = (TextView) findViewById(R.id.workValue);
		
		disableWarning = (TextView) findViewById(R.id.disableWarning);
		
		// Get work and break times from values
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		workTime = settings.getInt("workTime", 25);
  		breakTime = settings.getInt("breakTime", 5);
  		
  		// Seek bar positions are offsets: break minutes are progress + 1 and work minutes are
  		// progress + 20, so the defaults of 5 and 25 give positions 4 and 5.
  		breakSeekBar.setProgress(breakTime - 1);
  		workSeekBar.setProgress(workTime - 20);
  		
  		breakValueText.setText(Integer.toString(breakTime));
  		workValueText.setText(Integer.toString(workTime));
		
		breakSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				refreshTimer();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Position 0 means a 1 minute break.
				int newBreakTime = ( progress + 1);
				breakValueText.setText(Integer.toString(newBreakTime));
			}
		});
		
		workSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				refreshTimer();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Position 0 means a 20 minute work period.
				int newWorkTime = (progress + 20);
				workValueText.setText(Integer.toString(newWorkTime));
			}
		});
	}
	
	/**
	 * Locks both seek bars and shows the warning while isTimerRunning is true, and reverses both
	 * otherwise; it is called on each run click and again when the clock loop stops.
	 */
	private void toggleSeekerBar(){
		if(isTimerRunning){
			breakSeekBar.setEnabled(false);
			workSeekBar.setEnabled(false);
			disableWarning.setVisibility(View.VISIBLE);
		} else{
			breakSeekBar.setEnabled(true);
			workSeekBar.setEnabled(true);
			disableWarning.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Creates a new player for each alert and releases it in the completion listener if it plays,
	 * or at once if it does not. It plays only if the clock reached zero during this run and no
	 * earlier alert is still sounding; when it does not play, no status-bar notification is posted
	 * either.
	 */
	private void playNotification(){
		
		MediaPlayer mp = MediaPlayer.create(mContext, R.raw.notification);
		
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				isMediaPlayerOn = false;
			}
		});
		
		if(!isMediaPlayerOn && shouldMediaPlayerPlay){
			mp.start();
			isMediaPlayerOn = true;
			
			//Show Notification
			playStatusbarNotification();
		} else{
			mp.release();
		}
	}
	
	/**
	 * Text depends on isWorkPeriod, which still names the finished period when this is called from
	 * playNotification.
	 */
	public void playStatusbarNotification(){
		
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.focus_notify)
		        .setContentTitle("Focus");
		
		if(isWorkPeriod){
			mBuilder.setContentText("Work period done. Begin your break!");
		} else{
			mBuilder.setContentText("Break period has finished.");
		}
		
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(this, MainActivity.class);

		// Reuse the running activity instead of starting a new one
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				resultIntent, 0);

		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.build();

		// FLAG_INSISTENT repeats the sound until the notification is dismissed or opened, and
		// FLAG_AUTO_CANCEL removes it when tapped.
		notification.flags = Notification.FLAG_INSISTENT
				| Notification.FLAG_AUTO_CANCEL;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// A fixed id means each new alert replaces the previous notification instead of stacking.
		int mId = 420;
		mNotificationManager.notify(mId, notification);
	}
	
	public void openSettings(View v){
		menu.showMenu();
	}
	
	private void refreshTimer(){
		
		// Reads the labels, not the seek bars; the labels are only ever set from Integer.toString
		// here, so they parse back cleanly.
		workTime = Integer.parseInt(workValueText.getText().toString());
		breakTime = Integer.parseInt(breakValueText.getText().toString());
		
		// Save work and break times from values
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("workTime", workTime);
		editor.putInt("breakTime", breakTime);
		// commit writes the preferences before returning, so the next onCreate reads the new
		// values.
		editor.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items to the menu.
		return true;
	}
	
	/**
	 * Clock loop: each run shows timeInSec as mm:ss, decrements it, and posts itself again while
	 * isTimerRunning is true.
	 */
	private Runnable mUpdateClockTask = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG_NAME, "time remaining: " + timeInSec);
	        
			if(timeInSec >= 0){
				
				String theText = "";
				if(timeInSec > 59){
					
					// For example, 1500 gives 25 minutes and 0 seconds, shown as "25:00"; 65 gives
					// "01:05"; 59 skips this branch and shows "00:59".
					int minutes = (int)Math.floor(timeInSec/60);
					
					if(minutes > 9){
						theText += Integer.toString(minutes);
					} else{
						theText += "0" + Integer.toString(minutes);
					}
				} else{
					theText += "00";
				}
				
				theText += ":";
				
				int seconds = (int)(timeInSec % 60);
				if(seconds > 9){
					theText += Integer.toString(seconds);
				} else{
					theText += "0" + Integer.toString(seconds);
				}
				
				timerText.setText(theText);
				timeInSec--;
			}
			
			// At 25 minutes, the tick that shows 00:01 runs about 1,499,100 ms after the click and
			// leaves 0 here, which arms the alert about 1,100 ms before the animation ends.
			if(timeInSec == 0){
				shouldMediaPlayerPlay = true;
			}
			
			// The tick that shows 00:00 ends the loop and re-enables the seek bars.
			if(timeInSec < 0){
				isTimerRunning = false;
				toggleSeekerBar();
			}
			
			if (isTimerRunning) {
				// Tick again one second after this tick was due, so late ticks don't add up
				nextTickTime += 1000;
				// Posting this same Runnable keeps a single chain of ticks.
				clockHandler.postAtTime(this, nextTickTime);
			}
	     }
	};
	
	/**
	 * Progress strictly between 0 and 1 counts as running; exactly 0 or 1 does not.
	 */
	private boolean isRunning() {
		float x = mHoloCircularProgressBar.getProgress();
        Log.d(TAG_NAME, "getProgress: " + Float.toString(mHoloCircularProgressBar.getProgress()));
		return !(x == 1.0f || x== 0.0f) ;
	}
	
	private void animate(final HoloCircularProgressBar progressBar, final Animator.AnimatorListener listener) {
        // This overload picks a random target in [0, 2) and a 3000 ms duration.
        final float progress = (float) (Math.random() * 2);
        int duration = 3000;
        animate(progressBar, listener, progress, duration);
    }

    private void animate(final HoloCircularProgressBar progressBar, final Animator.AnimatorListener listener,
            final float progress, final int duration) {

        // Animates the bar's "progress" property toward the given target, and the update listener
        // below also pushes each animated value to the bar.
        mProgressBarAnimator = ObjectAnimator.ofFloat(progressBar, "progress", progress);
        mProgressBarAnimator.setDuration(duration);

        mProgressBarAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(final Animator animation) {
            	Log.d(TAG_NAME, "animationCancel");
            	isCancelled = true;
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // Leaves the ring empty after every run, before the caller's end listener runs.
                progressBar.setProgress(0f);
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationStart(final Animator animation) {
            }
        });
        if (listener != null) {
            // Added after the internal listener, so the caller's callbacks run after the reset to
            // 0.
            mProgressBarAnimator.addListener(listener);
        }
        mProgressBarAnimator.reverse();
        mProgressBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                progressBar.setProgress((Float) animation.getAnimatedValue());
            }
        });
        // Places the marker at the target progress before the animation starts.
        progressBar.setMarkerProgress(progress);
        mProgressBarAnimator.start();
    }
}
