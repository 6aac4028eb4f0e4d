package com.simple.apps.lockscreen.widget;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.simple.apps.lockscreen.R;

/**
 * The 3x3 pad of layout pattern_pad: collects the cells touched, in order, and marks them when
 * LOCKSCREEN_PATTERN_SHOW is on. The saved pattern is kept in the default preferences.
 */
public class PatternPad implements View.OnClickListener {
    public static final String KEY_PATTERN = "LOCKSCREEN_PATTERN";
    public static final int MIN_CELLS = 4;

    private final ViewGroup grid;
    private final TextView message;
    private final boolean show;
    private final StringBuilder pattern = new StringBuilder();

    public PatternPad(View pad) {
        grid = (ViewGroup) pad.findViewById(R.id.pattern_grid);
        message = (TextView) pad.findViewById(R.id.pattern_msg);
        show = PreferenceManager.getDefaultSharedPreferences(pad.getContext()).getBoolean("LOCKSCREEN_PATTERN_SHOW", true);
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).setTag(String.valueOf(i + 1));
            grid.getChildAt(i).setOnClickListener(this);
        }
    }

    public static String getSaved(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PATTERN, null);
    }

    @Override
    public void onClick(View cell) {
        String number = (String) cell.getTag();
        if (pattern.indexOf(number) < 0) {
            pattern.append(number);
            cell.setActivated(show);
        }
    }

    public String getPattern() {
        return pattern.toString();
    }

    /**
     * Starts a new entry with the given message.
     */
    public void clear(int msg) {
        pattern.setLength(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).setActivated(false);
        }
        message.setText(msg);
    }
}
