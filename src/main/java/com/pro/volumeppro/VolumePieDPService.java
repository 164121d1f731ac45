/*
 * Runs an accessibility service that takes over the hardware volume keys and draws its own
 * floating volume panel. Each key press steps STREAM_MUSIC directly, and on release showVolumeP
 * slides the panel in and schedules hideVolumeP five seconds later; touching any slider or icon
 * restarts that delay. init builds the panel window, an optional edge swipe strip, three settings
 * observers and a call receiver from SharedPreferences, and release removes them again, so init
 * and release must stay paired, as onConfigurationChanged does. setSound and setRingMode copy the
 * live audio state into the widgets. Fields such as streamMusic, visible, blacklist and
 * callBoolean are shared by key handling, the receiver and the view callbacks.
 */
package com.pro.volumeppro;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Date;
import java.util.Set;

/**
 * Also acts as the click listener for the media icon and the ringer mode icon; onClick tells them
 * apart by view id.
 */
public class VolumePieDPService extends AccessibilityService implements View.OnClickListener {

    // Camadas de cor.
    LayerDrawable mediaLayerDrawable;
    /**
     * Each holds a slider's progress drawable, whose layer at index 1 init tints with the accent
     * colour.
     */
    LayerDrawable alarmLayerDrawable;
    LayerDrawable callLayerDrawable;
    LayerDrawable ringLayerDrawable;

    WindowManager windowManager;
    LayoutInflater inflater;
    /**
     * Root of the inflated panel, added as its own overlay window; a non-null window token is how
     * showVolumeP and release tell that it is attached.
     */
    View volumeSlider;
    /**
     * Shared by init and animate: animate rewrites x on every frame and keeps the gravity chosen
     * from the position preference.
     */
    WindowManager.LayoutParams volumeSliderParams;
    LinearLayout volumeSliderLayout;
    RelativeLayout mediaLayout;
    RelativeLayout alarmLayout;
    RelativeLayout callLayout;
    SeekBar volumeRing;
    TextView ringModeText;
    ImageButton ringMode;
    TextView mediaText;
    VerticalSeekBar volumeMedia;
    ImageButton media;
    TextView alarmText;
    VerticalSeekBar volumeAlarm;
    ImageButton alarm;
    TextView callText;
    VerticalSeekBar volumeCall;
    ImageButton call;
    LinearLayout mediasLayout;
    RelativeLayout ringModeLayout;
    TextView calls;

    /**
     * Created on every volume key down and set to null on key up or on any other key; the repeat
     * runnables keep going only while it is non-null.
     */
    Handler repeatHandler;
    /**
     * Holds the single pending auto-hide; every caller removes hideRunnable before posting it, so
     * at most one hide is queued.
     */
    Handler hideHandler;
    Runnable hideRunnable;
    Runnable repeatVolumeUp;
    Runnable repeatVolumeDown;

    AudioManager audioManager;

    /**
     * The stream fields cache the volumes read by setSound, and streamMusic is the base each key
     * step starts from. The transparency keys are indexes into R.array.transparency and the colour
     * keys are ARGB ints, all from preferences.
     */
    int streamMusic, streamAlarm, streamCall, streamRing, streamVolumeMax, accentTransparencyKey, accentColorKey, backgroundTransparencyKey, backgroundColorKey;

    NotificationManager notificationManager;

    NotificationChannel notificationChannel;

    Notification notification;

    /**
     * visible is true while the panel is on screen. repeatVolumeUp and
     * repeatVolumeDown only repeat while it is set.
     */
    boolean clicked, visible, blacklist, callBoolean, expandedBoolean, swipeBoolean;

    /**
     * Re-read from preferences on every accessibility event, so a blacklist edit applies at the
     * next window change.
     */
    Set<String> stringSetBlacklist;

    String[] stringsBlacklist;

    SharedPreferences preferences;

    Drawable background;

    /**
     * Registered at the end of init and unregistered in release.
     */
    CallReceiver callReceiver;

    /**
     * Set to this in onCreate; onKeyEvent uses it to reach the keyguard service.
     */
    Context context;

    /**
     * A 16dp-wide full-height strip on the panel's side of the screen; it is only added as a
     * window when the swipe preference is on.
     */
    View swipe;

    WindowManager.LayoutParams swipeParams;

    /**
     * One of six names such as "centerRight", the default; it sets both the panel gravity and the
     * swipe strip's side.
     */
    String position;

