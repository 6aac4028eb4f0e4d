/*
 * Checks the pattern activity and the pattern pad shown on the lock screen window. enter taps grid
 * cells by digit and presses OK, and set enters a pattern twice, the first time expecting the
 * confirm prompt. lockScreen turns the lock on, creates a bound ExLockScreenService and sends
 * SCREEN_OFF. It returns the window that holds btn_unlock, found among the window manager's views.
 */
package com.simple.apps.lockscreen.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.TextView;

import com.simple.apps.lockscreen.R;
import com.simple.apps.lockscreen.service.ExLockScreenService;
import com.simple.apps.lockscreen.widget.PatternPad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PatternActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PatternActivity activity;

    private View start() {
        activity = Robolectric.buildActivity(PatternActivity.class).setup().get();
        return activity.getWindow().getDecorView();
    }

    /** Touches the cells (1..9), presses OK; returns the pad's message. */
    private String enter(View root, String cells) {
        ViewGroup grid = root.findViewById(R.id.pattern_grid);
        // Subtracting '1' maps cells '1' to '9' onto grid children 0 to 8.
        for (char c : cells.toCharArray()) grid.getChildAt(c - '1').performClick();
        root.findViewById(R.id.pattern_ok).performClick();
        return ((TextView) root.findViewById(R.id.pattern_msg)).getText().toString();
    }

    private void set(String cells) {
        View root = start();
        // The first entry only asks for confirmation; the second, identical entry saves and
        // finishes.
        assertEquals(app.getString(R.string.pattern_msg_confirm), enter(root, cells));
        enter(root, cells);
    }

    private View lockView() {
        // Null once no window with an unlock button remains, which is how removal is detected.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews().stream()
                .filter(v -> v.findViewById(R.id.btn_unlock) != null).findFirst().orElse(null);
    }

    /** Turns the screen off under the running lock screen service; its window. */
    private View lockScreen() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("GIF_LOCKSCREEN", true).commit();
        Robolectric.buildService(ExLockScreenService.class).create().bind();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        return lockView();
    }

    @Test
    public void setSavesAfterConfirmation() {
        set("1235");
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.pattern_msg_saved), ShadowToast.getTextOfLatestToast());
        assertNotNull(PatternPad.getSaved(app));
    }

    @Test
    public void shortOrDifferentPatternSavesNothing() {
        View root = start();
        // Three cells are too short. "1234" then "1243" is a mismatch, and after it a fresh "1243"
        // counts as a first entry again, so nothing is saved.
        assertEquals(app.getString(R.string.pattern_msg_short), enter(root, "123"));
        enter(root, "1234");
        assertEquals(app.getString(R.string.pattern_msg_mismatch), enter(root, "1243"));
        assertEquals(app.getString(R.string.pattern_msg_confirm), enter(root, "1243"));
        assertFalse(activity.isFinishing());
        assertNull(PatternPad.getSaved(app));
    }

    @Test
    public void lockScreenAsksForSavedPattern() {
        set("1235");
        View lock = lockScreen();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.pattern_pad).getVisibility());
        // With a pattern saved, the unlock button alone leaves the window; a wrong pattern keeps
        // the same window and only the saved one removes it.
        lock.findViewById(R.id.btn_unlock).performClick();
        assertEquals(app.getString(R.string.pattern_msg_wrong), enter(lock, "1253"));
        assertSame(lock, lockView());
        enter(lock, "1235");
        assertNull(lockView());
    }

    @Test
    public void clearLetsTheButtonAloneUnlock() {
        set("1235");
        // Clear finishes the activity; afterwards the pad is hidden on the lock screen and the
        // unlock button removes the window by itself.
        start().findViewById(R.id.pattern_clear).performClick();
        assertTrue(activity.isFinishing());
        View lock = lockScreen();
        assertNotEquals(View.VISIBLE, lock.findViewById(R.id.pattern_pad).getVisibility());
        lock.findViewById(R.id.btn_unlock).performClick();
        assertNull(lockView());
    }

    @Test
    public void marksFollowShowSetting() {
        for (boolean show : new boolean[] { true, false }) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("LOCKSCREEN_PATTERN_SHOW", show).commit();
            ViewGroup grid = start().findViewById(R.id.pattern_grid);
            // Child 4 is tapped; it shows as activated only when LOCKSCREEN_PATTERN_SHOW is true,
            // and untouched child 0 never does.
            grid.getChildAt(4).performClick();
            assertEquals(show, grid.getChildAt(4).isActivated());
            assertFalse(grid.getChildAt(0).isActivated());
        }
    }
}
