/*
 * Checks MainActivity's menu entries that start other activities. Each test selects a menu item,
 * idles the main looper and inspects the next started activity; for list dialogs, pick clicks an
 * entry first. Fake packages and intent filters in the shadow package manager decide what can be
 * launched. checkActivities(true) makes unresolved intents fail, so the fallbacks and toasts can
 * be observed.
 */
package com.simple.apps.lockscreen.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import com.simple.apps.lockscreen.R;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {
    MainActivity a;
    /**
     * Shadow of the application's package manager, where install and activity register fake
     * packages and their activities.
     */
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    @Before
    public void setUp() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(a).getNextStartedActivity() != null) ;
    }

    Intent menu(int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the item started nothing, for example when it opened a dialog.
        return shadowOf(a).getNextStartedActivity();
    }

    // opens a list dialog through the menu, picks an item and returns what was started
    Intent pick(int id, int which, int count) {
        // A list menu must show a dialog rather than start an activity.
        assertNull(menu(id));
        var d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(count, d.getListView().getAdapter().getCount());
        d.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    void install(String pkg, boolean launchable) {
        var info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        var f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only a launchable package gets a MAIN/LAUNCHER activity; otherwise the package is
        // installed with nothing to launch.
        if (launchable) activity(pkg, f);
    }

    void activity(String pkg, IntentFilter f) {
        // Each component is named pkg plus ".Main", which makerAndAppsLaunchOrOpenStore checks for
        // the launch.
        var c = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(c);
        pm.addIntentFilterForActivity(c, f);
    }

    @Test
    public void shareSendsNameAndStoreLink() {
        var chooser = menu(R.id.menu_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the app name in brackets, a newline and the store page link.
        assertEquals("[GIF Lock Screen]\nhttps://play.google.com/store/apps/details?id=com.simple.apps.lockscreen",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void searchSitesOpenInBrowser() {
        String[] sites = {"https://pixabay.com/", "http://www.pexels.com/", "https://unsplash.com/",
                "http://www.allowto.co.kr/", "https://stocksnap.io/view-photos/sort/date/desc/", "https://www.iconfinder.com/"};
        for (int i = 0; i < 6; i++) {
            var view = pick(R.id.menu_image_search, i, 6);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(sites[i], view.getDataString());
        }
    }

    @Test
    public void makerAndAppsLaunchOrOpenStore() {
        install("com.simple.apps.video.to.gif", true);
        install("com.simple.apps.photo.editor", false);
        var launch = pick(R.id.menu_making, 1, 2);
        assertEquals("com.simple.apps.video.to.gif.Main", launch.getComponent().getClassName());
        // The launch intent carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The photo editor is installed but has no launcher activity, so entry 0 starts nothing
        // and shows a toast.
        assertNull(pick(R.id.menu_making, 0, 2));
        assertEquals("Could not launch", ShadowToast.getTextOfLatestToast());

        String[] apps = {"lockscreen.video", "wallpaper", "wallpaper.video", "wallpaper.camera"};
        for (int i = 0; i < 4; i++)
            assertEquals("market://details?id=com.simple.apps." + apps[i], pick(R.id.menu_apps, i, 4).getDataString());

        // No store app: the web store page, and without a browser nothing, but no crash.
        shadowOf(a.getApplication()).checkActivities(true);
        assertNull(pick(R.id.menu_apps, 1, 4));
        var f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("https");
        activity("browser", f);
        assertEquals("https://play.google.com/store/apps/details?id=com.simple.apps.wallpaper",
                pick(R.id.menu_apps, 1, 4).getDataString());
    }

    @Test
    public void moreAppsAndPrivacyPolicy() {
        assertEquals("http://play.google.com/store/search?q=pub:ExamplePublisher", menu(R.id.menu_more_apps).getDataString());
        assertEquals("http://privacy-policy.example/2?id=com.simple.apps.lockscreen", menu(R.id.menu_privacy_policy).getDataString());
        // Korean resources select a different privacy-policy page; setUp rebuilds the activity so
        // the new qualifiers take effect.
        RuntimeEnvironment.setQualifiers("ko");
        setUp();
        assertEquals("http://privacy-policy.example/1?id=com.simple.apps.lockscreen", menu(R.id.menu_privacy_policy).getDataString());
    }

    @Test
    public void systemLockSettingsFromMenuAndSettingDialog() {
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, menu(R.id.menu_lockscreen_moving).getAction());
        assertNull(menu(R.id.menu_setting));
        // The setting dialog's btnGoLock starts the same password-setting action as the menu item.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGoLock).performClick();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(a).getNextStartedActivity().getAction());

        shadowOf(a.getApplication()).checkActivities(true);
        // Once nothing resolves, the menu item starts nothing and shows a toast instead.
        assertNull(menu(R.id.menu_lockscreen_moving));
        assertNotNull(ShadowToast.getLatestToast());
    }
}
