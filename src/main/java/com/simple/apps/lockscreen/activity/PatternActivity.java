/*
 * Runs a two-step pattern setup that keeps the first long-enough entry in first and writes a
 * second, equal entry to the default preferences under PatternPad.KEY_PATTERN. A mismatch starts
 * over from the beginning, and the clear button removes that key and closes.
 */
package com.simple.apps.lockscreen.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.simple.apps.lockscreen.R;
import com.simple.apps.lockscreen.widget.PatternPad;

/**
 * Sets the lock screen's unlock pattern: entered, then confirmed, then saved; or cleared.
 */
public class PatternActivity extends AppCompatActivity {
    private PatternPad pad;
    private String first;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern);

        pad = new PatternPad(findViewById(R.id.pattern_pad));
        pad.clear(R.string.pattern_msg_enter);
        findViewById(R.id.pattern_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPatternEntered(pad.getPattern());
            }
        });
        findViewById(R.id.pattern_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the key is gone before the activity finishes.
                PreferenceManager.getDefaultSharedPreferences(PatternActivity.this).edit().remove(PatternPad.KEY_PATTERN).commit();
                Toast.makeText(PatternActivity.this, R.string.pattern_msg_cleared, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void onPatternEntered(String pattern) {
        // A too-short entry is rejected at either step and leaves first unchanged, so a pending
        // confirmation survives it.
        if (pattern.length() < PatternPad.MIN_CELLS) {
            pad.clear(R.string.pattern_msg_short);
            return;
        }
        if (first == null) {
            first = pattern;
            pad.clear(R.string.pattern_msg_confirm);
            return;
        }
        if (!first.equals(pattern)) {
            // Dropping first makes the next entry a new first entry rather than another
            // confirmation attempt.
            first = null;
            pad.clear(R.string.pattern_msg_mismatch);
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PatternPad.KEY_PATTERN, pattern).commit();
        Toast.makeText(this, R.string.pattern_msg_saved, Toast.LENGTH_SHORT).show();
        finish();
    }
}
