/*
 * Shows a floating volume panel over other apps and takes over the hardware volume keys so they
 * drive the music stream. init inflates the panel, wires its four sliders and buttons to
 * AudioManager streams, applies saved colours, position and expansion, and adds the panel as an
 * overlay window. It can also add a thin edge strip that opens the panel on a swipe, and it
 * registers content observers and a call receiver. release undoes this, and the two always run as
 * a pair on configuration change. A key release calls showVolumeP, which slides the panel in and
 * schedules hideVolumeP after five seconds. The blacklist flag (set from window events) and
 * callBoolean (set by the call receiver) each hand the keys back to the system.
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
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.Date;
import java.util.Set;

public class VolumePiePixelService extends AccessibilityService implements View.OnClickListener {
    /**
     * expandedBoolean mirrors the "alwaysExpandedKey" preference read in init. blacklist holds the
     * result for the most recent activity switch, and while it is true the volume keys pass
     * through to the system.
     */
    boolean expandedBoolean, blacklist;
    /**
     * Saved indices into R.array.transparency and saved colour ints. init joins each index with
     * its colour into one colour string, for the panel background and for the accent tint.
     */
    int backgroundTransparencyKey, backgroundColorKey, accentTransparencyKey, accentColorKey;
    WindowManager windowManager;
    /**
     * animate writes volumeSliderParams.x on every frame and passes this same object to
     * updateViewLayout, so it must stay the object the panel window was added with.
     */
    WindowManager.LayoutParams volumeSliderParams, swipeParams;
    LayoutInflater inflater;
    View volumeSlider, swipe;
    LinearLayout volumeSliderLayout;
    RelativeLayout ringModeLayout, background, ringLayout, alarmLayout, callLayout;
    /**
     * The background container's layout, shared by init, showVolumeP, hideVolumeP and onClick. Its
     * width is 56dp when only the media slider shows and 224dp when all four rows show.
     */
    LinearLayout.LayoutParams layoutParams;
    ImageButton ringMode, media, ring, alarm, call, settings;
    /**
     * Non-null only between a volume key's down and up. The repeat runnables check it and stop
     * rescheduling once it is cleared.
     */
    Handler repeatHandler;
    Runnable repeatVolumeUp, repeatVolumeDown;
    /**
     * Auto-hide timer. Every interaction removes the pending hideRunnable and posts it again with
     * 5000 ms, so the panel hides five seconds after the last touch or key.
     */
    Handler hideHandler;
    Runnable hideRunnable;
    VerticalSeekBar volumeMedia, volumeRing, volumeAlarm, volumeCall;
    /**
     * clicked means the slide-in has played since the last hide. visible means the panel counts as
     * shown. swipeBoolean comes from "swipeKey", and callBoolean is true while CallReceiver
     * reports a call in progress.
     */
    boolean clicked, visible, swipeBoolean, callBoolean;
    /**
     * streamVolumeMax is the music maximum, reread on each key event. The stream fields are cached
     * levels refreshed by setSound. lastRingVolume is the ring level saved when leaving normal
     * ringer mode and restored when the cycle returns to normal.
     */
    int lastTouchX, firstTouchX, streamVolumeMax, streamMusic, streamAlarm, streamRing, streamCall, lastRingVolume;
    AudioManager audioManager;
    LayerDrawable mediaLayerDrawable, ringLayerDrawable, alarmLayerDrawable, callLayerDrawable;
    CallReceiver callReceiver;
    final String VOLUME_PREFERENCES = "VolumePPreference";
    SharedPreferences preferences;
    String position;
    Context context;
    Notification notification;
    NotificationManager notificationManager;
    NotificationChannel notificationChannel;
    String[] stringsBlacklist;
    /**
     * Blacklist entries from preferences; each one is matched as a substring of the foreground
     * package name.
     */
    Set<String> stringSetBlacklist;

    /**
     * Returns true at the first item that occurs anywhere in inputString, and false for an empty
     * array. For example, "com.sample.player" with items {"other", "sample"} matches on the second
     * item. Neither the input nor any item may be null.
     */
    public static boolean stringContainsItemFromList(String inputString, String[] items) {
        for (String item : items) {
            if (inputString.contains(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        // Asks only for window-state events, and sets the key-event filtering flag that lets
        // onKeyEvent see the hardware volume keys before the system does.
        final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        setServiceInfo(info);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Read again on every event, so edits to the blacklist apply without restarting. It is
        // null when the set was never saved, and then blacklist keeps whatever value it had.
        stringSetBlacklist = preferences.getStringSet(getResources().getString(R.string.blacklist_key), null);

        boolean found = false;
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            if (event.getPackageName() != null && event.getClassName() != null) {
                // Only events whose class resolves to a registered activity update the flag. Other
                // windows, such as dialogs or pop-ups, leave blacklist as the last activity set
                // it.
                ComponentName componentName = new ComponentName(event.getPackageName().toString(), event.getClassName().toString());

                ActivityInfo activityInfo = tryGetActivity(componentName);
                found = activityInfo != null;
                if (found && stringSetBlacklist != null) {
                    stringsBlacklist = stringSetBlacklist.toArray(new String[0]);
                    // The flag is recomputed only when the set exists. After the set is removed,
                    // the last computed value stays in place.
                    blacklist = stringContainsItemFromList(componentName.getPackageName(), stringsBlacklist);
                }
            }
        }
    }

    /**
     * Returns null instead of throwing when the component is not a registered activity, which is
     * how onAccessibilityEvent tells activity windows from other ones.
     */
    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Does nothing unless the license preference is true and the panel window is attached, which
     * is between init adding it and release removing it. When it does nothing, the keys still
     * change the level but no panel appears.
     */
    public void showVolumeP() {
        if (preferences.getBoolean(getResources().getString(R.string.license_key), false) &&
                volumeSlider.getWindowToken() != null) {
            volumeSliderLayout.setVisibility(View.VISIBLE);
            // Slides in only on the first show after a hide. Further key releases while the panel
            // is visible just restart the timer.
            if (!clicked) {
                animate(volumeSlider, -1200, 25, 180);
                animate(volumeSlider, 25, 0, 180);
                clicked = true;
            }
            // In always-expanded mode, the three extra rows are reopened on every show, because
            // hideVolumeP collapses them.
            if (expandedBoolean) {
                layoutParams.width = (int) DimensionConverter.stringToDimension("224dp", getResources().getDisplayMetrics());
                background.setLayoutParams(layoutParams);
                ringLayout.setVisibility(View.VISIBLE);
                alarmLayout.setVisibility(View.VISIBLE);
                callLayout.setVisibility(View.VISIBLE);
            }
            visible = true;
            hideHandler.removeCallbacks(hideRunnable);
            hideHandler.postDelayed(hideRunnable, 5000);
        }
    }

    /**
     * Does nothing unless visible. It slides the panel out to x = -1200 over 800 ms and collapses
     * it to the media-only width. Clearing clicked makes the next show animate in again.
     */
    public void hideVolumeP() {
        if (visible) {
            animate(volumeSlider, 0, -1200, 800);
            clicked = false;
            visible = false;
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
        // The step size depends on the music maximum, so that maximum is read fresh for each key
        // event.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // On the lock screen, keys go to the system untouched, and any pending repeat is not
        // cleared on this path.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return super.onKeyEvent(event);
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // While a blacklisted app is in front or a call is active, the key goes to the
                    // system and the panel is not shown.
                    if (!blacklist && !callBoolean) {
                        // The first press moves the level by one step from the cached streamMusic,
                        // not from a fresh read. The repeat starts after 100 ms and stays inert
                        // unless the panel is already visible, since the panel only appears on key
                        // up.
                        if (action == KeyEvent.ACTION_DOWN) {
                            // The level moves by 7% of the maximum in whole steps, and at least
                            // one. With a maximum of 15 and level 7, the result is 8 going up and
                            // 6 going down.
                            int level = streamMusic + Math.max(1, (int) (streamVolumeMax * 0.07));
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            // A fresh handler per press. Its being non-null is what keeps the
                            // repeat runnables posting themselves every 25 ms.
                            repeatHandler = new Handler();
                            repeatHandler.postDelayed(repeatVolumeUp, 100);
                        } else if (action == KeyEvent.ACTION_UP) {
                            if (repeatHandler != null) {
                                repeatHandler.removeCallbacks(repeatVolumeUp);
                                repeatHandler = null;
                            }
                            showVolumeP();
                        }
                        return true;
                    } else {
                        return super.onKeyEvent(event);
                    }
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (!blacklist && !callBoolean) {
                        if (action == KeyEvent.ACTION_DOWN) {
                            // Mirror of the up case, one step lower. It uses the same 7% step with
                            // a minimum of one, and schedules repeatVolumeDown instead.
                            int level = streamMusic - Math.max(1, (int) (streamVolumeMax * 0.07));
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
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
                // Any other key cancels a pending repeat before passing the event on, so pressing
                // something else mid-hold stops the stepping.
                default:
                    if (repeatHandler != null) {
                        repeatHandler.removeCallbacks(repeatVolumeUp);
                        repeatHandler.removeCallbacks(repeatVolumeDown);
                        repeatHandler = null;
                    }
                    return super.onKeyEvent(event);
            }
        }
    }

    /**
     * Runs the service in the foreground with notification id 1. START_STICKY asks the system to
     * recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, a notification needs a channel. This one is created with
            // IMPORTANCE_NONE.
            notificationChannel = new NotificationChannel("com.pro.volumep.VolumePTwoService", "VolumeSlider", NotificationManager.IMPORTANCE_NONE);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            notification = new Notification.Builder(this, notificationChannel.getId())
                    .setContentTitle(getResources().getString(R.string.service_pixel))
                    .setTicker(getResources().getString(R.string.service_pixel))
                    .setContentText(getResources().getString(R.string.service_pixel))
                    .build();

            startForeground(1, notification);
        } else {
            // Before O, the builder takes no channel. The notification content is the same on both
            // paths.
            notification = new Notification.Builder(this)
                    .setContentTitle(getResources().getString(R.string.service_pixel))
                    .setTicker(getResources().getString(R.string.service_pixel))
                    .setContentText(getResources().getString(R.string.service_pixel))
                    .build();

            startForeground(1, notification);
        }
        return START_STICKY;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate() {
        super.onCreate();

        // Kept for the keyguard lookup in onKeyEvent.
        context = this;

        // init must finish before any key, click or event handler runs, because they all use
        // preferences, views and audioManager set up there.
        init();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The old panel, strip, receiver and observers must be released first. init adds new ones,
        // and the previous ones would otherwise stay on screen or keep running.
        release();
        init();
    }

    @SuppressLint("InflateParams")
    public void init() {
        // Preferences are read only here, so changed settings apply on the next init, after a
        // configuration change or a service restart.
        preferences = getSharedPreferences(VOLUME_PREFERENCES, Context.MODE_PRIVATE);

        hideHandler = new Handler();
        hideRunnable = new Runnable() {
            public void run() {
                hideVolumeP();
            }
        };

        // Acts only while the panel is visible and a key is held. It steps the slider, then reads
        // the progress back from the slider, rather than computing it, to set the music level.
        repeatVolumeUp = new Runnable() {
            @Override
            public void run() {
                if (visible && repeatHandler != null) {
                    // With a maximum of 15 this is (int)1.05 = 1 step every 25 ms. With a maximum
                    // below 15 it is still 1.
                    int step = Math.max(1, (int) (streamVolumeMax * 0.07));
                    volumeMedia.incrementProgressBy(step);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMedia.getProgress(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    repeatHandler.postDelayed(this, 25);
                }
            }
        };

        // Same as repeatVolumeUp, but the slider moves down by the same step each 25 ms.
        repeatVolumeDown = new Runnable() {
            @Override
            public void run() {
                if (visible && repeatHandler != null) {
                    int step = -Math.max(1, (int) (streamVolumeMax * 0.07));
                    volumeMedia.incrementProgressBy(step);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMedia.getProgress(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    repeatHandler.postDelayed(this, 25);
                }
            }
        };

        // These are initial cached levels. streamCall holds the call stream's maximum until
        // setSound, later in init, replaces it with the call level.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        streamCall = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        // Each observer watches all of Settings.System, including descendant URIs. Any change
        // there reruns setSound or setRingMode on the main handler.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundObserver);
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundLevelObserver);
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, ringLevelObserver);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it becomes its own overlay window. ACTION_OUTSIDE
        // arrives because the window sets FLAG_WATCH_OUTSIDE_TOUCH, so a tap elsewhere hides the
        // panel. Returning false leaves inside touches to the panel's children.
        volumeSlider = inflater.inflate(R.layout.volume_pie_pixel, null);
        volumeSlider.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                    hideVolumeP();
                }
                return false;
            }
        });

        volumeSliderLayout = volumeSlider.findViewById(R.id.volume_slider_layout);
        ringModeLayout = volumeSlider.findViewById(R.id.ring_mode_layout);
        ringMode = volumeSlider.findViewById(R.id.ring_mode_icon);
        ringMode.setOnClickListener(this);

        background = volumeSlider.findViewById(R.id.background);
        // Margins are 12dp left, 4dp top, 12dp right and 12dp bottom. Only the width is changed
        // later, when the panel expands or collapses.
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(
                (int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()),
                (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()),
                (int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()),
                (int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()));

        volumeMedia = volumeSlider.findViewById(R.id.media_volume);
        // Any progress change, whether from the user, setSound or a repeat step, restarts the
        // auto-hide timer and writes the level to the music stream.
        volumeMedia.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable, 5000);

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                // The icon follows the cached streamMusic rather than progress, so it reflects the
                // level as of the last setSound.
                if (streamMusic == 0)
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off_outline));
                else
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_outline));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        media = volumeSlider.findViewById(R.id.media_icon);
        media.setOnClickListener(this);

        ringLayout = volumeSlider.findViewById(R.id.ring_layout);
        volumeRing = volumeSlider.findViewById(R.id.ring_volume);
        volumeRing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable, 5000);

                // Writes the ring stream only while the ring row is expanded. Progress set while
                // collapsed does not touch the ring level.
                if (ringLayout.getVisibility() == View.VISIBLE)
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ring = volumeSlider.findViewById(R.id.ring_icon);

        alarmLayout = volumeSlider.findViewById(R.id.alarm_layout);
        volumeAlarm = volumeSlider.findViewById(R.id.alarm_volume);
        volumeAlarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable, 5000);

                // Unlike the ring slider, this writes the alarm stream whatever the row's
                // visibility.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        alarm = volumeSlider.findViewById(R.id.alarm_icon);

        callLayout = volumeSlider.findViewById(R.id.call_layout);
        volumeCall = volumeSlider.findViewById(R.id.call_volume);
        volumeCall.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable, 5000);

                // Writes the voice-call stream directly from the slider's progress.
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        call = volumeSlider.findViewById(R.id.call_icon);

        settings = volumeSlider.findViewById(R.id.volume_settings);
        settings.setOnClickListener(this);
        // A long press opens the system sound settings, and any failure to start it is ignored.
        // Returning false leaves the long press unconsumed, so the normal click on release may
        // also toggle the expanded rows.
        settings.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {

                }
                return false;
            }
        });

        // Fills the sliders and the ringer icon from the current audio state before they are
        // tinted.
        setSound();
        setRingMode();

        // Index 0 and the light gray colour are the defaults when nothing was saved. The index
        // must lie inside R.array.transparency, or the array lookup fails.
        backgroundTransparencyKey = preferences.getInt("backgroundTransparencyKey", 0);
        backgroundColorKey = preferences.getInt("backgroundColorKey", getResources().getColor(R.color.light_gray));
        String backgroundTransparencyString = getResources().getStringArray(R.array.transparency)[backgroundTransparencyKey];
        // String.format gives "#RRGGBB" from the low 24 bits, and the split drops the hash. For
        // 0xFF336699 that gives "336699", which is prefixed with "#" and the transparency entry.
        // parseColor accepts the result only if that entry is two hex digits.
        String backgroundColorString = "#" + backgroundTransparencyString +
                String.format("#%06X", (0xFFFFFF & backgroundColorKey)).split("#")[1];

        // Any index other than 0 removes the 6dp elevation, so a translucent background draws
        // without a shadow.
        if (backgroundTransparencyKey > 0) {
            ringModeLayout.setElevation(0);
            background.setElevation(0);
        } else {
            ringModeLayout.setElevation((int) DimensionConverter.stringToDimension("6dp", getResources().getDisplayMetrics()));
            background.setElevation((int) DimensionConverter.stringToDimension("6dp", getResources().getDisplayMetrics()));
        }

        ringModeLayout.getBackground().setColorFilter(Color.parseColor(backgroundColorString), PorterDuff.Mode.MULTIPLY);
        background.getBackground().setColorFilter(Color.parseColor(backgroundColorString), PorterDuff.Mode.MULTIPLY);
        // Dark backgrounds get a white settings icon with the dark ripple, and light ones get a
        // black icon with the light ripple.
        if (isColorDark(backgroundColorKey)) {
            settings.getDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
            settings.setBackground(getResources().getDrawable(R.drawable.settings_ripple_dark));
        } else {
            settings.getDrawable().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
            settings.setBackground(getApplicationContext().getDrawable(R.drawable.settings_ripple_light));
        }

        // Built the same way as the background colour. The accent tints the ringer icon, each
        // slider's progress layer and thumb, and each row icon.
        accentTransparencyKey = preferences.getInt("accentTransparencyKey", 0);
        accentColorKey = preferences.getInt("accentColorKey", getResources().getColor(R.color.colorAccent));
        String accentTransparencyString = getResources().getStringArray(R.array.transparency)[accentTransparencyKey];
        String accentColorString = "#" + accentTransparencyString +
                String.format("#%06X", (0xFFFFFF & accentColorKey)).split("#")[1];

        ringMode.setColorFilter(Color.parseColor(accentColorString), PorterDuff.Mode.MULTIPLY);
        // Layer 1 of each progress drawable is the one tinted, so each slider's drawable needs at
        // least two layers.
        mediaLayerDrawable = (LayerDrawable) volumeMedia.getProgressDrawable();
        mediaLayerDrawable.getDrawable(1).setColorFilter(Color.parseColor(accentColorString), PorterDuff.Mode.MULTIPLY);
        volumeMedia.getThumb().setColorFilter(Color.parseColor(accentColorString), PorterDuff.Mode.MULTIPLY);
        media.setColorFilter(Color.parseColor(accentColorString), PorterDuff.Mode.MULTIPLY);
        ringLayerDrawable = (LayerDrawable) volumeRing.getProgressDrawable();
        ringLayerDrawable.getDrawable(1).setColorFilter(Color.parseColor(accentColorString), PorterDuff.Mode.MULTIPLY);
        volumeRing.getThumb().setColorFilter(Color.parseColor(accentColorString), PorterDuff.Mode.MULTIPLY);
        ring.setColorFilter(Color.parseColor(accentColorString), PorterDuff.Mode.MULTIPLY);
        alarmLayerDrawable = (LayerDrawable) volumeAlarm.getProgressDrawable();
        alarmLayerDrawable.getDrawable(1).setColorFilter(Color.parseColor(accentColorString), PorterDuff.Mode.MULTIPLY);
        volumeAlarm.getThumb().setColorFilter(Color.parseColor(accentColorString), PorterDuff.Mode.MULTIPLY);
        alarm.setColorFilter(Color.parseColor(accentColorString), PorterDuff.Mode.MULTIPLY);
        callLayerDrawable = (LayerDrawable) volumeCall.getProgressDrawable();
        callLayerDrawable.getDrawable(1).setColorFilter(Color.parseColor(accentColorString), PorterDuff.Mode.MULTIPLY);
        volumeCall.getThumb().setColorFilter(Color.parseColor(accentColorString), PorterDuff.Mode.MULTIPLY);
        call.setColorFilter(Color.parseColor(accentColorString), PorterDuff.Mode.MULTIPLY);

        // Expands at startup too, so an always-expanded panel already has its full width when
        // first shown.
        expandedBoolean = preferences.getBoolean("alwaysExpandedKey", false);
        if (expandedBoolean) {
            layoutParams.width = (int) DimensionConverter.stringToDimension("224dp", getResources().getDisplayMetrics());
            background.setLayoutParams(layoutParams);
            ringLayout.setVisibility(View.VISIBLE);
            alarmLayout.setVisibility(View.VISIBLE);
            callLayout.setVisibility(View.VISIBLE);
        }

        // The window is not focusable, so keys and text input stay with the app in front.
        // No-limits placement lets x sit at -1200, fully off screen.
        volumeSliderParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Defaults to "centerRight". A value that matches no case leaves gravity unset.
        position = preferences.getString("position", "centerRight");
        switch (position) {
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

        // Start off screen; showVolumeP slides the panel in
        volumeSliderParams.x = -1200;
        volumeSliderParams.y = 0;

        // Above N_MR1 the overlay type must be TYPE_APPLICATION_OVERLAY, and older versions keep
        // TYPE_PHONE. The window is added the same way on both paths.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.addView(volumeSlider, volumeSliderParams);
        } else {
            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            windowManager.addView(volumeSlider, volumeSliderParams);
        }

        // Registered at runtime for phone-state and outgoing-call broadcasts. release unregisters
        // it, so each init pairs with one release.
        callReceiver = new CallReceiver();
        IntentFilter callFilter = new IntentFilter();
        callFilter.addAction("android.intent.action.PHONE_STATE");
        callFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        registerReceiver(callReceiver, callFilter);

        swipeBoolean = preferences.getBoolean("swipeKey", false);

        // A bare view used as an edge strip. Touches on it never reach the panel, and returning
        // true keeps the whole gesture on the strip.
        swipe = new View(this);
        swipe.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = (int) event.getRawX();
                        firstTouchX = lastTouchX;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Compares each move with the previous event, not with the first touch. A
                        // jump of more than 25 px either way opens the panel: for example, 1000
                        // then 970 gives 30, which shows it.
                        int xDiff = lastTouchX - (int) event.getRawX();
                        lastTouchX = (int) event.getRawX();
                        if (xDiff > 25)
                            showVolumeP();
                        if (xDiff < -25)
                            showVolumeP();
                        break;
                }
                return true;
            }
        });

        // 16dp wide and as tall as the screen, with the same window flags as the panel.
        swipeParams = new WindowManager.LayoutParams(
                (int) DimensionConverter.stringToDimension("16dp", getResources().getDisplayMetrics()),
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Only the side matters for the strip, because it spans the full height. The vertical part
        // of the position is ignored.
        switch (position) {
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

        // Added only when the swipe preference is on. release checks the strip's window token, so
        // a strip that was never added is skipped.
        if (swipeBoolean) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                swipeParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                windowManager.addView(swipe, swipeParams);
            } else {
                swipeParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                windowManager.addView(swipe, swipeParams);
            }
        }
    }

    /**
     * Uses luma weights of 0.299, 0.587 and 0.114, and ignores alpha. Pure red gives 1 - 0.299 =
     * 0.701, which counts as dark. Gray 128,128,128 gives about 0.498, which counts as light.
     */
    public boolean isColorDark(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.5;
    }

    @Override
    public void onClick(View v) {
        // Every click restarts the five-second timer, so using the buttons keeps the panel open.
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, 5000);

        switch (v.getId()) {
            // Cycles normal to vibrate to silent and back to normal. The ring level is saved when
            // leaving normal and restored on return. If normal mode was never left in this
            // instance, the restored level is 0.
            case R.id.ring_mode_icon:
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    lastRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
                // Refreshes the sliders and the ringer icon at once, without waiting for an
                // observer callback.
                setSound();
                setRingMode();
                break;
            // Decides on the cached streamMusic. A muted stream goes to level 1, not to its
            // earlier level, and anything else goes to 0.
            case R.id.media_icon:
                if (streamMusic == 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_outline));
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off_outline));
                }
                break;
            // Toggles between the 56dp media-only panel and the 224dp panel with all four rows.
            case R.id.volume_settings:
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
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onDestroy() {
        // release needs init to have run, since it dereferences the panel, the strip and the
        // receiver.
        stopSelf();
        stopForeground(true);

        release();

        // Drops a repeat that is still pending if the service ends while a key is held.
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
        if (volumeSlider.getWindowToken() != null)
            windowManager.removeView(volumeSlider);
        if (swipe.getWindowToken() != null)
            windowManager.removeView(swipe);
        getContentResolver().unregisterContentObserver(soundObserver);
        getContentResolver().unregisterContentObserver(soundLevelObserver);
        getContentResolver().unregisterContentObserver(ringLevelObserver);
        unregisterReceiver(callReceiver);
        hideHandler.removeCallbacks(hideRunnable);
        clicked = false;
        visible = false;
    }

    /**
     * Animates only the window's x, from `from` to `to` over `time` ms. y is fixed at 0. Each
     * frame writes into volumeSliderParams, so v must be the view added with those params.
     */
    public void animate(final View v, int from, int to, int time) {
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("x", from, to)
                , PropertyValuesHolder.ofInt("y", 0, 0));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                volumeSliderParams.x = (int) animation.getAnimatedValue("x");
                windowManager.updateViewLayout(v, volumeSliderParams);
            }
        });
        animator.setDuration(time);
        animator.start();
    }

    /**
     * Both this observer and soundLevelObserver rerun setSound. Any exception from it is dropped,
     * so a settings change cannot crash the service.
     */
    private ContentObserver soundObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            try {
                setSound();
            } catch (Exception e) {
            }
        }
    };

    private ContentObserver soundLevelObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            try {
                setSound();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Refreshes only the ringer icon and mode, not the sliders.
     */
    private ContentObserver ringLevelObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            try {
                setRingMode();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Sets each maximum before its progress, so a level above the old maximum fits the new range.
     * It also refreshes the cached stream fields that the key handlers and icons read.
     */
    public void setSound() {
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeMedia.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeMedia.setProgress(streamMusic);
        if (streamMusic == 0)
            media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off_outline));
        else
            media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_outline));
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
     * Writes the current mode back and picks the matching icon. A mode outside these three changes
     * nothing.
     */
    public void setRingMode() {
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_ring_mode_outline));
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_vibrate));
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_do_not_disturb_outline));
        }
    }

    /**
     * An inner class, so its callbacks set the enclosing service's callBoolean. A missed call
     * clears the flag. Answering leaves it as the incoming call already set it.
     */
    public class CallReceiver extends PhonecallReceiver {

        @Override
        protected void onIncomingCallReceived(Context ctx, String number, Date start) {
            callBoolean = true;
        }

        @Override
        protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
            callBoolean = true;
        }

        @Override
        protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
            callBoolean = false;
        }

        @Override
        protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
            callBoolean = false;
        }

        @Override
        protected void onMissedCall(Context ctx, String number, Date start) {
            callBoolean = false;
        }

        @Override
        protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
        }
    }
}
