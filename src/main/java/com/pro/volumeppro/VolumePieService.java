/*
 * Runs as an accessibility service that takes over the hardware volume keys and shows its own
 * sliding volume panel as an overlay window. init builds the panel with four vertical bars for
 * media, ring, alarm and call, plus ring-mode and settings buttons. It tints the panel from saved
 * preferences, adds it off-screen, optionally adds an edge strip that opens it on a drag, and
 * registers settings observers and a call receiver; release undoes this, and
 * onConfigurationChanged runs the pair again. onKeyEvent consumes volume up and down, steps the
 * music stream and shows the panel on key release, unless the keyguard is up, a call is active or
 * onAccessibilityEvent found the foreground app blacklisted. showVolumeP and hideVolumeP slide the
 * panel by animating the window's x offset, and a 5 s hide runnable, restarted on each
 * interaction, closes it.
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
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.Date;
import java.util.Set;

/**
 * Serves as the click listener for the media icon, the ring-mode icon and the settings button;
 * onClick tells them apart by view id.
 */
public class VolumePieService extends AccessibilityService implements View.OnClickListener {
    NotificationManager notificationManager;
    WindowManager windowManager;
    LayoutParams volumeSliderParams;
    LayoutParams swipeParams;
    LayoutInflater inflater;

    AudioManager audioManager;

    RelativeLayout background;
    RelativeLayout ringModeLayout;
    LinearLayout volumeSliderLayout;

    /**
     * Layout params for the background inside the panel. Only its width changes after init, which
     * sets the column count shown.
     */
    LinearLayout.LayoutParams layoutParams;

    CallReceiver callReceiver;

    VerticalSeekBar volumeMedia;
    ImageButton media;

    RelativeLayout ringLayout;
    VerticalSeekBar volumeRing;
    ImageButton ring;

    RelativeLayout alarmLayout;
    VerticalSeekBar volumeAlarm;
    ImageButton alarm;

    RelativeLayout callLayout;
    VerticalSeekBar volumeCall;
    ImageButton call;

    ImageButton ringMode;
    ImageButton settings;

    LayerDrawable mediaLayerDrawable;
    LayerDrawable ringLayerDrawable;
    LayerDrawable alarmLayerDrawable;
    LayerDrawable callLayerDrawable;

    /**
     * Cached stream levels, read in init and reread by setSound. The key handlers step the music
     * stream from streamMusic, which changes only when one of those rereads it.
     */
    int streamMusic;
    int streamRing;
    int streamAlarm;
    int streamCall;

    /**
     * Music stream maximum, fetched again on every key event and used for the step size in
     * onKeyEvent and in both repeat runnables.
     */
    int streamVolumeMax;

    /**
     * Saved panel side and height, one of six names; it sets the gravity of both the panel and the
     * swipe strip.
     */
    String position;

    NotificationChannel notificationChannel;
    Notification notification;

    final String VOLUME_PREFERENCES = "VolumePPreference";
    SharedPreferences preferences;

    /**
     * Saved colors as ints; each transparency key is an index into the transparency string array.
     */
    int accentColorKey;
    int accentTransparencyKey;

    int backgroundColorKey;
    int backgroundTransparencyKey;

    boolean expandedBoolean;

    /**
     * True while the last activity seen belongs to a package matching a blacklist entry;
     * onKeyEvent then leaves the volume keys to the system.
     */
    boolean blacklist;
    Set<String> stringSetBlacklist;
    String[] stringsBlacklist;

    Handler hideHandler;
    Runnable hideRunnable;

    /**
     * Auto-repeat loops for held volume keys. They repost only while repeatHandler is non-null,
     * and onKeyEvent nulls it on key release.
     */
    Runnable repeatVolumeUp;
    Runnable repeatVolumeDown;
    Handler repeatHandler;

    /**
     * Set by CallReceiver while a call rings or is under way; volume keys then go to the system.
     */
    boolean callBoolean;

    /**
     * Ring level saved when the ring-mode button leaves normal mode, and written back when the
     * button returns to normal.
     */
    int lastRingVolume;

