/*
 * Robolectric tests of MainActivity's settings screen. The screen has three collapsible sections
 * of CardLayout cards: permissions, customizations and colours. Permission cards open system
 * settings or request a permission, and are tinted by whether each grant is present. Toggle and
 * position cards write boolean and string preferences, and the blacklist card edits a set of
 * package names through a dialog. Colour cards save a swatch and a transparency. A card's state is
 * read from the colour filter on its cardImage: colorAccent for on or granted, gray for off or
 * missing. Reopening the activity after a change checks that the state is read back from
 * "VolumePPreference".
 */
package com.pro.volumeppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Robolectric gives each test a fresh application, so preferences and grants set in one test
     * do not reach another.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("VolumePPreference", Context.MODE_PRIVATE);
    }

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Resolves a colour resource to an ARGB int that can be compared with a filter's colour.
     */
    private int color(int id) {
        return app.getResources().getColor(id);
    }

    /**
     * Relies on PorterDuffColorFilter equality by colour and mode, so a card tinted any other way
     * never matches.
     */
    private static boolean tinted(CardLayout card, int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY).equals(card.cardImage.getColorFilter());
    }

    @Test
    public void sectionHeadersCollapseAndExpandTheirCards() {
        MainActivity activity = open();
        // The first view of each row is the section header and the rest are the cards it hides and
        // shows.
        View[][] sections = {
                {activity.permissions, activity.overlayPermission, activity.dndPermission, activity.callPermission},
                {activity.customizations, activity.alwaysExpanded, activity.position, activity.swipe, activity.blacklist},
                {activity.colors, activity.backgroundColor, activity.accentColor}};
        for (View[] section : sections) {
            // Sections start open, so the first click collapses them and the second opens them
            // again.
            section[0].performClick();
            for (int i = 1; i < section.length; i++) {
                assertEquals(View.GONE, section[i].getVisibility());
            }
            section[0].performClick();
            for (int i = 1; i < section.length; i++) {
                assertEquals(View.VISIBLE, section[i].getVisibility());
            }
        }
        // The accessibility card is in none of the rows above and is expected to stay visible
        // through the header clicks.
        assertEquals(View.VISIBLE, activity.accessibilityPermission.getVisibility());
    }

    @Test
    public void permissionCardsOpenTheirSettings() {
        MainActivity activity = open();
        activity.overlayPermission.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The package: URI makes the overlay settings open at this app's own entry.
        assertEquals(Uri.parse("package:com.pro.volumeppro"), intent.getData());

        activity.dndPermission.performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        activity.callPermission.performClick();
        // The call card requests READ_PHONE_STATE at runtime instead of opening a settings page.
        assertEquals(Collections.singletonList(Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        activity.accessibilityPermission.performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, intent.getAction());
        // FLAG_ACTIVITY_NEW_TASK must be set on the accessibility settings intent.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // No grant is set in this test, so the cards stay gray after their clicks.
        assertTrue(tinted(activity.overlayPermission, color(R.color.gray)));
        assertTrue(tinted(activity.accessibilityPermission, color(R.color.gray)));
    }

    @Test
    public void grantedPermissionsFoldTheSectionAndColourTheCards() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The list is colon-separated and puts another app's service first, so the check must find
        // this package's entry anywhere in it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other.app/other.app.Service:com.pro.volumeppro/com.pro.volumeppro.VolumePiePixelService");

        MainActivity activity = open();
        // With every grant present the permission cards are hidden, yet still tinted accent.
        assertEquals(View.GONE, activity.overlayPermission.getVisibility());
        assertEquals(View.GONE, activity.dndPermission.getVisibility());
        assertEquals(View.GONE, activity.callPermission.getVisibility());
        assertTrue(tinted(activity.overlayPermission, color(R.color.colorAccent)));
        assertTrue(tinted(activity.dndPermission, color(R.color.colorAccent)));
        assertTrue(tinted(activity.callPermission, color(R.color.colorAccent)));
        // The accessibility card is tinted too, but its visibility is not checked here.
        assertTrue(tinted(activity.accessibilityPermission, color(R.color.colorAccent)));
    }

    @Test
    public void partialGrantsKeepTheSectionOpenAndTheAccessibilitySwitchCounts() {
        ShadowSettings.setCanDrawOverlays(true);
        // The master switch is off, so the listed service does not count as enabled and that card
        // stays gray.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.pro.volumeppro/com.pro.volumeppro.VolumePieService");

        MainActivity activity = open();
        // A partial grant keeps the section open; only the granted card is tinted accent.
        assertEquals(View.VISIBLE, activity.overlayPermission.getVisibility());
        assertTrue(tinted(activity.overlayPermission, color(R.color.colorAccent)));
        assertTrue(tinted(activity.dndPermission, color(R.color.gray)));
        assertTrue(tinted(activity.accessibilityPermission, color(R.color.gray)));
    }

    @Test
    public void expandedAndSwipeCardsToggleTheirKeys() {
        MainActivity activity = open();
        // cards and keys are parallel arrays, so card i writes keys[i].
        CardLayout[] cards = {activity.alwaysExpanded, activity.swipe};
        String[] keys = {"alwaysExpandedKey", "swipeKey"};
        for (int i = 0; i < cards.length; i++) {
            assertTrue(tinted(cards[i], color(R.color.gray)));
            cards[i].performClick();
            assertTrue(prefs().getBoolean(keys[i], false));
            assertTrue(tinted(cards[i], color(R.color.colorAccent)));
            cards[i].performClick();
            // The default true means this passes only if the click wrote false, not if it removed
            // the key.
            assertFalse(prefs().getBoolean(keys[i], true));
            assertTrue(tinted(cards[i], color(R.color.gray)));
        }
        // Committed before reopening so that the new activity reads both values at start-up.
        prefs().edit().putBoolean("alwaysExpandedKey", true).putBoolean("swipeKey", true).commit();
        activity = open();
        assertTrue(tinted(activity.alwaysExpanded, color(R.color.colorAccent)));
        assertTrue(tinted(activity.swipe, color(R.color.colorAccent)));
    }

    /**
     * The three left positions come first, then the three right ones, matching the names array
     * below.
     */
    private static RadioButton[] radios(CardLayout position) {
        return new RadioButton[]{position.getTopLeft(), position.getCenterLeft(), position.getBottomLeft(),
                position.getTopRight(), position.getCenterRight(), position.getBottomRight()};
    }

    private static int swipeIcon(MainActivity activity) {
        // getCreatedFromResId tells which drawable resource the swipe card's icon was loaded from.
        return shadowOf(activity.swipe.cardImage.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void positionIsSavedAndRestored() {
        MainActivity activity = open();
        // With nothing stored, centerRight is the checked default.
        assertTrue(activity.position.getCenterRight().isChecked());
        String[] names = {"topLeft", "centerLeft", "bottomLeft", "topRight", "centerRight", "bottomRight"};
        for (int i = 0; i < names.length; i++) {
            // Checking a button saves the position at once, with no other action.
            radios(activity.position)[i].setChecked(true);
            assertEquals(names[i], prefs().getString("position", null));
            // Indexes 0 to 2 are left positions and take the left-to-right icon; for example, i 1
            // is centerLeft, which gives ic_swipe_left_to_right. Indexes 3 to 5 take the other
            // icon.
            assertEquals(i < 3 ? R.drawable.ic_swipe_left_to_right : R.drawable.ic_swipe_right_to_left,
                    swipeIcon(activity));

            MainActivity reopened = open();
            RadioButton[] restored = radios(reopened.position);
            for (int j = 0; j < restored.length; j++) {
                // Only button i may be checked in the reopened activity.
                assertEquals(i == j, restored[j].isChecked());
            }
            assertEquals(swipeIcon(activity), swipeIcon(reopened));
        }
    }

    @Test
    public void unknownStoredPositionChecksNoButton() {
        // A value outside the six names must not fall back to a default button.
        prefs().edit().putString("position", "middle").commit();
        MainActivity activity = open();
        for (RadioButton button : radios(activity.position)) {
            assertFalse(button.isChecked());
        }
        // Opening the screen leaves the unknown stored value as it was.
        assertEquals("middle", prefs().getString("position", null));
    }

    /**
     * Installs a package with a label and icon and registers an activity for it under MAIN and
     * LAUNCHER, so a launcher query returns it.
     */
    private void installLauncherApp(String packageName, String label) {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        applicationInfo.nonLocalizedLabel = label;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));

        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        resolveInfo.activityInfo.name = packageName + ".Main";
        resolveInfo.activityInfo.applicationInfo = applicationInfo;
        resolveInfo.nonLocalizedLabel = label;
        // Each call adds one more resolve entry for the same launcher intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolveInfo);
    }

    @Test
    public void blacklistDialogSavesTickedAppsAndLongPressRemovesThem() {
        // Zulu is installed before Alpha, so Alpha coming first shows that the list is ordered by
        // label.
        installLauncherApp("org.zulu", "Zulu");
        installLauncherApp("org.alpha", "Alpha");
        MainActivity activity = open();
        activity.blacklist.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        assertEquals("Alpha", items[0].toString());
        // The last index is used for Zulu because the list may hold other launcher apps between
        // the two.
        assertEquals("Zulu", items[items.length - 1].toString());

        shadowOf(dialog).clickOnItem(items.length - 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the Done button posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The set stores package names, not labels.
        assertEquals(Collections.singleton("org.zulu"), prefs().getStringSet("blacklist_key", null));
        ListView list = activity.blacklist.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // getView with no view to reuse builds a fresh row for the single entry.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Zulu", ((TextView) row.findViewById(R.id.app_text)).getText().toString());

        // A long press removes the entry, and the test expects MainActivity to be started again on
        // the application.
        row.performLongClick();
        assertTrue(prefs().getStringSet("blacklist_key", null).isEmpty());
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        // A newly opened screen reads the emptied set and shows no rows.
        assertEquals(0, open().blacklist.getListView().getAdapter().getCount());
    }

    @Test
    public void tickingAnAppBesideASavedBlacklistReachesTheFile() throws Exception {
        installLauncherApp("org.zulu", "Zulu");
        installLauncherApp("org.alpha", "Alpha");
        // Zulu is already saved, so ticking Alpha at index 0 must add to the set, not replace it.
        prefs().edit().putStringSet("blacklist_key", Collections.singleton("org.zulu")).commit();
        MainActivity activity = open();
        activity.blacklist.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        prefs().edit().commit(); // waits for the write that Done applied
        // Reading the XML file checks the copy on disk rather than the in-memory preferences; both
        // names must be in it.
        String file = new String(Files.readAllBytes(
                new File(app.getDataDir(), "shared_prefs/VolumePPreference.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(file.contains("org.alpha") && file.contains("org.zulu"));
        // The list shows both the saved entry and the new one.
        assertEquals(2, activity.blacklist.getListView().getAdapter().getCount());
    }

    @Test
    public void belowApi23ThePermissionsHeaderRevealsNoCard() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to API 22 by reflection; the overlay, Do Not Disturb and call cards must
        // stay hidden there even after the header click.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            MainActivity activity = open();
            activity.permissions.performClick();
            assertEquals(View.GONE, activity.overlayPermission.getVisibility());
            assertEquals(View.GONE, activity.dndPermission.getVisibility());
            assertEquals(View.GONE, activity.callPermission.getVisibility());
            assertEquals(View.VISIBLE, activity.accessibilityPermission.getVisibility());
        } finally {
            // Restored in finally because the static field would otherwise leak into later tests
            // in the same JVM.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void colourCardsSaveSwatchAndTransparency() {
        MainActivity activity = open();
        // One swatch is expected per entry of this array, in the same order.
        int[] colors = app.getResources().getIntArray(R.array.colors);
        CardLayout[] cards = {activity.backgroundColor, activity.accentColor};
        String[] colorKeys = {"backgroundColorKey", "accentColorKey"};
        String[] transparencyKeys = {"backgroundTransparencyKey", "accentTransparencyKey"};
        for (int i = 0; i < cards.length; i++) {
            assertEquals(colors.length, cards[i].getGridLayout().getChildCount());
            for (int j = 0; j < colors.length; j++) {
                assertTrue(new PorterDuffColorFilter(colors[j], PorterDuff.Mode.MULTIPLY)
                        .equals(cards[i].getGridLayout().getChildAt(j).getBackground().getColorFilter()));
            }
            // Index 5 needs the array to hold at least six colours.
            cards[i].getGridLayout().getChildAt(5).performClick();
            assertEquals(colors[5], prefs().getInt(colorKeys[i], 0));
            assertTrue(tinted(cards[i], colors[5]));

            // Setting the progress saves it and updates the percentage label with no further step.
            cards[i].getTransparency().setProgress(40);
            assertEquals(40, prefs().getInt(transparencyKeys[i], 0));
            assertEquals("Transparency Percentage: 40", cards[i].getTransparencyPercentage().getText().toString());
        }
        // Only the accent card is checked after reopening.
        activity = open();
        assertEquals(40, activity.accentColor.getTransparency().getProgress());
        assertTrue(tinted(activity.accentColor, colors[5]));
    }
}