    /**
     * Ring volume saved when the ringer leaves normal mode, written back when onClick cycles it
     * back to normal.
     */
    int lastRingVolume;

    /**
     * Raw x of the previous touch event on the swipe strip, so each move measures only its own
     * distance.
     */
    int lastTouchX;
    int firstTouchX;

    /**
     * Name of the preferences file that init and onAccessibilityEvent read.
     */
    final String VOLUME_PREFERENCES = "VolumePPreference";


    /**
     * Limits events to window state changes and asks to filter key events; without
     * FLAG_REQUEST_FILTER_KEY_EVENTS onKeyEvent receives no volume keys.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        setServiceInfo(info);
    }

    /**
     * Updates blacklist when a window change belongs to a real activity. Events whose class is not
     * an activity, or a null blacklist set, leave the previous value in place.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        stringSetBlacklist = preferences.getStringSet(getResources().getString(R.string.blacklist_key), null);
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            if (event.getPackageName() != null && event.getClassName() != null) {
                ComponentName componentName = new ComponentName(
                        event.getPackageName().toString(),
                        event.getClassName().toString()
                );
                // getActivityInfo only succeeds for activity class names, so windows such as
                // dialogs or views give null and are ignored.
                ActivityInfo activityInfo = tryGetActivity(componentName);
                boolean isActivity = activityInfo != null;
                if (isActivity && stringSetBlacklist != null) {
                    stringsBlacklist = stringSetBlacklist.toArray(new String[0]);
                    blacklist = stringContainsItemFromList(componentName.getPackageName(), stringsBlacklist);
                }
            }
        }
    }

    // Se tiver tal item na string.
    public static boolean stringContainsItemFromList(String inputString, String[] items) {
        for (String item : items) {
            if (inputString.contains(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns NameNotFoundException into null so callers can test for an activity without their own
     * try block.
     */
    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Shows nothing unless the license preference is true and the panel window is attached. While
     * already shown, a call only re-expands if needed and pushes the auto-hide five seconds
     * further.
     */
    public void showVolumeP() {
        if (preferences.getBoolean(getResources().getString(R.string.license_key), false) && volumeSlider.getWindowToken() != null) {
            volumeSliderLayout.setVisibility(View.VISIBLE);
            if (!clicked) {
                // clicked keeps the slide-in from restarting on every key release; it starts at
                // -1200, the off-screen x init gives the window.
                animate(volumeSlider, -1200, 25, 180);
                animate(volumeSlider, 25, 0, 180);
                clicked = true;
            }

            // hideVolumeP collapses the alarm, call and ring rows each time, so with the
            // always-expanded preference they are reopened here and the close icon is tinted for
            // the background.
            if (expandedBoolean) {
                mediaText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_close, 0, 0, 0);
                if (isColorDark(backgroundColorKey)){
                    setTextViewDrawableColor(mediaText, getResources().getColor(R.color.white));
                }
                else {
                    setTextViewDrawableColor(mediaText, getResources().getColor(R.color.black));
                }
                alarmLayout.setVisibility(View.VISIBLE);
                callLayout.setVisibility(View.VISIBLE);
                volumeRing.setVisibility(View.VISIBLE);
            }
            // Setting visible lets the repeat runnables step the volume while a key is held.
            visible = true;
            // Schedules the auto-hide 5 seconds later, in place of any earlier one. Every slider,
            // icon or toggle interaction removes and reposts it, restarting the 5 seconds.
            hideHandler.removeCallbacks(hideRunnable);
            hideHandler.postDelayed(hideRunnable, 5000);
        }
    }

    /**
     * Does nothing unless visible; collapses the extra rows and slides x from 0 to -1200 over 800
     * ms. The window stays attached, so the next showVolumeP can reuse it.
     */
    public void hideVolumeP() {
        if (visible) {
            mediaText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_other, 0, 0, 0);
            alarmLayout.setVisibility(View.GONE);
            volumeRing.setVisibility(View.GONE);
            callLayout.setVisibility(View.GONE);
            animate(volumeSlider, 0, -1200, 800);
            clicked = false;
            visible = false;
        }
    }

    /**
     * Keeps callBoolean true from a ringing incoming call or a started outgoing call until the
     * call ends or is missed; answering leaves it true. While it is true the volume keys go to the
     * system.
     */
    public class CallReceiver extends PhonecallReceiver{

        @Override
        protected void onIncomingCallReceived(Context context, String number, Date start) {
            callBoolean = true;
        }

        @Override
        protected void onIncomingCallAnswered(Context context, String number, Date start) {

        }

        @Override
        protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {
            callBoolean = false;
        }

        @Override
        protected void onOutgoingCallStarted(Context context, String number, Date start) {
            callBoolean = true;
        }

        @Override
        protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
            callBoolean = false;
        }

        @Override
        protected void onMissedCall(Context context, String number, Date start) {
            callBoolean = false;
        }

    }

    /**
     * Returning true consumes the key so the system neither changes the volume nor shows its own
     * UI; super.onKeyEvent passes it on unchanged.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {

        int action = event.getAction();
        int keyCode = event.getKeyCode();

        // The music maximum is re-read on every key, so the step size follows the current stream
        // maximum.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard check runs before the key switch, so on the lock screen every key passes
        // through.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return super.onKeyEvent(event);
        }

        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_UP:

                // Both down and up pass through here, so in a blacklisted app or during a call the
                // panel never shows.
                if (blacklist || callBoolean) {
                    return super.onKeyEvent(event);
                } else {
                    if (action == KeyEvent.ACTION_DOWN) {
                        // Raises music by 7% of the maximum, truncated to whole steps and at least
                        // one: a maximum of 15 gives 15 * 0.07 = 1.05, so 1 step, a maximum of 30
                        // gives 2, and one below 15 gives 1. The base is streamMusic as last read
                        // by setSound.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMusic + Math.max(1, (int) (streamVolumeMax * 0.07)), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        // Para mostrar quando a pessoa manter pressionado o botão de volume.
                        repeatHandler = new Handler();
                        // The first repeat runs 100 ms after the press. The panel only becomes
                        // visible on key up, so holding a key while it is hidden gives one step;
                        // holding it while shown keeps stepping.
                        repeatHandler.postDelayed(repeatVolumeUp, 100);

                    } else if (action == KeyEvent.ACTION_UP) {
                        if (repeatHandler != null) {
                            repeatHandler.removeCallbacks(repeatVolumeUp);
                            repeatHandler = null;
                        }
                        // Showing on release also restarts the five-second auto-hide.
                        showVolumeP();

                    }
                    // Down and up are both consumed, so neither reaches the system.
                    return true;
                }

            case KeyEvent.KEYCODE_VOLUME_DOWN:

                if (blacklist || callBoolean) {
                    return super.onKeyEvent(event);
                } else {
                    if (action == KeyEvent.ACTION_DOWN) {
                        // Same step downwards from the cached level: streamMusic 10 with a maximum
                        // of 15 becomes 9.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMusic - Math.max(1, (int) (streamVolumeMax * 0.07)), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        // Para mostrar quando a pessoa manter pressionado o botão de volume.
                        repeatHandler = new Handler();
                        repeatHandler.postDelayed(repeatVolumeDown, 100);

                    } else if (action == KeyEvent.ACTION_UP) {
                        if (repeatHandler != null) {
                            repeatHandler.removeCallbacks(repeatVolumeDown);
                            repeatHandler = null;
                        }
                        showVolumeP();

                    }
                    return true;
                }

            // Any other key cancels a pending repeat, then goes to the system.
            default:
                if (repeatHandler != null) {
                    repeatHandler.removeCallbacks(repeatVolumeUp);
                    repeatHandler.removeCallbacks(repeatVolumeDown);
                    repeatHandler = null;
                }
                return super.onKeyEvent(event);

        }
    }

    /**
     * Posts notification id 1 and moves the service to the foreground; on O and later it first
     * creates its channel with IMPORTANCE_NONE. START_STICKY asks the system to restart the
     * service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationChannel = new NotificationChannel("com.pro.volumep.VolumePieDPService", "VolumeSlider", NotificationManager.IMPORTANCE_NONE);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            notification = new Notification.Builder(this, "com.pro.volumep.VolumePieDPService")
                    .setContentTitle(getResources().getString(R.string.service_dp))
                    .setTicker(getResources().getString(R.string.service_dp))
                    .setContentText(getResources().getString(R.string.service_dp))
                    .build();
            startForeground(1, notification);
        }
        else{
            // Construct a Notification object that will be used to run this service in the foreground.
            notification = new Notification.Builder(this)
                    .setContentTitle(getResources().getString(R.string.service_dp))
                    .setTicker(getResources().getString(R.string.service_dp))
                    .setContentText(getResources().getString(R.string.service_dp))
                    .build();
            startForeground(1, notification);
        }

        return START_STICKY;

    }

    /**
     * context must be set before init, since onKeyEvent reads it.
     */
    @SuppressLint("InflateParams")
    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        init();

    }

    /**
     * Rebuilds the panel with the new configuration's resources; release runs first so windows,
     * observers and the receiver are not added twice.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        release();
        init();
    }

    /**
     * Reads every preference afresh, so a rebuild picks up changed colours, position and options.
     * It ends by adding the overlay windows and registering the receiver, which release undoes.
     */
    @SuppressLint("InflateParams")
    public void init() {
        preferences = getSharedPreferences(VOLUME_PREFERENCES, MODE_PRIVATE);

        // Declare some variables.
        hideHandler = new Handler();
        // Only calls hideVolumeP, which itself ignores a panel that is already hidden.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                hideVolumeP();
            }
        };

        repeatVolumeUp = new Runnable() {
            @Override
            public void run() {
                // Repeats only while the panel is visible and repeatHandler is set. Clearing
                // repeatHandler on key up ends the chain even if one post is already queued.
                if (visible) {
                    if (repeatHandler != null) {
                        // Moves the slider by one step and writes its clamped progress to the
                        // stream; with a maximum of 15 and step 1, going from 0 to full takes 15
                        // ticks, about 375 ms at 25 ms each.
                        volumeMedia.incrementProgressBy(Math.max(1, (int) (streamVolumeMax * 0.07)));
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMedia.getProgress(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        // Reposts itself every 25 ms until key up clears repeatHandler or the
                        // panel hides.
                        repeatHandler.postDelayed(this, 25);
                    }
                }
            }
        };

        repeatVolumeDown = new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    if (repeatHandler != null) {
                        // The same whole step downwards: a maximum of 30 gives -2 steps.
                        volumeMedia.incrementProgressBy(-Math.max(1, (int) (streamVolumeMax * 0.07)));
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMedia.getProgress(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        repeatHandler.postDelayed(this, 25);
                    }
                }
            }
        };

        // Adquire the Streams.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Initial reads; setSound, called further down, replaces all four with the current levels.
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        streamCall = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        // Quando alterar em algum dos outros aplicativos ou no próprio aplicativo.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundObserver);
        // All three watch the whole Settings.System tree with descendants, so any system setting
        // change refreshes the sliders and the ringer icon.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundLevelObserver);
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, ringLevelObserver);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because it becomes its own window rather than a child view.
        volumeSlider = inflater.inflate(R.layout.volume_pie_dp, null);

        // FLAG_WATCH_OUTSIDE_TOUCH in the window flags delivers ACTION_OUTSIDE, so a tap outside
        // hides the panel; returning false leaves the touch unconsumed.
        volumeSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()){
                    case MotionEvent.ACTION_OUTSIDE:
                        hideVolumeP();
                        break;
                }
                return false;
            }
        });

        // Points.
        volumeSliderLayout = volumeSlider.findViewById(R.id.volume_slider_layout);
        mediaLayout = volumeSlider.findViewById(R.id.media_layout);
        alarmLayout = volumeSlider.findViewById(R.id.alarm_layout);
        volumeRing = volumeSlider.findViewById(R.id.ring_volume);
        callLayout = volumeSlider.findViewById(R.id.call_layout);

        mediaText = volumeSlider.findViewById(R.id.media);
        mediaText.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_other, 0, 0, 0);
        // Toggles the extra rows, using alarmLayout's visibility as the state. Expanding cancels
        // the auto-hide and collapsing does not repost it, so the panel then stays until an
        // outside tap or another slider or icon touch.
        mediaText.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("UseCompatLoadingForDrawables")
            @Override
            public void onClick(View v) {
                if (alarmLayout.getVisibility() == View.GONE) {
                    mediaText.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_close, 0, 0, 0);
                    if (isColorDark(backgroundColorKey)){
                        setTextViewDrawableColor(mediaText, getResources().getColor(R.color.white));
                    }
                    else {
                        setTextViewDrawableColor(mediaText, getResources().getColor(R.color.black));
                    }
                    alarmLayout.setVisibility(View.VISIBLE);
                    callLayout.setVisibility(View.VISIBLE);
                    volumeRing.setVisibility(View.VISIBLE);
                    hideHandler.removeCallbacks(hideRunnable);
                } else {
                    mediaText.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_other, 0, 0, 0);
                    alarmLayout.setVisibility(View.GONE);
                    callLayout.setVisibility(View.GONE);
                    volumeRing.setVisibility(View.GONE);
                }
            }
        });

        volumeMedia = volumeSlider.findViewById(R.id.media_volume);
        // Fires for touches and for programmatic changes (setProgress in setSound,
        // incrementProgressBy in the repeats), so each of them writes STREAM_MUSIC and restarts
        // the auto-hide.
        volumeMedia.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("UseCompatLoadingForDrawables")
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable, 5000);

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                // The icon follows the cached streamMusic, not the new progress i, so it reflects
                // the level as setSound last read it.
                if (streamMusic == 0) {
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off));
                } else {
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        media = volumeSlider.findViewById(R.id.media_icon);
        media.setOnClickListener(this);

        alarmText = volumeSlider.findViewById(R.id.alarm);

        volumeAlarm = volumeSlider.findViewById(R.id.alarm_volume);
        // Same pattern as the media slider for the alarm stream, its icon following the cached
        // streamAlarm.
        volumeAlarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable, 5000);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, i, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                if (streamAlarm == 0) {
                    alarm.setImageDrawable(getResources().getDrawable(R.drawable.ic_alarm_off));
                } else {
                    alarm.setImageDrawable(getResources().getDrawable(R.drawable.ic_alarm));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        alarm = volumeSlider.findViewById(R.id.alarm_icon);

        callText = volumeSlider.findViewById(R.id.call);

        volumeCall = volumeSlider.findViewById(R.id.call_volume);
        // Writes the voice call stream; this row has no muted icon to swap.
        volumeCall.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable, 5000);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, i, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        call = volumeSlider.findViewById(R.id.call_icon);

        calls = volumeSlider.findViewById(R.id.calls);

        ringModeText = volumeSlider.findViewById(R.id.ring_mode_text);

        volumeRing = volumeSlider.findViewById(R.id.ring_volume);
        volumeRing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable, 5000);

                // setSound moves this slider even while the ring row is collapsed; the visibility
                // check keeps those updates from writing STREAM_RING.
                if (volumeRing.getVisibility() == View.VISIBLE) {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, i, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ringMode = volumeSlider.findViewById(R.id.ring_mode_icon);
        ringMode.setOnClickListener(this);

        // A long press opens the system sound settings; a failed start is ignored, and returning
        // true keeps it from also counting as a click.
        ringMode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try{
                    startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }catch (Exception e){

                }
                return true;
            }
        });

        // Must run after every widget is found, since both methods write to the sliders, icons and
        // ring mode label.
        setSound();
        setRingMode();

        // Get background transparency and color.
        backgroundTransparencyKey = preferences.getInt("backgroundTransparencyKey", 0);
        // Transparency defaults to index 0 and colour to the light gray resource.
        backgroundColorKey = preferences.getInt("backgroundColorKey", getResources().getColor(R.color.light_gray));

        mediasLayout = volumeSlider.findViewById(R.id.medias_layout);
        ringModeLayout = volumeSlider.findViewById(R.id.ring_mode_layout);

        // Any transparency index above 0 drops the 6dp elevation from both background layouts;
        // index 0 keeps it.
        if (backgroundTransparencyKey > 0){
            mediasLayout.setElevation(0);
            ringModeLayout.setElevation(0);
        }
        else{
            mediasLayout.setElevation((int) DimensionConverter.stringToDimension("6dp", getResources().getDisplayMetrics()));
            ringModeLayout.setElevation((int) DimensionConverter.stringToDimension("6dp", getResources().getDisplayMetrics()));
        }

        // Set background.
        String backgroundTransparency = getResources().getStringArray(R.array.transparency)[backgroundTransparencyKey];
        // Rebuilds the colour with the chosen alpha: 0xFF336699 masks to "#336699", splitting on
        // "#" gives "" and "336699", and the result is "#" plus the transparency entry plus
        // "336699". Each entry must keep the string one that Color.parseColor accepts.
        String stringBackgroundColorKey = String.format("#%06X", (0xFFFFFF & backgroundColorKey));
        String[] stringsBackgroundRGB = stringBackgroundColorKey.split("#");
        String backgroundColorHex = "#" + backgroundTransparency + stringsBackgroundRGB[1];

        // MULTIPLY tints the existing background drawables rather than replacing them.
        mediasLayout.getBackground().setColorFilter(Color.parseColor(backgroundColorHex), PorterDuff.Mode.MULTIPLY);
        ringModeLayout.getBackground().setColorFilter(Color.parseColor(backgroundColorHex), PorterDuff.Mode.MULTIPLY);

        // Set texts and drawables color.
        if (isColorDark(backgroundColorKey)){
            // White text and icons on a dark background, black otherwise, decided by isColorDark.
            mediaText.setTextColor(getResources().getColor(R.color.white));
            setTextViewDrawableColor(mediaText, getResources().getColor(R.color.white));
            alarmText.setTextColor(getResources().getColor(R.color.white));
            callText.setTextColor(getResources().getColor(R.color.white));
            calls.setTextColor(getResources().getColor(R.color.white));
            ringModeText.setTextColor(getResources().getColor(R.color.white));

            // Set drawables color.
            media.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            alarm.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            call.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        }
        else {
            mediaText.setTextColor(getResources().getColor(R.color.black));
            setTextViewDrawableColor(mediaText, getResources().getColor(R.color.black));
            alarmText.setTextColor(getResources().getColor(R.color.black));
            callText.setTextColor(getResources().getColor(R.color.black));
            calls.setTextColor(getResources().getColor(R.color.black));
            ringModeText.setTextColor(getResources().getColor(R.color.black));

            // Set drawables color.
            media.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
            alarm.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
            call.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
        }

        // Get accent transparency and color.
        accentTransparencyKey = preferences.getInt("accentTransparencyKey", 0);
        // The accent repeats the background's colour building with its own preferences.
        accentColorKey = preferences.getInt("accentColorKey", getResources().getColor(R.color.colorAccent));

        // Set accent.
        String accentTransparency = getResources().getStringArray(R.array.transparency)[accentTransparencyKey];
        String stringAccentColorKey = String.format("#%06X", (0xFFFFFF & accentColorKey));
        String[] stringsAccentRGB = stringAccentColorKey.split("#");
        String accentColorHex = "#" + accentTransparency + stringsAccentRGB[1];

        // Tints layer 1 and the thumb of all four sliders, and the ringer mode icon, with the same
        // accent string.
        mediaLayerDrawable = (LayerDrawable) volumeMedia.getProgressDrawable();
        mediaLayerDrawable.getDrawable(1).setColorFilter(Color.parseColor(accentColorHex), PorterDuff.Mode.MULTIPLY);
        volumeMedia.getThumb().setColorFilter(Color.parseColor(accentColorHex), PorterDuff.Mode.MULTIPLY);
        alarmLayerDrawable = (LayerDrawable) volumeAlarm.getProgressDrawable();
        alarmLayerDrawable.getDrawable(1).setColorFilter(Color.parseColor(accentColorHex), PorterDuff.Mode.MULTIPLY);
        volumeAlarm.getThumb().setColorFilter(Color.parseColor(accentColorHex), PorterDuff.Mode.MULTIPLY);
        callLayerDrawable = (LayerDrawable) volumeCall.getProgressDrawable();
        callLayerDrawable.getDrawable(1).setColorFilter(Color.parseColor(accentColorHex), PorterDuff.Mode.MULTIPLY);
        volumeCall.getThumb().setColorFilter(Color.parseColor(accentColorHex), PorterDuff.Mode.MULTIPLY);
        ringLayerDrawable = (LayerDrawable) volumeRing.getProgressDrawable();
        ringLayerDrawable.getDrawable(1).setColorFilter(Color.parseColor(accentColorHex), PorterDuff.Mode.MULTIPLY);
        volumeRing.getThumb().setColorFilter(Color.parseColor(accentColorHex), PorterDuff.Mode.MULTIPLY);
        ringMode.setColorFilter(Color.parseColor(accentColorHex), PorterDuff.Mode.MULTIPLY);

        // With the preference on the rows start open, and showVolumeP reopens them after every
        // hide.
        expandedBoolean = preferences.getBoolean("alwaysExpandedKey", false);
        if (expandedBoolean){
            mediaText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close, 0, 0, 0);
            if (isColorDark(backgroundColorKey)){
                setTextViewDrawableColor(mediaText, getResources().getColor(R.color.white));
            }
            else {
                setTextViewDrawableColor(mediaText, getResources().getColor(R.color.black));
            }
            alarmLayout.setVisibility(View.VISIBLE);
            callLayout.setVisibility(View.VISIBLE);
            volumeRing.setVisibility(View.VISIBLE);
        }

        // Add the view to the window.
        volumeSliderParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT
        );

        // Read once per init; the same value places the swipe strip below.
        position = preferences.getString("position", "centerRight");

        // Position.
        switch (position) {
            // Unrecognised names match no case and leave gravity as it was built.
            case "topLeft":
                volumeSliderParams.gravity = Gravity.TOP | Gravity.START;
                break;
            case "centerLeft":
                volumeSliderParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
                break;
            case "bottomLeft":
                volumeSliderParams.gravity = Gravity.BOTTOM | Gravity.START;
                break;
            case "topRight":
                volumeSliderParams.gravity = Gravity.TOP | Gravity.END;
                break;
            case "centerRight":
                volumeSliderParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
                break;
            case "bottomRight":
                volumeSliderParams.gravity = Gravity.BOTTOM | Gravity.END;
                break;
        }

        // With START or END gravity x is an offset from that edge, so -1200 pushes the panel past
        // whichever side it sits on until animate moves it.
        volumeSliderParams.x = -1200;
        volumeSliderParams.y = 0;


        // Above Android 7.1 overlays must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.addView(volumeSlider, volumeSliderParams);
        }
        else {
            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            windowManager.addView(volumeSlider, volumeSliderParams);
        }

        // Phone state and outgoing call broadcasts drive CallReceiver and so callBoolean.
        callReceiver = new CallReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        registerReceiver(callReceiver, filter);

        // The strip is built every time but only added as a window when this preference is true.
        swipeBoolean = preferences.getBoolean("swipeKey", false);
        swipe = new View(this);
        swipe.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:

                        lastTouchX = (int) event.getRawX();
                        firstTouchX = lastTouchX;
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // dx is positive when the finger moves toward the left. Any move of more
                        // than 25 px between two events, in either direction, shows the panel:
                        // from 500 to 470 gives dx 30. Slower drags never trigger it.
                        int dx = lastTouchX - (int) event.getRawX();
                        lastTouchX = (int) event.getRawX();

                        if (dx > 25) {
                            showVolumeP();
                        }

                        if (dx < -25){
                            showVolumeP();
                        }

                        break;
                }

                // The strip consumes all its touches.
                return true;
            }
        });

        // 16dp wide, converted to pixels, and the full screen height.
        swipeParams = new WindowManager.LayoutParams(
                (int) DimensionConverter.stringToDimension("16dp", getResources().getDisplayMetrics()),
                ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT
        );

        // Position: the swipe area only follows the side of the screen.
        switch (position) {
            // Only the left or right side of the position is used; the vertical part is ignored.
            case "topLeft":
                swipeParams.gravity = Gravity.START;
                break;
            case "centerLeft":
                swipeParams.gravity = Gravity.START;
                break;
            case "bottomLeft":
                swipeParams.gravity = Gravity.START;
                break;
            case "topRight":
                swipeParams.gravity = Gravity.END;
                break;
            case "centerRight":
                swipeParams.gravity = Gravity.END;
                break;
            case "bottomRight":
                swipeParams.gravity = Gravity.END;
                break;
        }

        swipeParams.x = 0;
        swipeParams.y = 0;

        // The window token check in release copes with the strip never having been added.
        if (swipeBoolean){
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                swipeParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                windowManager.addView(swipe, swipeParams);
            }
            else {
                swipeParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                windowManager.addView(swipe, swipeParams);
            }
        }

    }

    /**
     * Weights red, green and blue by 0.299, 0.587 and 0.114 and ignores alpha. Gray 0xCCCCCC gives
     * 1 - 204/255 = 0.2, light; 0x333333 gives 0.8, dark; mid gray 128 gives 0.498, just light.
     */
    public boolean isColorDark(int color){
        double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        return darkness >= 0.5;
    }

    /**
     * Tints each compound drawable present; callers run it again after each
     * setCompoundDrawablesWithIntrinsicBounds, as showVolumeP and the expand click do.
     */
    private void setTextViewDrawableColor(TextView textView, int color) {
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Restarts the auto-hide first, so any icon tap keeps the panel up another five seconds.
     */
    @Override
    public void onClick(View v) {
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, 5000);
        switch (v.getId()) {
            case R.id.media_icon:
                // Mute toggle: a muted stream is raised to 1, not to its earlier level; any other
                // level goes to 0.
                if (streamMusic == 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off));
                }
                break;
            case R.id.ring_mode_icon:
                // Cycles normal to vibrate to silent to normal, saving the ring volume when
                // leaving normal and restoring it on return.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    lastRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_vibrate));
                    ringModeText.setText(R.string.vibrate);
                } else {
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_do_not_disturb));
                        ringModeText.setText(R.string.do_not_disturb);
                    } else {
                        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_ring_mode));
                            ringModeText.setText(R.string.ring);
                            audioManager.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        }
                    }
                }
                // Re-syncs sliders and the label with what the audio manager now reports.
                setSound();
                setRingMode();
                break;

        }
    }

    @Override
    public void onInterrupt() {

    }

    /**
     * Drops the foreground notification, undoes init through release and clears any queued repeat
     * before the base teardown.
     */
    @Override
    public void onDestroy() {
        stopSelf();
        stopForeground(true);
        release();
        if (repeatHandler != null)
            repeatHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Undoes what init adds: both windows, the observers, the call receiver and the pending
     * auto-hide, so that a configuration change stacks none of them. The panel counts as hidden.
     */
    private void release() {
        // removeView on a view that is not attached throws, so each window is removed only when it
        // has a token.
        if (volumeSlider.getWindowToken() != null) {
            windowManager.removeView(volumeSlider);
        }
        if (swipe.getWindowToken() != null){
            windowManager.removeView(swipe);
        }
        getContentResolver().unregisterContentObserver(soundObserver);
        getContentResolver().unregisterContentObserver(soundLevelObserver);
        getContentResolver().unregisterContentObserver(ringLevelObserver);
        unregisterReceiver(callReceiver);
        hideHandler.removeCallbacks(hideRunnable);
        clicked = false;
        visible = false;
    }

    /**
     * Animates volumeSliderParams.x from start to end over dur ms and applies it to v each frame;
     * the y holder stays 0 and is never applied.
     */
    public void animate(final View v, int start, int end, int dur) {
        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("x", start, end),
                PropertyValuesHolder.ofInt("y", 0, 0));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                volumeSliderParams.x = (int) animation.getAnimatedValue("x");
                windowManager.updateViewLayout(v, volumeSliderParams);
            }
        });
        valueAnimator.setDuration(dur);
        valueAnimator.start();
    }

    /**
     * Any settings change re-reads the volumes; exceptions from setSound are swallowed.
     */
    private ContentObserver soundObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                setSound();
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Sets each slider's maximum before its progress so a level above an old maximum is not
     * clamped. Each setProgress runs the slider listener, which writes the same level back and
     * restarts the auto-hide.
     */
    public void setSound() {
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeMedia.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeMedia.setProgress(streamMusic);
        if (streamMusic == 0) {
            media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off));
        } else {
            media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));
        }

        streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        volumeAlarm.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        volumeAlarm.setProgress(streamAlarm);
        if (streamAlarm == 0) {
            alarm.setImageDrawable(getResources().getDrawable(R.drawable.ic_alarm_off));
        } else {
            alarm.setImageDrawable(getResources().getDrawable(R.drawable.ic_alarm));
        }

        streamCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        volumeCall.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        volumeCall.setProgress(streamCall);

        streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        volumeRing.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        volumeRing.setProgress(streamRing);
    }

    /**
     * Same work as soundObserver, registered separately on the same URI.
     */
    private ContentObserver soundLevelObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                setSound();
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Shows the icon and label for the current ringer mode; the setRingerMode calls write back the
     * mode just read. A mode outside the three leaves the widgets unchanged.
     */
    public void setRingMode() {
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_ring_mode));
            ringModeText.setText(R.string.ring);
        } else {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_vibrate));
                ringModeText.setText(R.string.vibrate);
            } else {
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_do_not_disturb));
                    ringModeText.setText(R.string.do_not_disturb);
                }
            }
        }
    }

    /**
     * Keeps the ringer icon in step when another app or the system changes the mode.
     */
    private ContentObserver ringLevelObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                setRingMode();
            } catch (Exception ex) {
            }
        }
    };
}