    Context context;

    /**
     * clicked stops the slide-in from replaying within one showing; visible gates hideVolumeP and
     * the repeat loops. hideVolumeP and release clear both.
     */
    boolean clicked;
    boolean visible;

    View volumeSlider;
    /**
     * Thin edge strip that opens the panel on a horizontal drag. It is always created but is only
     * added as a window when the swipe preference is on.
     */
    View swipe;
    boolean swipeBoolean;
    /**
     * Raw screen x of the previous touch on the strip, so each move is measured against the last
     * one.
     */
    int lastTouchX;
    int firstTouchX;

    /**
     * Limits events to window-state changes, which onAccessibilityEvent uses to follow the
     * foreground app. It requests key filtering so that onKeyEvent receives the hardware volume
     * keys.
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

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // The blacklist set is reread on every event, so a changed list applies from the next
        // window change. While no set is saved it is null and blacklist keeps its last value.
        stringSetBlacklist = preferences.getStringSet(getResources().getString(R.string.blacklist_key), null);

        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                if (event.getPackageName() != null && event.getClassName() != null) {
                    ComponentName componentName = new ComponentName(
                            event.getPackageName().toString(),
                            event.getClassName().toString()
                    );

                    // Only changes whose class resolves to an activity count. For any other window
                    // tryGetActivity returns null and the blacklist flag keeps its previous value.
                    ActivityInfo activityInfo = tryGetActivity(componentName);
                    boolean isActivity = activityInfo != null;
                    if (isActivity) {
                        if (stringSetBlacklist != null) {
                            stringsBlacklist = stringSetBlacklist.toArray(new String[0]);
                            // Matching is by substring, so an entry example blacklists the package
                            // com.example.game. Reaching an activity of a package with no matching
                            // entry clears the flag.
                            blacklist = stringContainsItemFromList(componentName.getPackageName(), stringsBlacklist);
                        }
                    }
                }
        }
    }

    /**
     * Returns true at the first item found inside inputStr, and false when none is or items is
     * empty; inputStr and every item must be non-null.
     */
    public static boolean stringContainsItemFromList(String inputStr, String[] items) {
        for(int i = 0; i < items.length; i++) {
            if(inputStr.contains(items[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * getActivityInfo throws NameNotFoundException when the component is not a declared activity,
     * and that is turned into null here.
     */
    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Acts only when the boolean preference under the license_key resource is true and the panel
     * window is attached; otherwise the call does nothing.
     */
    public void showVolumeP() {
        if (preferences.getBoolean(getResources().getString(R.string.license_key), false)) {
            if (volumeSlider.getWindowToken() != null) {
                volumeSliderLayout.setVisibility(View.VISIBLE);
                // clicked keeps the slide-in from replaying while the panel is already out, so a
                // later key release in the same showing only resets the hide timer and layout.
                if (!clicked) {
                    // Both animations write volumeSliderParams.x over 180 ms, one from -1200 to 25
                    // and one from 25 to 0. x is the window's offset from its gravity edge, so
                    // -1200 lies off-screen.
                    animate(volumeSlider, -1200, 25, 180);
                    animate(volumeSlider, 25, 0, 180);
                    clicked = true;
                }
                // With the always-expanded preference, each showing widens the background to 224dp
                // and shows the ring, alarm and call columns, undoing the collapse that
                // hideVolumeP applies.
                if (expandedBoolean) {
                    layoutParams.width = (int) DimensionConverter.stringToDimension("224dp", getResources().getDisplayMetrics());
                    background.setLayoutParams(layoutParams);
                    ringLayout.setVisibility(View.VISIBLE);
                    alarmLayout.setVisibility(View.VISIBLE);
                    callLayout.setVisibility(View.VISIBLE);
                }
                visible = true;
                // Auto-hide 5 s after the latest show, so an earlier pending hide is removed
                // first. The touch and click handlers also remove and repost this runnable to
                // restart the countdown.
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable,5000);
            }
        }
    }

    /**
     * Does nothing unless showVolumeP set visible, so repeated outside touches or hide timeouts
     * slide the panel out only once.
     */
    public void hideVolumeP() {
        if (visible) {
            // Slides back off-screen over 800 ms. The window stays attached so showVolumeP can
            // bring the same view back.
            animate(volumeSlider, 0, -1200, 800);
            clicked = false;
            visible = false;
            // An expanded panel is collapsed to the single 56dp media column, so the next showing
            // starts narrow unless the expanded preference widens it again.
            if (ringLayout.getVisibility() == View.VISIBLE) {
                layoutParams.width = (int) DimensionConverter.stringToDimension("56dp", getResources().getDisplayMetrics());
                background.setLayoutParams(layoutParams);
                ringLayout.setVisibility(View.GONE);
                alarmLayout.setVisibility(View.GONE);
                callLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        // The audio manager and the music maximum are fetched on each key event, so a changed
        // maximum applies from the next press.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // On the lock screen the keys pass to the system unchanged. context is set in onCreate,
        // before any key can arrive.
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return super.onKeyEvent(event);
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Returning true consumes the key so the system does not also change the volume.
                // The blacklisted-app and in-call branches return the super result instead.
                if (!blacklist) {
                    if (!callBoolean) {
                        if (action == KeyEvent.ACTION_DOWN) {
                            // The step is 7% of the maximum in whole steps, and at least one. With
                            // max 15 and level 10, up gives 11. Below max 15 the step is still 1,
                            // so with max 10 and level 5 the result is 6.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMusic + Math.max(1, (int) (streamVolumeMax * 0.07)), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            // Holding the key starts auto-repeat after 100 ms. The up runnable
                            // keeps reposting itself while repeatHandler is non-null, and ACTION_UP
                            // clears that.
                            repeatHandler = new Handler();
                            repeatHandler.postDelayed(repeatVolumeUp, 100);
                        } else if (action == KeyEvent.ACTION_UP) {
                            if (repeatHandler != null) {
                                repeatHandler.removeCallbacks(repeatVolumeUp);
                                repeatHandler = null;
                            }
                            // The panel appears on release, not on press. While it is hidden,
                            // visible is false and the repeat runnable does not repost, so holding
                            // the key then steps the volume only once.
                            showVolumeP();
                        }
                        return true;
                    } else {
                        return super.onKeyEvent(event);
                    }
                } else {
                    return super.onKeyEvent(event);
                }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!blacklist) {
                    if (!callBoolean) {
                        if (action == KeyEvent.ACTION_DOWN) {
                            // The same whole step is taken off. With max 15 and level 10, down
                            // gives 9.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMusic - Math.max(1, (int) (streamVolumeMax * 0.07)), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            // Same 100 ms delay as volume up, after which repeatVolumeDown repeats
                            // every 25 ms.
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
                    } else {
                        return super.onKeyEvent(event);
                    }
                } else {
                    return super.onKeyEvent(event);
                }
            default:
                // Any other key cancels a running repeat on the current handler. The key itself
                // still goes to the system.
                if (repeatHandler != null) {
                    repeatHandler.removeCallbacks(repeatVolumeUp);
                    repeatHandler.removeCallbacks(repeatVolumeDown);
                    repeatHandler = null;
                }
                return super.onKeyEvent(event);
        }
    }

    @Override
    public void onInterrupt() {

    }

    /**
     * Runs only if the service is also started by an intent. It then goes foreground with
     * notification id 1, and START_STICKY asks the system to recreate the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_NONE keeps this channel's notifications from being shown, though
            // startForeground still needs one. The channel id must match the one given to the
            // builder below.
            notificationChannel = new NotificationChannel("com.pro.volumep.VolumePTwoService",
                    "VolumeSlider", NotificationManager.IMPORTANCE_NONE);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager = (NotificationManager)  getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            notification = new Notification.Builder(this, "com.pro.volumep.VolumePTwoService")
                    .setContentTitle(getResources().getString(R.string.service))
                    .setTicker(getResources().getString(R.string.service))
                    .setContentText(getResources().getString(R.string.service)).build();

            startForeground(1, notification);
        } else {
            // Before Android 8 there are no channels, so the builder takes only the context.
            notification = new Notification.Builder(this)
                    .setContentTitle(getResources().getString(R.string.service))
                    .setTicker(getResources().getString(R.string.service))
                    .setContentText(getResources().getString(R.string.service)).build();

            startForeground(1, notification);
        }
        return START_STICKY;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate() {
        super.onCreate();

        // context must be set before init and before onKeyEvent, which reads the keyguard service
        // through it.
        context = this;

        init();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // init inflates and adds a new panel window, strip, receiver and observers. The old ones
        // are released first so none of them stack.
        release();
        init();
    }

    /**
     * Builds all runtime state from scratch. If init has already run, release must come first, as
     * in onConfigurationChanged, because each call adds new windows, observers and a receiver.
     */
    @SuppressLint("InflateParams")
    public void init() {
        preferences = getSharedPreferences(VOLUME_PREFERENCES, Context.MODE_PRIVATE);

        // new Handler() binds to the calling thread's looper, which is the main thread when called
        // from onCreate or onConfigurationChanged, so the hide runs on the UI thread.
        hideHandler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                hideVolumeP();
            }
        };

        repeatVolumeUp = new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    if (repeatHandler != null) {
                        // The seek bar clamps progress to [0, max]. The stream is then set from
                        // the clamped value, so holding the key stops at the ends. The step is
                        // the key's whole step, so it is at least 1 when max is under 15.
                        volumeMedia.incrementProgressBy(Math.max(1, (int) (streamVolumeMax * 0.07)));
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMedia.getProgress(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        // The loop runs every 25 ms while the panel is visible. It stops once
                        // repeatHandler is nulled or the panel hides.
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
                        // A negative step of the same size. The bar clamps at 0, so holding the
                        // key ends at silence rather than below it.
                        volumeMedia.incrementProgressBy(-Math.max(1, (int) (streamVolumeMax * 0.07)));
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMedia.getProgress(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        repeatHandler.postDelayed(this, 25);
                    }
                }
            }
        };

        // Initial levels. setSound reads the four streams again below once the bars exist.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        streamCall = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        // Volume slider
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundObserver);
        // All three observers watch every URI under Settings.System, descendants included, so a
        // change to any system setting triggers a refresh, not only volume changes.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundLevelObserver);
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, ringLevelObserver);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; its size and position come from volumeSliderParams when the
        // window is added.
        volumeSlider = inflater.inflate(R.layout.volume_pie, null);

        // ACTION_OUTSIDE arrives because the window sets FLAG_WATCH_OUTSIDE_TOUCH, so a tap
        // anywhere else hides the panel. Returning false lets other touches reach the bars and
        // buttons.
        volumeSlider.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_OUTSIDE:
                        hideVolumeP();
                        break;
                }
                return false;
            }
        });

        volumeSliderLayout = volumeSlider.findViewById(R.id.volume_slider_layout);

        ringModeLayout = volumeSlider.findViewById(R.id.ring_mode_layout);
        ringMode = volumeSlider.findViewById(R.id.ring_mode_icon);
        ringMode.setOnClickListener(this);

        background = volumeSlider.findViewById(R.id.background);

        // Shared by the background. Show, hide and the settings button change only its width, 56dp
        // collapsed or 224dp expanded, and keep these margins.
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()),
                (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()),
                (int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()),
                (int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()));

        volumeMedia = volumeSlider.findViewById(R.id.media_volume);
        // Fires for drags and for changes made in code, such as by setSound and the repeat
        // runnables. Each one restarts the 5 s hide timer and writes the value to the music
        // stream.
        volumeMedia.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable,5000);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                // The icon follows the cached streamMusic, not the new progress i, so it shows the
                // level last read by setSound.
                if (streamMusic == 0)
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off));
                else
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));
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

        ringLayout = volumeSlider.findViewById(R.id.ring_layout);
        volumeRing = volumeSlider.findViewById(R.id.ring_volume);
        volumeRing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable,5000);
                // The ring stream is written only while the ring column is shown, so progress set
                // while collapsed, for example by setSound, is not written back.
                if (ringLayout.getVisibility() == View.VISIBLE)
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, i, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ring = volumeSlider.findViewById(R.id.ring_icon);

        alarmLayout = volumeSlider.findViewById(R.id.alarm_layout);
        volumeAlarm = volumeSlider.findViewById(R.id.alarm_volume);
        volumeAlarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable,5000);
                // Unlike ring, the alarm and call streams are written whether or not their columns
                // are visible.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, i, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        alarm = volumeSlider.findViewById(R.id.alarm_icon);

        callLayout = volumeSlider.findViewById(R.id.call_layout);
        volumeCall = volumeSlider.findViewById(R.id.call_volume);
        volumeCall.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable,5000);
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

        settings = volumeSlider.findViewById(R.id.volume_settings);
        settings.setOnClickListener(this);
        // A long press opens the system sound settings. The new-task flag is needed to start an
        // activity from a service context, a failure to start is ignored, and returning false
        // leaves the long press unhandled.
        settings.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ignored) {
                }
                return false;
            }
        });

        // Must come after all four bars and the media icon are found, since setSound sets their
        // max, progress and icon; setRingMode sets the ring-mode icon.
        setSound();
        setRingMode();

        // The transparency index defaults to 0 and the colors default to resource colors.
        backgroundTransparencyKey = preferences.getInt("backgroundTransparencyKey", 0);
        backgroundColorKey = preferences.getInt("backgroundColorKey", getResources().getColor(R.color.light_gray));

        // The array entry supplies the alpha digits and the saved color's low 24 bits supply the
        // RGB. With color 0xFF336699 the mask gives 0x336699, formatting gives #336699, and the
        // part after # is appended to # plus the entry. parseColor accepts only 6 or 8 hex digits,
        // so the entry must keep the total at one of those lengths.
        String transparencyHex = "#" + getResources().getStringArray(R.array.transparency)[backgroundTransparencyKey];
        String colorHex = String.format("#%06X", (0xFFFFFF & backgroundColorKey));
        String calculatedColor = transparencyHex + colorHex.split("#")[1];

        // Any transparency index above 0 removes the 6dp elevation; index 0 keeps it.
        if (backgroundTransparencyKey > 0) {
            ringModeLayout.setElevation(0);
            background.setElevation(0);
        } else {
            ringModeLayout.setElevation((int) DimensionConverter.stringToDimension("6dp", getResources().getDisplayMetrics()));
            background.setElevation((int) DimensionConverter.stringToDimension("6dp", getResources().getDisplayMetrics()));
        }
        // MULTIPLY tints the existing background drawables with the combined color, alpha
        // included.
        ringModeLayout.getBackground().setColorFilter(Color.parseColor(calculatedColor), PorterDuff.Mode.MULTIPLY);
        background.getBackground().setColorFilter(Color.parseColor(calculatedColor), PorterDuff.Mode.MULTIPLY);

        // Icon tint and ripple contrast follow the background color's luminance from isColorDark;
        // alpha plays no part.
        if (isColorDark(backgroundColorKey)) {
            settings.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            settings.setBackground(getResources().getDrawable(R.drawable.settings_ripple_dark));
        } else {
            settings.getDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
            settings.setBackground(getApplicationContext().getDrawable(R.drawable.settings_ripple_light));
        }


        accentTransparencyKey = preferences.getInt("accentTransparencyKey", 0);
        accentColorKey = preferences.getInt("accentColorKey", getResources().getColor(R.color.colorAccent));

        // The accent color is built the same way and applied to the ring-mode icon and to every
        // bar, thumb and stream icon.
        transparencyHex = "#" + getResources().getStringArray(R.array.transparency)[accentTransparencyKey];
        colorHex = String.format("#%06X", (0xFFFFFF & accentColorKey));
        calculatedColor = transparencyHex + colorHex.split("#")[1];

        ringMode.setColorFilter(Color.parseColor(calculatedColor), PorterDuff.Mode.MULTIPLY);

        // Each progress drawable must be a LayerDrawable with at least two layers. Only layer 1 is
        // tinted, so layer 0 keeps its own color.
        mediaLayerDrawable = (LayerDrawable) volumeMedia.getProgressDrawable();
        mediaLayerDrawable.getDrawable(1).setColorFilter(Color.parseColor(calculatedColor), PorterDuff.Mode.MULTIPLY);
        volumeMedia.getThumb().setColorFilter(Color.parseColor(calculatedColor), PorterDuff.Mode.MULTIPLY);
        media.setColorFilter(Color.parseColor(calculatedColor), PorterDuff.Mode.MULTIPLY);

        ringLayerDrawable = (LayerDrawable) volumeRing.getProgressDrawable();
        ringLayerDrawable.getDrawable(1).setColorFilter(Color.parseColor(calculatedColor), PorterDuff.Mode.MULTIPLY);
        volumeRing.getThumb().setColorFilter(Color.parseColor(calculatedColor), PorterDuff.Mode.MULTIPLY);
        ring.setColorFilter(Color.parseColor(calculatedColor), PorterDuff.Mode.MULTIPLY);

        alarmLayerDrawable = (LayerDrawable) volumeAlarm.getProgressDrawable();
        alarmLayerDrawable.getDrawable(1).setColorFilter(Color.parseColor(calculatedColor), PorterDuff.Mode.MULTIPLY);
        volumeAlarm.getThumb().setColorFilter(Color.parseColor(calculatedColor), PorterDuff.Mode.MULTIPLY);
        alarm.setColorFilter(Color.parseColor(calculatedColor), PorterDuff.Mode.MULTIPLY);

        callLayerDrawable = (LayerDrawable) volumeCall.getProgressDrawable();
        callLayerDrawable.getDrawable(1).setColorFilter(Color.parseColor(calculatedColor), PorterDuff.Mode.MULTIPLY);
        volumeCall.getThumb().setColorFilter(Color.parseColor(calculatedColor), PorterDuff.Mode.MULTIPLY);
        call.setColorFilter(Color.parseColor(calculatedColor), PorterDuff.Mode.MULTIPLY);

        // Starts expanded when the preference is set; otherwise the three extra columns keep the
        // visibility the layout gives them.
        expandedBoolean = preferences.getBoolean("alwaysExpandedKey", false);
        if (expandedBoolean) {
            layoutParams.width = (int) DimensionConverter.stringToDimension("224dp", getResources().getDisplayMetrics());
            background.setLayoutParams(layoutParams);
            ringLayout.setVisibility(View.VISIBLE);
            alarmLayout.setVisibility(View.VISIBLE);
            callLayout.setVisibility(View.VISIBLE);
        }

        // FLAG_NOT_FOCUSABLE keeps the overlay from taking key focus and lets touches outside it
        // reach the windows below. FLAG_LAYOUT_NO_LIMITS allows the off-screen x of -1200. The
        // type given here is replaced below according to the API level.
        volumeSliderParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_HARDWARE_ACCELERATED | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // Defaults to centerRight. An unknown value leaves the gravity at the LayoutParams
        // default.
        position = preferences.getString("position", "centerRight");

        switch (position) {
            case "topLeft":
                volumeSliderParams.gravity = Gravity.START | Gravity.TOP;
                break;

            case "centerLeft":
                volumeSliderParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                break;

            case "bottomLeft":
                volumeSliderParams.gravity = Gravity.START | Gravity.BOTTOM;
                break;

            case "topRight":
                volumeSliderParams.gravity = Gravity.END | Gravity.TOP;
                break;

            case "centerRight":
                volumeSliderParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                break;

            case "bottomRight":
                volumeSliderParams.gravity = Gravity.END | Gravity.BOTTOM;
                break;

            default:
                break;
        }

        // x is an offset from the gravity edge, so -1200 starts the panel beyond that edge;
        // animate moves it in to 0 and back out.
        volumeSliderParams.x = -1200;
        volumeSliderParams.y = 0;

        // Above Android 7.1 overlays must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            volumeSliderParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.addView(volumeSlider, volumeSliderParams);
        } else {
            volumeSliderParams.type = LayoutParams.TYPE_PHONE;
            windowManager.addView(volumeSlider, volumeSliderParams);
        }

        // Register phone call receiver
        callReceiver = new CallReceiver();
        // Both broadcasts feed CallReceiver, whose callbacks set callBoolean.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        intentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        this.registerReceiver(callReceiver, intentFilter);

        // Read once per init, so a changed swipe preference takes effect at the next init.
        swipeBoolean = preferences.getBoolean("swipeKey", false);

        // Swipe bar
        swipe = new View(this);
        swipe.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each move compares raw x with the previous event. A step of more than 25 px in
                // either direction calls showVolumeP, and further steps in the same showing do not
                // replay the slide-in. Returning true keeps the whole gesture on the strip.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = (int) event.getRawX();
                        firstTouchX = lastTouchX;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int deltaX = lastTouchX - (int) event.getRawX();
                        lastTouchX = (int) event.getRawX();
                        if (deltaX > 25)
                            showVolumeP();
                        if (deltaX < -25)
                            showVolumeP();
                        break;
                }
                return true;
            }
        });
        // 16dp wide and full height, so the strip covers one screen edge.
        swipeParams = new LayoutParams(
                (int) DimensionConverter.stringToDimension("16dp", getResources().getDisplayMetrics()),
                LayoutParams.MATCH_PARENT,
                LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_HARDWARE_ACCELERATED | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // The strip sits on the same side as the panel. An unknown position leaves the default
        // gravity.
        switch (position) {
            case "topLeft":
            case "bottomLeft":
            case "centerLeft":
                swipeParams.gravity = Gravity.START;
                break;

            case "topRight":
            case "bottomRight":
            case "centerRight":
                swipeParams.gravity = Gravity.END;
                break;
        }

        swipeParams.x = 0;
        swipeParams.y = 0;

        // Added only when enabled. release checks the window token, so a strip that was never
        // added is skipped there.
        if (swipeBoolean) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                swipeParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
                windowManager.addView(swipe, swipeParams);
            } else {
                swipeParams.type = LayoutParams.TYPE_PHONE;
                windowManager.addView(swipe, swipeParams);
            }
        }
    }

    /**
     * Uses the 0.299, 0.587 and 0.114 luma weights and calls a color dark when darkness is 0.5 or
     * more. For 0x336699 the sum is 15.249 + 59.874 + 17.442 = 92.565, which over 255 is about
     * 0.363, so darkness is about 0.637 and the color is dark. White gives 0 and is light.
     */
    public boolean isColorDark(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.5) {
            return false; // It's a light color
        } else {
            return true; // It's a dark color
        }
    }

    @Override
    public void onClick(View view) {
        // Every click first restarts the 5 s auto-hide.
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable,5000);
        switch (view.getId()) {
            case R.id.media_icon:
                // A mute toggle based on the cached streamMusic: a level of 0 goes to 1 and any
                // other level goes to 0.
                if (streamMusic == 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off));
                }
                break;

            case R.id.ring_mode_icon:
                // Cycles normal, vibrate, silent and back to normal. The ring level is saved
                // before leaving normal and restored on return, and setSound and setRingMode then
                // refresh the bars and icon.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    lastRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }

                setSound();
                setRingMode();

                break;

            case R.id.volume_settings:
                // Switches between the collapsed 56dp panel with only the media column and the
                // expanded 224dp panel with all four.
                if (ringLayout.getVisibility() == View.VISIBLE) {
                    layoutParams.width = (int) DimensionConverter.stringToDimension("56dp", getResources().getDisplayMetrics());
                    background.setLayoutParams(layoutParams);
                    ringLayout.setVisibility(View.GONE);
                    alarmLayout.setVisibility(View.GONE);
                    callLayout.setVisibility(View.GONE);
                } else if (ringLayout.getVisibility() == View.GONE) {
                    layoutParams.width = (int) DimensionConverter.stringToDimension("224dp", getResources().getDisplayMetrics());
                    background.setLayoutParams(layoutParams);
                    ringLayout.setVisibility(View.VISIBLE);
                    alarmLayout.setVisibility(View.VISIBLE);
                    callLayout.setVisibility(View.VISIBLE);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The handler is created at field initialisation, on the thread that constructs the service,
     * and onChange is delivered there. Any exception from the refresh is swallowed.
     */
    private ContentObserver soundObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                setSound();
            } catch (Exception ignored) {
                // just in case...
            }
        }
    };

    private ContentObserver soundLevelObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                setSound();
            } catch (Exception ignored) {
                // just in case...
            }
        }
    };

    /**
     * Refreshes only the ring-mode icon, while the other two observers refresh the bars.
     */
    private ContentObserver ringLevelObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                setRingMode();
            } catch (Exception ignored) {
                // just in case...
            }
        }
    };

    @Override
    public void onDestroy() {
        // release removes the windows, observers and receiver. Removing all repeatHandler messages
        // afterwards ends a key-repeat loop still running.
        stopSelf();
        stopForeground(true);
        release();
        if (repeatHandler != null) {
            repeatHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Undoes what init adds: both windows, the observers, the call receiver and the pending
     * auto-hide. The panel counts as hidden afterwards.
     */
    private void release() {
        // Each window is removed only while attached, so the strip is skipped when the swipe
        // preference kept it from being added.
        if (volumeSlider.getWindowToken() != null) {
            windowManager.removeView(volumeSlider);
        }
        if (swipe.getWindowToken() != null) {
            windowManager.removeView(swipe);
        }
        getContentResolver().unregisterContentObserver(soundObserver);
        getContentResolver().unregisterContentObserver(soundLevelObserver);
        getContentResolver().unregisterContentObserver(ringLevelObserver);
        // Must follow init, because unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered.
        unregisterReceiver(callReceiver);
        hideHandler.removeCallbacks(hideRunnable);
        // Clearing both flags makes the next showVolumeP replay the slide-in on the window that
        // the next init adds.
        clicked = false;
        visible = false;
    }

    /**
     * Moves the window by animating volumeSliderParams.x and pushing it with updateViewLayout on
     * each frame. The view must be the attached window that uses volumeSliderParams.
     */
    public void animate(final View view, int xStart, int xEnd, int duration) {
        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("x", xStart, xEnd),
                PropertyValuesHolder.ofInt("y", 0, 0));

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                volumeSliderParams.x = (Integer) animation.getAnimatedValue("x");
                windowManager.updateViewLayout(view, volumeSliderParams);
            }
        });
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Rereads all four streams into the cached fields and the bars. Each max is set before the
     * progress, because setProgress clamps to the bar's current max.
     */
    public void setSound() {
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeMedia.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeMedia.setProgress(streamMusic);
        if (streamMusic == 0)
            media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off));
        else
            media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));

        streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        volumeRing.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        volumeRing.setProgress(streamRing);

        streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        volumeAlarm.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        volumeAlarm.setProgress(streamAlarm);

        streamCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        volumeCall.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        volumeCall.setProgress(streamCall);
    }

    /**
     * Picks the ring-mode icon from the current ringer mode and writes the same mode back. Silent
     * shows the do-not-disturb icon.
     */
    public void setRingMode() {
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_ring_mode));
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_vibrate));
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_do_not_disturb));
        }
    }

    /**
     * An inner class so its callbacks can write the service's callBoolean; PhonecallReceiver
     * decides which callback each broadcast reaches.
     */
    public class CallReceiver extends  PhonecallReceiver {
        @Override
        protected void onIncomingCallReceived(Context ctx, String number, Date start) {
            callBoolean = true;
        }

        /**
         * Answering leaves callBoolean true from the ringing state.
         */
        @Override
        protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
        }

        @Override
        protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
            callBoolean = false;
        }

        @Override
        protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
            callBoolean = true;
        }

        @Override
        protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
            callBoolean = false;
        }

        @Override
        protected void onMissedCall(Context ctx, String number, Date start) {
            callBoolean = false;
        }
    }
}
