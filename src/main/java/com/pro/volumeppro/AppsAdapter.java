/*
 * Shows each package name as a list row with the app's icon and label, and lets a long press
 * remove that package from a blacklist string set held in shared preferences. Every getView call
 * reloads the PackageManager, the preferences and the stored blacklist into fields, binds the row
 * and then attaches a listener. That listener saves a copy of the set without the row's package
 * and reopens MainActivity.
 */
package com.pro.volumeppro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppsAdapter extends ArrayAdapter<String> {
    final String VOLUME_PREFERENCES = "VolumePPreference";
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    /**
     * Holds the blacklist from the most recent getView, and each long press replaces it with the
     * set it has just saved.
     */
    Set<String> stringSetBlacklist;
    PackageManager pm;

    public AppsAdapter(@NonNull Context context, @LayoutRes int resource) {
        super(context, resource);
    }

    public AppsAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public AppsAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId, @NonNull List<String> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public AppsAdapter(@NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId, @NonNull String[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public AppsAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<String> objects) {
        super(context, resource, objects);
    }

    public AppsAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull String[] objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // A recycled row is reused, and card inflation happens only when no row is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_item, parent, false);
        }

        // These are fetched again for every row, so a listener attached now works from the
        // blacklist as stored at bind time.
        pm = getContext().getPackageManager();
        preferences = getContext().getSharedPreferences(VOLUME_PREFERENCES, Context.MODE_PRIVATE);
        editor = getContext().getSharedPreferences(VOLUME_PREFERENCES, Context.MODE_PRIVATE).edit();

        // This is null when the key has never been written, because the default passed is null.
        stringSetBlacklist = preferences.getStringSet(getContext().getResources().getString(R.string.blacklist_key), null);
        // Each item is a package name, and the listener below captures it as final.
        final String packageName = getItem(position);
        ImageView imageView;
        TextView textView;

        imageView = convertView.findViewById(R.id.app_icon);
        textView = convertView.findViewById(R.id.app_text);
        // If the package is no longer installed, the exception is logged, and the row shows the
        // package name with no icon rather than what the recycled view last showed.
        try {
            imageView.setImageDrawable(pm.getApplicationIcon(packageName));
            textView.setText(pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)));
        } catch (PackageManager.NameNotFoundException e) {
            imageView.setImageDrawable(null);
            textView.setText(packageName);
            e.printStackTrace();
        }

        // Long press removes the app from the blacklist
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A fresh set is stored so SharedPreferences detects the change and persists it
                Set<String> updatedBlacklist = new HashSet<>(stringSetBlacklist);
                // Removing a name that is absent leaves the set unchanged, but the set is still
                // written back.
                updatedBlacklist.remove(packageName);
                stringSetBlacklist = updatedBlacklist;
                editor.putStringSet(getContext().getResources().getString(R.string.blacklist_key), stringSetBlacklist);
                editor.apply();
                // Reopening MainActivity is how the removal becomes visible. This adapter's own
                // items are left unchanged. The context is the application's, so the activity
                // needs a new task.
                getContext().startActivity(new Intent(getContext(),MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // Returning true consumes the long press, so no ordinary click follows.
                return true;
            }
        });
        return convertView;
    }
}
