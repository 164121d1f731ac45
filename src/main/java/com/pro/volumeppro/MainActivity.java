/*
 * Settings screen for the app's volume panel, kept in the private preference file
 * VolumePPreference. onCreate reads saved values into three collapsible sections of cards:
 * permissions, customizations and colours. It also attaches listeners that write each change back
 * through one shared editor with apply(). A single onClick handles every header and card
 * registered with this activity. It toggles sections, flips boolean options, opens system settings
 * pages and runs the app blacklist dialog. On API 23 and later, checkPermission recolours the
 * permission cards each time the activity is created, started, restarted or resumed, so returning
 * from a settings page shows the new grant state.
 */
package com.pro.volumeppro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements View.OnClickListener so the activity itself is the click target for every header and
 * card that onCreate registers; onClick tells them apart by view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    TextView permissions, customizations, colors;
    CardLayout overlayPermission, dndPermission, callPermission, accessibilityPermission;
    Intent intent;
    NotificationManager mNotificationManager;
    /**
     * Name of the preference file; onCreate opens it twice, once for reading and once for the
     * editor, always with this same name.
     */
    final String VOLUME_PREFERENCES = "VolumePPreference";
    SharedPreferences mVolumePreferences;
    /**
     * One editor shared by every listener on the screen; each write is followed by apply(), so
     * changes reach memory at once and disk asynchronously.
     */
    SharedPreferences.Editor editor;
    /**
     * Cached option flags: expandedBoolean and swipeBoolean are re-read from preferences before
     * each toggle in onClick, so the stored value, not this cache, decides the new state.
     */
    boolean callBoolean, expandedBoolean, swipeBoolean;
    CardLayout alwaysExpanded, blacklist, backgroundColor, accentColor, position, swipe;
    /**
     * Transparency values are seek-bar progress (default 0); colour values are packed colour ints
     * taken from resources or from the R.array.colors swatches.
     */
    int backgroundTransparencyKey, backgroundColorKey, accentTransparencyKey, accentColorKey;
    String positionString;
    PackageManager pm;
    List<ResolveInfo> pkgAppsList;
    /**
     * entries (labels) and entryValues (package names) are parallel arrays filled in the same
     * sorted order, so index i in the dialog always names the package at entryValues[i].
     */
    CharSequence[] entries;
    /**
     * One tick state per dialog row, the same length as entries; updated by the multi-choice
     * listener as rows are toggled.
     */
    boolean[] entryChecks;
    /**
     * Package names chosen for the blacklist; onCreate ensures this is never null afterwards,
     * falling back to an empty set.
     */
    Set<String> stringSetBlacklist;
    CharSequence[] entryValues;
    ArrayAdapter<String> listViewAdapter;
    String[] stringsBlacklist;
    RelativeLayout.LayoutParams blacklistLayoutParams;

    /**
     * Builds every card from saved preferences before attaching the listeners that write back, so
     * restoring state does not itself trigger writes.
     */
    @SuppressLint({"CommitPrefEdits", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mVolumePreferences =
                getSharedPreferences(VOLUME_PREFERENCES, MODE_PRIVATE);
        // A second lookup of the same file name, used only to create the shared editor.
        editor = getSharedPreferences(VOLUME_PREFERENCES, MODE_PRIVATE).edit();

        permissions = findViewById(R.id.permissions);
        permissions.setOnClickListener(this);
        overlayPermission = findViewById(R.id.overlay_permission);
        overlayPermission.setOnClickListener(this);
        dndPermission = findViewById(R.id.dnd_permission);
        dndPermission.setOnClickListener(this);
        // Read at start-up; in this class it is set again only when the phone-state permission
        // request is granted.
        callBoolean=mVolumePreferences.getBoolean("call_key",false);
        callPermission = findViewById(R.id.call_permission);
        callPermission.setOnClickListener(this);
        accessibilityPermission = findViewById(R.id.accessibility_permission);
        accessibilityPermission.setOnClickListener(this);

        customizations = findViewById(R.id.customizations);
        customizations.setOnClickListener(this);
        expandedBoolean = mVolumePreferences.getBoolean("alwaysExpandedKey", false);
        alwaysExpanded = findViewById(R.id.expanded);
        alwaysExpanded.setOnClickListener(this);
        // Tint convention used across the screen: accent colour means on or granted, gray means
        // off or missing.
        if (expandedBoolean) {
            alwaysExpanded.setCardImageColor(getResources().getColor(R.color.colorAccent));
        } else {
            alwaysExpanded.setCardImageColor(getResources().getColor(R.color.gray));
        }
        position = findViewById(R.id.position);
        swipe = findViewById(R.id.swipe);
        // Defaults to centerRight when no position was saved. A string matching none of the six
        // cases checks no radio button and leaves the swipe icon as the layout defines it.
        positionString = mVolumePreferences.getString("position", "centerRight");
        // Left-side positions get the left-to-right swipe icon and right-side positions the
        // right-to-left one; setPosition repeats this mapping when the choice changes.
        switch (positionString) {
            case "topLeft":
                position.getTopLeft().setChecked(true);
                swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_left_to_right));
                break;
            case "centerLeft":
                position.getCenterLeft().setChecked(true);
                swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_left_to_right));
                break;
            case "bottomLeft":
                position.getBottomLeft().setChecked(true);
                swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_left_to_right));
                break;
            case "topRight":
                position.getTopRight().setChecked(true);
                swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_right_to_left));
                break;
            case "centerRight":
                position.getCenterRight().setChecked(true);
                swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_right_to_left));
                break;
            case "bottomRight":
                position.getBottomRight().setChecked(true);
                swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_right_to_left));
                break;
        }
        // Listeners are attached only after the saved radio button was checked above. That initial
        // setChecked therefore fires no callback and does not rewrite the position preference.
        setPosition(position.getTopLeft(), "topLeft");
        setPosition(position.getCenterLeft(), "centerLeft");
        setPosition(position.getBottomLeft(), "bottomLeft");
        setPosition(position.getTopRight(), "topRight");
        setPosition(position.getCenterRight(), "centerRight");
        setPosition(position.getBottomRight(), "bottomRight");
        swipeBoolean = mVolumePreferences.getBoolean("swipeKey", false);
        swipe.setOnClickListener(this);
        if (swipeBoolean) {
            swipe.setCardImageColor(getResources().getColor(R.color.colorAccent));
        } else {
            swipe.setCardImageColor(getResources().getColor(R.color.gray));
        }
        blacklist = findViewById(R.id.blacklist);
        blacklist.setOnClickListener(this);
        pm = getPackageManager();
        // Blacklisted package names are stored as a string set under a key held in string
        // resources; getStringSet returns null when nothing was ever saved.
        stringSetBlacklist = mVolumePreferences.getStringSet(getResources().getString(R.string.blacklist_key), null);
        if (stringSetBlacklist != null) {
            stringsBlacklist = stringSetBlacklist.toArray(new String[0]);
            listViewAdapter = new AppsAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, stringsBlacklist);
            blacklist.getListView().setAdapter(listViewAdapter);
            // The list height is the row count times the pixel value DimensionConverter returns
            // for 48dp. With 3 packages and a 96 px result, the list is 288 px tall. It is
            // anchored below the card's description view.
            blacklistLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, stringsBlacklist.length * (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));
            blacklistLayoutParams.addRule(RelativeLayout.BELOW, R.id.description);
            blacklist.getListView().setLayoutParams(blacklistLayoutParams);
        } else {
            // An empty set lets the blacklist dialog copy and edit it with no null checks.
            stringSetBlacklist = new HashSet<>();
        }

        colors = findViewById(R.id.colors);
        colors.setOnClickListener(this);

        // Background card defaults: fully untransparent progress 0 and the light_gray resource
        // colour when nothing is stored.
        backgroundTransparencyKey = mVolumePreferences.getInt("backgroundTransparencyKey", 0);
        backgroundColorKey = mVolumePreferences.getInt("backgroundColorKey", getResources().getColor(R.color.light_gray));
        backgroundColor = findViewById(R.id.background_color);
        backgroundColor.getTransparencyPercentage().setText("Transparency Percentage: " + backgroundTransparencyKey);
        backgroundColor.getTransparency().setProgress(backgroundTransparencyKey);
        // Every progress step writes and applies the value, not only when the drag ends, so a drag
        // from 0 to 40 can issue up to 40 writes.
        backgroundColor.getTransparency().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                backgroundColor.getTransparencyPercentage().setText("Transparency Percentage: " + i);
                editor.putInt("backgroundTransparencyKey", i);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        backgroundColor.setCardImageColor(backgroundColorKey);
        // Adds one clickable swatch per palette colour to this card; a tap stores the colour under
        // backgroundColorKey.
        setColor(backgroundColor, "backgroundColorKey");
        backgroundColor.setImageAlpha(255);

        // Accent card mirrors the background card: progress defaults to 0 and colour to the
        // colorAccent resource.
        accentTransparencyKey = mVolumePreferences.getInt("accentTransparencyKey", 0);
        accentColorKey = mVolumePreferences.getInt("accentColorKey", getResources().getColor(R.color.colorAccent));
        accentColor = findViewById(R.id.accent_color);
        accentColor.getTransparencyPercentage().setText("Transparency Percentage: " + accentTransparencyKey);
        accentColor.getTransparency().setProgress(accentTransparencyKey);
        accentColor.getTransparency().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                accentColor.getTransparencyPercentage().setText("Transparency Percentage: " + i);
                editor.putInt("accentTransparencyKey", i);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        accentColor.setCardImageColor(accentColorKey);
        // Stores the tapped palette colour under accentColorKey and tints the accent card.
        setColor(accentColor, "accentColorKey");
        accentColor.setImageAlpha(255);


        // Below API 23 there are no runtime overlay, DND or phone-state grants to manage, so those
        // three cards are hidden and only the accessibility card remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        } else {
            overlayPermission.setVisibility(View.GONE);
            dndPermission.setVisibility(View.GONE);
            callPermission.setVisibility(View.GONE);
        }
    }

    /**
     * Marked for API 23 because the overlay and DND branches use settings actions introduced
     * there; the permission cards are hidden below that level.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.permissions:
                // Expanded or collapsed state is read from the overlay card's visibility. The
                // accessibility card is left visible in both states, and below API 23 the other
                // cards stay hidden, as onCreate left them.
                if (overlayPermission.getVisibility() == View.VISIBLE) {
                    permissions.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_down, 0, 0, 0);
                    overlayPermission.setVisibility(View.GONE);
                    dndPermission.setVisibility(View.GONE);
                    callPermission.setVisibility(View.GONE);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    permissions.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_up, 0, 0, 0);
                    overlayPermission.setVisibility(View.VISIBLE);
                    dndPermission.setVisibility(View.VISIBLE);
                    callPermission.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.overlay_permission:
                // Opens the overlay-permission page for this package, using a URI built from the
                // package_ string resource followed by the package name. No result handler is
                // defined here; the card is recoloured by checkPermission in onResume when the
                // user comes back.
                intent =
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse(getResources().getString(R.string.package_) + getPackageName()));
                startActivityForResult(intent, 0);
                break;
            case R.id.dnd_permission:
                // Opens the system page for Do Not Disturb policy access; the grant is picked up
                // by checkPermission when the activity resumes.
                intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
                break;
            case R.id.call_permission:
                // Request code 1 is the one onRequestPermissionsResult checks for.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                break;
            case R.id.accessibility_permission:
                intent=new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.customizations:
                // Expanded state is read from the blacklist card's visibility, and the four
                // customization cards are shown or hidden together with the header chevron.
                if (blacklist.getVisibility() == View.VISIBLE) {
                    customizations.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_down, 0, 0, 0);
                    alwaysExpanded.setVisibility(View.GONE);
                    blacklist.setVisibility(View.GONE);
                    position.setVisibility(View.GONE);
                    swipe.setVisibility(View.GONE);
                } else {
                    customizations.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_up, 0, 0, 0);
                    alwaysExpanded.setVisibility(View.VISIBLE);
                    blacklist.setVisibility(View.VISIBLE);
                    position.setVisibility(View.VISIBLE);
                    swipe.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.expanded:
                // Reads the stored flag, tints the icon for the opposite state and stores the
                // negation. For example, a stored false turns the icon accent and saves true.
                expandedBoolean = mVolumePreferences.getBoolean("alwaysExpandedKey", false);
                if (expandedBoolean) {
                    alwaysExpanded.setCardImageColor(getResources().getColor(R.color.gray));
                } else {
                    alwaysExpanded.setCardImageColor(getResources().getColor(R.color.colorAccent));
                }
                editor.putBoolean("alwaysExpandedKey", !expandedBoolean);
                editor.apply();
                break;
            case R.id.swipe:
                // Same toggle pattern as the always-expanded option, applied to swipeKey.
                swipeBoolean = mVolumePreferences.getBoolean("swipeKey", false);
                if (swipeBoolean) {
                    swipe.setCardImageColor(getResources().getColor(R.color.gray));
                } else {
                    swipe.setCardImageColor(getResources().getColor(R.color.colorAccent));
                }
                editor.putBoolean("swipeKey", !swipeBoolean);
                editor.apply();
                break;
            case R.id.blacklist:
                // Lists every activity that appears in the launcher. An app with several launcher
                // activities produces several rows with the same package name, all ticked or
                // unticked through one set entry.
                final Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
                launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                pkgAppsList = getPackageManager().queryIntentActivities(launcherIntent, 0);


                int count = pkgAppsList.size();

                entries = new CharSequence[count];
                entryValues = new CharSequence[count];

                int i = 0;
                // Sorts rows by display label before the arrays are filled, so labels appear
                // alphabetically and stay aligned with their package names.
                Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(pm));
                for (ResolveInfo resolveInfo : pkgAppsList) {
                    entries[i] = resolveInfo.loadLabel(getPackageManager());
                    entryValues[i] = resolveInfo.activityInfo.packageName;
                    ++i;
                }
                // Rows of apps already in the blacklist start ticked. The dialog edits a copy of
                // the set, since the preferences' own set must not be changed in place.
                stringSetBlacklist = new HashSet<>(stringSetBlacklist);
                // Builds the initial tick state by index. For example, if entryValues[2] is a
                // package already in the set, row 2 opens ticked.
                entryChecks = new boolean[entries.length];
                for (int j = 0; j < entries.length; j++) {
                    entryChecks[j] = stringSetBlacklist.contains(entryValues[j].toString());
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.blacklist_title));

                builder.setMultiChoiceItems(entries, entryChecks, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected,
                                        boolean isChecked) {
                        // Keeps the tick array and the working set in step as rows are toggled;
                        // nothing reaches preferences until Done is pressed.
                        entryChecks[indexSelected] = isChecked;
                        if (isChecked) {
                            stringSetBlacklist.add(entryValues[indexSelected].toString());
                        } else {
                            stringSetBlacklist.remove(entryValues[indexSelected].toString());
                        }
                    }
                })
                        // Set the action buttons
                        .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Saves the edited copy, then rebuilds the list adapter and height
                                // the same way onCreate does. An empty set yields a list of height
                                // 0.
                                editor.putStringSet(getResources().getString(R.string.blacklist_key), stringSetBlacklist);
                                editor.apply();
                                if (stringSetBlacklist != null) {
                                    stringsBlacklist = stringSetBlacklist.toArray(new String[0]);
                                    listViewAdapter = new AppsAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, stringsBlacklist);
                                    blacklist.getListView().setAdapter(listViewAdapter);
                                    blacklistLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            stringsBlacklist.length * (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));
                                    blacklistLayoutParams.addRule(RelativeLayout.BELOW, R.id.description);
                                    blacklist.getListView().setLayoutParams(blacklistLayoutParams);
                                }
                            }
                        });

                // Only a positive button is set, so closing the dialog any other way skips the
                // save.
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            case R.id.colors:
                // Collapsed state is read from the background card's visibility; both colour cards
                // and the chevron switch together.
                if (backgroundColor.getVisibility() == View.VISIBLE) {
                    colors.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_down, 0, 0, 0);
                    backgroundColor.setVisibility(View.GONE);
                    accentColor.setVisibility(View.GONE);
                } else {
                    colors.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_up, 0, 0, 0);
                    backgroundColor.setVisibility(View.VISIBLE);
                    accentColor.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Tints the overlay, DND and phone-state cards by their current grant state. When all three
     * are granted it also collapses the permissions section. Accessibility is checked separately
     * and never affects that collapse.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void checkPermission() {
        if (Settings.canDrawOverlays(this)) {
            overlayPermission.setCardImageColor(getResources().getColor(R.color.colorAccent));
        } else {
            overlayPermission.setCardImageColor(getResources().getColor(R.color.gray));
        }
        if (mNotificationManager.isNotificationPolicyAccessGranted()) {
            dndPermission.setCardImageColor(getResources().getColor(R.color.colorAccent));
        } else {
            dndPermission.setCardImageColor(getResources().getColor(R.color.gray));
        }
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            callPermission.setCardImageColor(getResources().getColor(R.color.colorAccent));
        } else {
            callPermission.setCardImageColor(getResources().getColor(R.color.gray));
        }
        // Each grant is queried again here; only when all three hold is the section collapsed. If
        // any one is missing, the section keeps whatever visibility it had.
        if (Settings.canDrawOverlays(this) && mNotificationManager.isNotificationPolicyAccessGranted() && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            permissions.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_down, 0, 0, 0);
            overlayPermission.setVisibility(View.GONE);
            dndPermission.setVisibility(View.GONE);
            callPermission.setVisibility(View.GONE);
        }
        if (isAccessibilitySettingsOn(this)) {
            accessibilityPermission.setCardImageColor(getResources().getColor(R.color.colorAccent));
        } else {
            accessibilityPermission.setCardImageColor(getResources().getColor(R.color.gray));
        }
    }

    /**
     * Handles the answer to the phone-state request. The card's tint is refreshed by
     * checkPermission when the activity resumes after the system dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResult) {
        switch (requestCode) {
            // The only request code this class issues; a denial or an empty result leaves
            // callBoolean unchanged.
            case 1:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    callBoolean = true;
                }
        }
    }

    /**
     * Attaches a listener that saves positionValue when this radio button becomes checked. An
     * unchecked event (b false) is ignored, so a change writes once, for the newly checked button.
     * It also switches the swipe icon to match the side.
     */
    public void setPosition(RadioButton radioButton, final String positionValue) {
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    editor.putString("position", positionValue);
                    editor.apply();
                    switch (positionValue) {
                        case "topLeft":
                            swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_left_to_right));
                            break;
                        case "centerLeft":
                            swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_left_to_right));
                            break;
                        case "bottomLeft":
                            swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_left_to_right));
                            break;
                        case "topRight":
                            swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_right_to_left));
                            break;
                        case "centerRight":
                            swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_right_to_left));
                            break;
                        case "bottomRight":
                            swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_right_to_left));
                            break;
                    }
                }
            }
        });
    }

    public void setColor(final CardLayout card, final String key) {

        // Adds one button per colour in R.array.colors to the card's grid. Each button's listener
        // captures its own colour and the preference key. Calling this twice for the same card
        // would add a second set of swatches.
        for (final int entry : getResources().getIntArray(R.array.colors)) {
            // mutate() keeps each swatch's colour filter its own; the circles share one bitmap state.
            final Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.circle).mutate();
            // MULTIPLY blends the palette colour into the circle shape, tinting it to that colour.
            drawable.setColorFilter(entry, PorterDuff.Mode.MULTIPLY);
            Button button = new Button(getApplicationContext());
            // Each swatch is a 48 dp square with a 4 dp margin on every side, converted to pixels
            // through DimensionConverter.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()),
                    (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));
            layoutParams.setMargins((int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()),
                    (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()),
                    (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()),
                    (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()));
            button.setLayoutParams(layoutParams);
            button.setBackground(drawable);
            card.getGridLayout().addView(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the swatch colour and retints the card icon immediately, so the card
                    // shows the choice without re-reading preferences.
                    editor.putInt(key, entry);
                    editor.apply();
                    card.setCardImageColor(entry);
                }
            });
        }
    }

    /**
     * Refreshes permission tints when the activity becomes visible; the version check guards the
     * API 23 calls inside checkPermission.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }
    }

    /**
     * Refreshes again on resume, which covers returning from the system permission dialog and the
     * settings pages opened from onClick.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }
    }

    @Override
    protected void onRestart() {
        // Coming back from another activity runs onRestart, onStart and onResume in turn, so
        // checkPermission runs three times; it only reads state and sets tints and visibility, so
        // repeats give the same result.
        super.onRestart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }
    }

    /**
     * Reports whether any of three accessibility services of this package is enabled. It builds
     * each service's "package/class" name and compares it, ignoring case, with the colon-separated
     * entries of ENABLED_ACCESSIBILITY_SERVICES. For example, a setting of
     * "a/b:<package>/<VolumePieService class>" returns true on the second entry.
     */
    private boolean isAccessibilitySettingsOn(Context context) {
        int accessibilityEnabled = 0;
        final String serviceDp = getPackageName() + "/" + VolumePieDPService.class.getCanonicalName();
        final String serviceVolumePie = getPackageName() + "/" + VolumePieService.class.getCanonicalName();
        final String servicePixel = getPackageName() + "/" + VolumePiePixelService.class.getCanonicalName();
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Exception e) {
            // Setting unavailable: treated as accessibility disabled
        }

        TextUtils.SimpleStringSplitter stringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        // Entries are scanned only when the global accessibility switch reads 1; any other value,
        // including the 0 left by a failed read, returns false.
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // A null service list returns false, the same as a list with no matching entry.
            if (settingValue != null) {
                stringColonSplitter.setString(settingValue);
                while (stringColonSplitter.hasNext()) {
                    String accessibilityService = stringColonSplitter.next();

                    if (accessibilityService.equalsIgnoreCase(serviceDp))
                        return true;
                    if (accessibilityService.equalsIgnoreCase(serviceVolumePie))
                        return true;
                    if (accessibilityService.equalsIgnoreCase(servicePixel))
                        return true;
                }
            }
        }

        return false;
    }
}
