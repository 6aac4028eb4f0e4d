/*
 * Builds its own layout, a swatch above four sliders for alpha, red, green and blue, each ranging
 * from 0 to 255. It recomputes the colour from all four sliders on every change.
 */
package com.simple.apps.lockscreen.util;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

/**
 * Picks a colour with alpha, red, green and blue sliders over a swatch of the result.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
    private final View swatch;
    private final SeekBar[] bars = new SeekBar[4];

    public ColorPickerDialog(Context context, int color) {
        super(context);
        int pad = DisplayUtil.getDpToPix(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        swatch = new View(context);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 3));
        // This order matches the order of bars and of getColor's arguments.
        int[] values = { Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color) };
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setProgress(values[i]);
            // The listener is added after setProgress, so setting the start value does not call
            // getColor while later bars are still null.
            bars[i].setOnSeekBarChangeListener(this);
            layout.addView(bars[i]);
        }
        swatch.setBackgroundColor(color);
        setView(layout);
    }

    public void setAlphaSliderVisible(boolean visible) {
        bars[0].setVisibility(visible ? View.VISIBLE : View.GONE);
        // A hidden alpha slider forces full opacity, so 0x80FF0000 comes back from getColor as
        // 0xFFFF0000.
        if (!visible) {
            bars[0].setProgress(255);
        }
    }

    public int getColor() {
        return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        swatch.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
