/*
 * Runs one Robolectric test from a plain main method and prints what the user would see. The
 * launch test starts the activity, drains the main looper, and prints its view tree. It then takes
 * service start requests off the application's queue. When it finds the lock screen service, it
 * drives that service's lifecycle, sends a screen-off broadcast, and prints every view held by the
 * window manager.
 */
package com.simple.apps.lockscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.simple.apps.lockscreen.activity.MainActivity;
import com.simple.apps.lockscreen.service.ExLockScreenService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start of the app: launches the editor as the launcher does and prints its views; when the
 * app asked for the lock screen service, runs it as Android would, turns the screen off and
 * prints the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static void main(String[] args) {
        // Only fills in a default, so a value passed with -D on the command line still wins.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Failure traces are printed first; the exit status is 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the work the activity posted during setup, so the printed tree shows its settled
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");

        Intent service;
        // Each call removes one queued start request; requests for other services are skipped
        // without running, and the loop ends at the first lock screen request or when the queue is
        // empty.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (ExLockScreenService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(ExLockScreenService.class, service).create().startCommand(0, 1).bind();
                // The broadcast only has effect after the service is created; idling lets its
                // receivers run before the windows are read.
                app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("== lock screen");
                WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
                for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
                    print(view, "");
                }
                break;
            }
        }
    }

    private static void print(View view, String indent) {
        // A view with no id prints "-" and is not looked up in the resources.
        String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // isShown also checks the ancestors, so a visible child of a gone parent prints as hidden.
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text + (view.isShown() ? " shown" : " hidden"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of depth adds two spaces, so the output indentation mirrors the view
                // nesting.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
