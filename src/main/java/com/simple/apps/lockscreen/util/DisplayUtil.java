/*
 * Gathers display measurements, system bar sizing and coloring, unit conversions and a helper for
 * immersive system UI flags. getScreenSize asks the display for its full size through the best API
 * for the running SDK. If that yields zero, it rebuilds the size from the app area plus the status
 * and navigation bar heights, leaning on hasNavBar and the resource lookups. SystemUi keeps one
 * view and one flag mask: apply builds the mask from a MODE, registers itself as the view's
 * visibility listener and pushes the mask, and any later system visibility change pushes it again.
 * The converters that take a Context use its metrics, while those without one use the system-wide
 * metrics.
 */
package com.simple.apps.lockscreen.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;

import java.util.List;

public class DisplayUtil {
    /**
     * Returns the full screen size in pixels, including system bar areas where the API reports
     * them. As a fallback example on P or later, an app area of 1080x2028 with a 63 px status bar
     * and a 126 px nav bar gives 1080x2217.
     */
    public static Point getScreenSize(Activity act) {
        Point point = new Point();
        WindowManager windowManager = act.getWindow().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            display.getRealMetrics(metrics);
            point.x = metrics.widthPixels;
            point.y = metrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }

        // A zero size means the display reported nothing. The status bar is added back only on P
        // or later, and the nav bar only when hasNavBar says one exists.
        if (point.equals(0, 0)) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
            point.x = metrics.widthPixels;
            point.y = metrics.heightPixels;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                point.y += getStatusBarHeight(act);
            }
            point.y += hasNavBar(act) ? getNavigationBarHeight(act) : 0;
        }
        return point;
    }

    /**
     * Works like the Activity variant but takes the WindowManager from the context's system
     * service, so no window is required.
     */
    public static Point getScreenSize(Context context) {
        Point point = new Point();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            display.getRealMetrics(metrics);
            point.x = metrics.widthPixels;
            point.y = metrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }

        if (point.equals(0, 0)) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
            point.x = metrics.widthPixels;
            point.y = metrics.heightPixels;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                point.y += getStatusBarHeight(context);
            }
            point.y += hasNavBar(context) ? getNavigationBarHeight(context) : 0;
        }
        return point;
    }

    /**
     * Returns the height of the first cutout rectangle whose top is not 0, skipping any that sit
     * on the top edge. A null or empty list, or one where every top is 0, gives 0.
     */
    public static int getNotchHeight(List<Rect> rects) {
        if (rects != null && rects.size() > 0) {
            for (Rect rect : rects){
                if (rect.top != 0) return rect.height();
            }
        }
        return 0;
    }

    /**
     * Looks up the framework dimen by name. If the platform doesn't define it, the id is 0 and the
     * height falls back to 0.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return (resourceId > 0) ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Uses the same lookup for the nav bar dimen. It reports the configured height whether or not
     * a bar is present, which is why callers gate it with hasNavBar.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return (resourceId > 0) ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Uses a three-step check. First, the framework's config_showNavigationBar bool is used when
     * it exists. Otherwise, on JB MR1 or later, a real size larger than the app area on either
     * axis means a bar, for example 1080x1920 real against 1080x1794 app. On older versions a bar
     * is assumed only when the device has neither a permanent menu key nor a back key.
     */
    public static boolean hasNavBar(Activity act) {
        int id = act.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return act.getResources().getBoolean(id);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Point screenSize = new Point();
                WindowManager windowManager = act.getWindow().getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                display.getRealSize(screenSize);
                DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                display.getMetrics(realDisplayMetrics);
                return (screenSize.x - realDisplayMetrics.widthPixels > 0) || (screenSize.y - realDisplayMetrics.heightPixels > 0);
            } else {
                boolean hasMenuKey = ViewConfiguration.get(act).hasPermanentMenuKey();
                boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                return !hasMenuKey && !hasBackKey;
            }
        }
    }

    /**
     * Context form of the check above, taking the WindowManager from the system service.
     */
    public static boolean hasNavBar(Context context) {
        int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return context.getResources().getBoolean(id);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Point screenSize = new Point();
                WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                display.getRealSize(screenSize);
                DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                display.getMetrics(realDisplayMetrics);
                return (screenSize.x - realDisplayMetrics.widthPixels > 0) || (screenSize.y - realDisplayMetrics.heightPixels > 0);
            } else {
                boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
                boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                return !hasMenuKey && !hasBackKey;
            }
        }
    }

    /**
     * Scales ratio so that one side equals the smaller input on that axis. A candidate is kept
     * only if it covers self on both axes, and the vertical candidate wins when both fit. Example:
     * self 100x100 with ratio 200x400 gives size_h 50x100, which is too narrow, and size_v
     * 100x200, which is returned. If neither candidate covers self, ratio itself is returned.
     */
    public static Point getRatioSize(Point self, Point ratio) {
        int h = Math.min(self.x, ratio.x);
        int v = Math.min(self.y, ratio.y);
        int h_ty = (int)(ratio.x * v * 1.0f / ratio.y);
        int v_ty = (int)(ratio.y * h * 1.0f / ratio.x);
        Point size_h = new Point(h_ty, v);
        Point size_v = new Point(h, v_ty);
        Point result = new Point();

        if (self.x <= size_h.x && self.y <= size_h.y) {
            result = size_h;
        }
        if (self.x <= size_v.x && self.y <= size_v.y) {
            result = size_v;
        }

        return result.equals(0,0) ? ratio : result;
    }

    /**
     * Truncates toward zero: at density 2.75, both 55 px and 56 px give 20 dp.
     */
    public static int getPxToDp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Adds 0.5 before the cast so positive values round half up: 10 dp at density 2.75 is 27.5,
     * which becomes 28.
     */
    public static int getDpToPix(Context context, double dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5D);
    }

    /**
     * Skips the config resource and decides only from real versus app display metrics, or from the
     * hardware keys before JB MR1. hideNavigationSpaceIfExists uses this form.
     */
    public static boolean hasNavBar(Context context, WindowManager windowManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = windowManager.getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);
            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            return (realWidth - displayWidth > 0) || (realHeight - displayHeight > 0);

        } else {
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return !hasMenuKey && !hasBackKey;
        }
    }

    public static void setStatusBarColor(Window window, @ColorInt int statusBar_color) {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint the bar itself, and the
        // translucent flag is cleared because a translucent bar ignores the color. Any Exception
        // or Error from the call is swallowed, and below Lollipop nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // 상태 바
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            try {
                window.setStatusBarColor(statusBar_color);
            } catch (Exception ignored) {
            } catch (Error ignored) {}
        }
    }

    public static void setNavigationBarColor(Window window, @ColorInt int navigationBar_color) {
        // Navigation bar version of setStatusBarColor, with the same flag order and the same
        // swallowing of errors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            try {
                window.setNavigationBarColor(navigationBar_color);
            } catch (Exception ignored) {
            } catch (Error ignored) {}
        }
    }

    public static void hideNavigationSpaceIfExists(Activity context, int... resourceID) {
        // When no nav bar is detected, each listed view is set to GONE so it takes no layout
        // space, and ids missing from the layout are skipped. When a nav bar exists, nothing
        // changes.
        if (!hasNavBar(context, context.getWindowManager())) {
            for (int resID : resourceID) {
                View view = context.findViewById(resID);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    public static class SystemUi implements View.OnSystemUiVisibilityChangeListener {
        private View view;
        /**
         * Full visibility mask last written to the view; addUiOptions and clearUiOptions edit it
         * in place and then reapply it.
         */
        private int uiOptions;

        private SystemUi() {}

        public enum MODE {
            FULLSCREEN_STRICKY,
            STATUSBAR_STRICKY,
            NAVIGATIONBAR_STRICKY,
            FULLSCREEN_OVERLAY,
            STATUSBAR_OVERLAY,
            NAVIGATIONBAR_OVERLAY,
            NONE
        }

        /**
         * Returns a new instance on each call, so each caller keeps its own view and mask.
         */
        public static SystemUi getInstance() {
            return new SystemUi();
        }

        public SystemUi apply(final MODE mode, final Window window, View... topMargins) {
            return apply(mode, window.getDecorView(), topMargins);
        }

        /**
         * A null mode matches no branch and keeps the view's current flags. Every mode except NONE
         * adds the status bar height to the top margin of each topMargins view. The addition
         * accumulates, so applying twice shifts those views twice. Each such view's layout params
         * must be MarginLayoutParams, or the cast throws.
         */
        public SystemUi apply(final MODE mode, final View view, View... topMargins) {
            this.view = view;
            this.uiOptions = MODE.FULLSCREEN_STRICKY.equals(mode) ? this.fullscreenStricky(view)
                    : MODE.STATUSBAR_STRICKY.equals(mode) ? this.statusBarStricky(view)
                    : MODE.NAVIGATIONBAR_STRICKY.equals(mode) ? this.navigationBarStricky(view)
                    : MODE.FULLSCREEN_OVERLAY.equals(mode) ? this.fullscreenOverlay(view)
                    : MODE.STATUSBAR_OVERLAY.equals(mode) ? this.statusBarOverlay(view)
                    : MODE.NAVIGATIONBAR_OVERLAY.equals(mode) ? this.navigationBarOverlay(view)
                    : MODE.NONE.equals(mode) ? this.none(view)
                    : this.view.getSystemUiVisibility();

            // Registering before the first push means any later system change to bar visibility
            // gets the same mask written back.
            view.setOnSystemUiVisibilityChangeListener(this);
            this.onSystemUiVisibilityChange(0);

            if(MODE.NONE.equals(mode)) return this;

            int margin = getStatusBarHeight(view.getContext());
            if( topMargins != null) {
                for (View v : topMargins) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
                    params.topMargin += margin;
                }
            }

            return this;
        }

        public int getUiOptions() {
            return uiOptions;
        }

        /**
         * The change takes effect at once through onResume. For example, adding
         * SYSTEM_UI_FLAG_LOW_PROFILE ORs it into the mask and rewrites the view.
         */
        public void addUiOptions(int uiOptions) {
            this.uiOptions |= uiOptions;
            this.onResume();
        }

        public void clearUiOptions(int uiOptions) {
            this.uiOptions &= ~uiOptions;
            this.onResume();
        }

        public void onResume() {
            this.onSystemUiVisibilityChange(0);
        }

        /**
         * Ignores the reported visibility and writes uiOptions back, doing nothing until apply has
         * set a view; this is why passing 0 from onResume is harmless.
         */
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            if(this.view != null) this.view.setSystemUiVisibility(uiOptions);
        }

        /**
         * Hides both bars and lays content behind them. IMMERSIVE_STICKY lets a swipe show the
         * bars for a while without clearing these flags.
         */
        private int fullscreenStricky(final View view) {
            return view.getSystemUiVisibility()
                    // Draw on StatusBar Space
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                    // Draw on NavigationBar Space
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    // Stricky Option
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        private int statusBarStricky(final View view) {
            return view.getSystemUiVisibility()
                    // Draw on StatusBar Space
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                    // Stricky Option
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        private int navigationBarStricky(final View view) {
            return view.getSystemUiVisibility()
                    // Draw on NavigationBar Space
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    // Stricky Option
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        /**
         * Overlay modes only extend the layout behind the bars. The bars stay visible because no
         * hide flag is set.
         */
        private int fullscreenOverlay(final View view) {
            return view.getSystemUiVisibility()
                    // Overlay Option
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }

        private int statusBarOverlay(final View view) {
            return view.getSystemUiVisibility()
                    // Overlay Option
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }

        private int navigationBarOverlay(final View view) {
            return view.getSystemUiVisibility()
                    // Overlay Option
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }

        /**
         * Clears every flag that the other modes can set, while keeping any unrelated bits already
         * on the view.
         */
        private int none(final View view) {
            return view.getSystemUiVisibility()
                    // Draw on StatusBar Space
                    & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN & ~View.SYSTEM_UI_FLAG_FULLSCREEN
                    // Draw on NavigationBar Space
                    & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    // Stricky Option
                    & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    // Overlay Option
                    & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
    }

    /**
     * These converters read Resources.getSystem(), so they follow the system's default metrics
     * rather than any context's, and they return unrounded floats. The SP variants use
     * scaledDensity, which includes the user's font scale.
     */
    public static float DPFromPixel(int pixel) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return pixel / scale;
    }

    /**
     * Convert Dp to Pixel
     */
    public static float PixelFromDP(int DP) {
        return DP * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float PixelFromDP(float DP) {
        return DP * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float SPFromPixel(int pixel) {
        return pixel / Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    public static float PixelFromSP(int SP) {
        return SP * Resources.getSystem().getDisplayMetrics().scaledDensity;
    }
}
