/*
 * Runs each test once for each of the three accessibility services listed in services(). Each
 * service puts a volume panel on screen as an overlay window. A test sets shared preferences and
 * the shadow AudioManager first, and then create builds the service and runs its start-up work.
 * The panel and the optional swipe strip are then found among the views that Robolectric's window
 * manager holds. Key events reach onKeyEvent by reflection and phone states arrive by broadcast.
 * The main looper is paused, so idle steps time forward and delays such as the auto-hide and the
 * key repeat are run on purpose. A panel counts as shown when it is visible at x 0; a hidden one
 * sits at x -1200.
 */
package com.pro.volumeppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each job of the three volume panels, run for each service as Android creates it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class VolumePanelServiceTest {

    /**
     * The test name uses the first column, the service's simple class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> services() {
        // The service, the view that expands the panel, the one whose long press opens the sound
        // settings, and the service's notification text.
        return Arrays.asList(new Object[][]{
                {VolumePieService.class.getSimpleName(), VolumePieService.class, R.id.volume_settings, R.id.volume_settings, R.string.service},
                {VolumePieDPService.class.getSimpleName(), VolumePieDPService.class, R.id.media, R.id.ring_mode_icon, R.string.service_dp},
                {VolumePiePixelService.class.getSimpleName(), VolumePiePixelService.class, R.id.volume_settings, R.id.volume_settings, R.string.service_pixel}});
    }

    private final Class<? extends AccessibilityService> serviceClass;
    /**
     * The view whose click toggles the extra rows; the row for the DP service uses the media view
     * instead of volume_settings.
     */
    private final int expandId;
    private final int longPressId;
    private final int notificationText;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioManager audio;
    /**
     * Kept so that tests can send a start command or destroy the service.
     */
    private ServiceController<? extends AccessibilityService> controller;
    private AccessibilityService service;

    public VolumePanelServiceTest(String name, Class<? extends AccessibilityService> serviceClass,
                                  int expandId, int longPressId, int notificationText) {
        this.serviceClass = serviceClass;
        this.expandId = expandId;
        this.longPressId = longPressId;
        this.notificationText = notificationText;
    }

    @Before
    public void setUp() {
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // All streams get a maximum of 15 and music starts at 10, so one key step reads as 11 or
        // 9.
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
    }

    private SharedPreferences.Editor prefs() {
        return app.getSharedPreferences("VolumePPreference", Context.MODE_PRIVATE).edit();
    }

    private void licensed() {
        // The licence flag is what lets the panel show; key handling works without it.
        prefs().putBoolean("license_key", true).commit();
    }

    private static void idle(long millis) {
        // Moves the paused looper's clock on by millis and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void create() {
        // Only onCreate runs here; onServiceConnected and onStartCommand are called by the tests
        // that need them.
        controller = Robolectric.buildService(serviceClass).create();
        service = controller.get();
        // Runs the work the service posted while it was created.
        idle(0);
    }

    private List<View> windows() {
        ShadowWindowManagerImpl shadow = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return shadow.getViews();
    }

    private View panel() {
        for (View view : windows()) {
            // The panel's root view carries this id, which tells it apart from the strip.
            if (view.getId() == R.id.volume_slider_layout) {
                return view;
            }
        }
        throw new AssertionError("no panel attached");
    }

    private View strip() {
        for (View view : windows()) {
            // Any window that is not the panel is the swipe strip.
            if (view != panel()) {
                return view;
            }
        }
        throw new AssertionError("no swipe strip attached");
    }

    private static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    private boolean shown() {
        // Waits one second so that a posted show or move has finished before the check.
        idle(1000);
        return panel().getVisibility() == View.VISIBLE && params(panel()).x == 0;
    }

    /**
     * Returns onKeyEvent's result, where true means the service consumed the key and the system
     * does not handle it.
     */
    private boolean key(int action, int keyCode) {
        // onKeyEvent is protected in AccessibilityService and public in each service.
        return ReflectionHelpers.callInstanceMethod(serviceClass, service, "onKeyEvent",
                ReflectionHelpers.ClassParameter.from(KeyEvent.class, new KeyEvent(action, keyCode)));
    }

    private boolean press(int keyCode) {
        boolean down = key(KeyEvent.ACTION_DOWN, keyCode);
        boolean up = key(KeyEvent.ACTION_UP, keyCode);
        // Down and up must agree, or a key would be half handled by the service and half by the
        // system.
        assertEquals(down, up);
        return up;
    }

    private int music() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void phoneState(String state) {
        // Sent as a broadcast so that it reaches the receiver the service registered.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100"));
        idle(0);
    }

    private static boolean tinted(Drawable drawable, int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY).equals(drawable.getColorFilter());
    }

    @Test
    public void startBuildsThePanelOffScreenAsSaved() {
        // A transparency of 40 leaves 60 percent opacity, 0.6 × 255 = 153 = 0x99, which gives the
        // 0x992196F3 tint checked below.
        prefs().putString("position", "topLeft").putBoolean("swipeKey", true).putBoolean("alwaysExpandedKey", true)
                .putInt("backgroundColorKey", 0xFF2196F3).putInt("backgroundTransparencyKey", 40)
                .putInt("accentColorKey", 0xFFFF9800).commit();
        create();

        // swipeKey adds the strip as a second window.
        assertEquals(2, windows().size());
        WindowManager.LayoutParams panelParams = params(panel());
        assertEquals(Gravity.START | Gravity.TOP, panelParams.gravity);
        assertEquals(-1200, panelParams.x);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, panelParams.type);
        assertEquals(Gravity.START, params(strip()).gravity);
        // The strip is 16 dp wide, converted with the display's density.
        assertEquals((int) (16 * app.getResources().getDisplayMetrics().density), params(strip()).width);
        // alwaysExpanded shows the alarm row from the start.
        assertEquals(View.VISIBLE, panel().findViewById(R.id.alarm_layout).getVisibility());
        assertTrue(tinted(panel().findViewById(R.id.ring_mode_layout).getBackground(), 0x992196F3));
        assertTrue(tinted(((SeekBar) panel().findViewById(R.id.media_volume)).getThumb(), 0xFFFF9800));

        // Called by reflection to run the service's connection step and its key-filter setup.
        ReflectionHelpers.callInstanceMethod(serviceClass, service, "onServiceConnected");
        // mInfo is AccessibilityService's field for the info set for the service.
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertTrue((info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0);

        controller.startCommand(0, 1);
        // The service runs in the foreground with notification id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(notificationText), notification.extras.getString(Notification.EXTRA_TITLE));

        // Always expanded: a show after the auto-hide still has every row.
        licensed();
        press(KeyEvent.KEYCODE_VOLUME_UP);
        idle(6000);
        // The six-second wait passes the five-second auto-hide, so this press shows the panel a
        // second time.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(shown());
        assertEquals(View.VISIBLE, panel().findViewById(R.id.alarm_layout).getVisibility());
        assertEquals(View.VISIBLE, panel().findViewById(R.id.call_layout).getVisibility());
    }

    @Test
    public void defaultsPlaceOnlyTheCollapsedPanelAtCenterRight() {
        create();
        // Without swipeKey only the panel window is added.
        assertEquals(1, windows().size());
        assertEquals(Gravity.END | Gravity.CENTER_VERTICAL, params(panel()).gravity);
        assertEquals(View.GONE, panel().findViewById(R.id.alarm_layout).getVisibility());
        // The hidden panel is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, panel().getVisibility());
    }

    @Test
    public void volumeKeysStepTheMusicAndShowThePanelForFiveSeconds() {
        licensed();
        create();
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(11, music());
        assertTrue(shown());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(9, music());
        // Five seconds after the last key the panel is back at its hidden offset.
        idle(5000);
        assertEquals(-1200, params(panel()).x);

        // Restricted input mode makes the keys go to the system, so the level stays at 9.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(9, music());
    }

    @Test
    public void belowAMaximumOf15KeyAndHeldKeyStillRaiseTheMusic() {
        // A maximum of 10 shows that steps and the held repeat follow the stream's own range.
        shadowOf(audio).setStreamMaxVolume(10);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        licensed();
        create();
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, music());
        assertTrue(shown());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // In 500 ms of holding, the repeat takes the level from 6 to its maximum of 10.
        idle(500);
        assertEquals(10, music());
    }

    @Test
    public void withoutTheLicenceFlagNoPanelShows() {
        create();
        // Without the licence the key is still consumed and steps the level; only the panel stays
        // hidden.
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(11, music());
        assertFalse(shown());
        assertEquals(-1200, params(panel()).x);
    }

    @Test
    public void heldKeyRepeatsToTheEndOfTheRangeUntilAnotherKey() {
        licensed();
        create();
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(shown());

        // A down with no up starts the repeat.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        idle(150);
        int held = music();
        assertTrue(held > 11);
        // Any other key down stops the repeat and is not consumed.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        idle(500);
        assertEquals(held, music());

        // The slider's range stops the repeat at either end.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // One second of holding is enough to reach 15, and the level stops there.
        idle(1000);
        assertEquals(15, music());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        // Holding down after releasing up runs the level to 0.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        idle(1000);
        assertEquals(0, music());
    }

    private AccessibilityEvent windowOf(String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        return event;
    }

    @Test
    public void blacklistedAppInFrontGetsTheVolumeKeys() {
        // The package declares an activity under this class name, so the window event below counts
        // as an activity coming to the front.
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = "org.player";
        activity.name = "org.player.Main";
        PackageInfo player = new PackageInfo();
        player.packageName = "org.player";
        player.activities = new ActivityInfo[]{activity};
        shadowOf(app.getPackageManager()).installPackage(player);
        prefs().putStringSet("blacklist_key", Collections.singleton("org.player")).commit();
        create();

        service.onAccessibilityEvent(windowOf("org.player", "org.player.Main"));
        // With a blacklisted app in front the keys go to the system and the level stays at 10.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(10, music());
        // A window that is no activity leaves the flag as it was.
        service.onAccessibilityEvent(windowOf("org.player", "android.widget.FrameLayout"));
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));

        // An activity of a package not on the blacklist clears the flag and the panel takes the
        // keys again.
        service.onAccessibilityEvent(windowOf("com.pro.volumeppro", MainActivity.class.getName()));
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(11, music());
    }

    @Test
    public void ringingAndOutgoingCallsGiveTheKeysToTheSystem() {
        create();
        // While the phone rings the volume keys go to the system.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));

        // The number broadcast comes before off-hook, so off-hook from idle is handled as an
        // outgoing call.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    @Test
    public void answeredCallKeepsTheKeysWithTheSystemUntilItEnds() {
        create();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // Ringing then off-hook is an answered call.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        // A repeated state is no new event.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void slidersSetTheirStreamsAndTheMediaIconMutes() {
        create();
        SeekBar ring = panel().findViewById(R.id.ring_volume);
        int ringBefore = audio.getStreamVolume(AudioManager.STREAM_RING);
        // The value picked differs from the current level, yet the ring stream does not change
        // while the panel is collapsed.
        ring.setProgress(ringBefore == 1 ? 2 : 1);
        assertEquals(ringBefore, audio.getStreamVolume(AudioManager.STREAM_RING));

        panel().findViewById(expandId).performClick();
        int[] sliders = {R.id.media_volume, R.id.ring_volume, R.id.alarm_volume, R.id.call_volume};
        int[] streams = {AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_ALARM,
                AudioManager.STREAM_VOICE_CALL};
        for (int i = 0; i < sliders.length; i++) {
            ((SeekBar) panel().findViewById(sliders[i])).setProgress(3);
            assertEquals(3, audio.getStreamVolume(streams[i]));
        }
        // A drag to the top of the vertical media slider gives the maximum.
        idle(0);
        View media = panel().findViewById(R.id.media_volume);
        // The media slider lays out taller than wide, so y runs along its range.
        assertTrue(media.getHeight() > media.getWidth());
        long now = SystemClock.uptimeMillis();
        media.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, media.getWidth() / 2f, media.getHeight() / 2f, 0));
        // Dragging to y 0, the top edge, is expected to give the maximum of 15.
        media.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, media.getWidth() / 2f, 0, 0));
        assertEquals(15, music());

        ImageButton mute = panel().findViewById(R.id.media_icon);
        // The media icon's first click mutes the music to 0.
        mute.performClick();
        assertEquals(0, music());
        // The system writes the new level to its settings, which the panel observes.
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle(0);
        // After the change notice, a second click sets the music to 1, not back to the 15 from
        // before muting.
        mute.performClick();
        assertEquals(1, music());
    }

    @Test
    public void ringModeButtonCyclesAndRestoresTheRingLevel() {
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        create();
        View button = panel().findViewById(R.id.ring_mode_icon);
        // Each click moves the ringer one step: normal, vibrate, silent, then normal.
        button.performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        button.performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // The ring stream is set to 0 while silent, so getting 5 back shows that the panel
        // restores a level it kept itself.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        button.performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void expandLongPressAndOutsideTouch() {
        licensed();
        create();
        View expand = panel().findViewById(expandId);
        expand.performClick();
        assertEquals(View.VISIBLE, panel().findViewById(R.id.alarm_layout).getVisibility());
        expand.performClick();
        assertEquals(View.GONE, panel().findViewById(R.id.alarm_layout).getVisibility());

        // For the DP service the long press is on the ring mode icon; for the others it is on
        // volume_settings.
        panel().findViewById(longPressId).performLongClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_SOUND_SETTINGS, settings.getAction());

        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(shown());
        long now = SystemClock.uptimeMillis();
        // A touch outside the panel window hides it.
        panel().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        idle(1000);
        assertEquals(-1200, params(panel()).x);
    }

    @Test
    public void swipeOnTheStripShowsThePanel() {
        licensed();
        prefs().putBoolean("swipeKey", true).commit();
        create();
        long now = SystemClock.uptimeMillis();
        strip().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        // Moving 20 px, from x 10 to 30, does not show the panel; moving 50 px, to x 60, does.
        strip().dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 30, 300, 0));
        assertFalse(shown());
        strip().dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 60, 300, 0));
        assertTrue(shown());
    }

    @Test
    public void configurationChangeRebuildsThePanel() {
        licensed();
        prefs().putBoolean("swipeKey", true).commit();
        create();
        View first = panel();
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(shown());
        for (int i = 0; i < 2; i++) {
            // The configuration changes twice, so the checks below show that teardown keeps pace
            // with each rebuild.
            service.onConfigurationChanged(new Configuration());
            idle(0);
        }
        // After rebuilding there are still two windows, and the panel is a new view.
        assertEquals(2, windows().size());
        assertTrue(first != panel());
        // The count stays at three observers after two rebuilds, so no observer is added twice.
        assertEquals(3, shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
        // One phone-state receiver is registered, not one for each rebuild.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)).size());
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(shown());
    }

    @Test
    public void destroyRemovesWindowsObserversAndCallReceiver() {
        licensed();
        prefs().putBoolean("swipeKey", true).commit();
        create();
        service.onConfigurationChanged(new Configuration());
        idle(0);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(shown());
        controller.destroy();
        // The pending hide must not run on the removed panel.
        idle(6000);
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)).isEmpty());
    }

    @Test
    public void darkOrLightBackgroundGivesWhiteOrBlackIcons() {
        int[] backgrounds = {Color.BLACK, Color.WHITE};
        int[] icons = {Color.WHITE, Color.BLACK};
        for (int i = 0; i < backgrounds.length; i++) {
            prefs().putInt("backgroundColorKey", backgrounds[i]).commit();
            create();
            // The DP service colours the text of its calls view, while the others tint the
            // settings icon.
            if (serviceClass == VolumePieDPService.class) {
                assertEquals(icons[i], ((TextView) panel().findViewById(R.id.calls)).getCurrentTextColor());
            } else {
                assertTrue(tinted(((ImageButton) panel().findViewById(R.id.volume_settings)).getDrawable(), icons[i]));
            }
            // Destroyed before the next create so that the next round finds only its own panel
            // window.
            controller.destroy();
        }
    }
}
