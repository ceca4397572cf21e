package com.pritarex.racecarsounds;

import android.content.Context;

/**
 * Labels of the app's entries, parallel to activity_000_classes.
 */
public final class AudioLabels {
    private AudioLabels() {
    }

    /**
     * The label of entry index, or the app's name when the index names no entry.
     */
    public static String getLabel(Context context, int index) {
        String[] labels = context.getResources().getStringArray(R.array.activity_000_labels);
        if (index >= 0 && index < labels.length) {
            return labels[index];
        }
        return context.getString(R.string.app_name);
    }
}
