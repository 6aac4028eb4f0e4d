/*
 * Builds and shows AlertDialog prompts, a color picker and a two-item image source menu for an
 * Activity. Each entry point returns early, or returns null for the color picker, when the
 * activity is null or finishing, so no dialog is attached to a window that is going away.
 * Overloads with fewer arguments forward to the fullest variant with null listeners.
 * PICK_IMAGE_FROM_CAMERA serves both as the camera's index in the menu and as the request code the
 * capture result comes back with, so the caller's onActivityResult must match against it.
 */
package com.simple.apps.lockscreen.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.lockscreen.R;
import com.simple.apps.lockscreen.util.media.MediaStoreUtil;

import java.io.File;

public class DialogUtil {

    /**
     * Index of the camera entry in the R.array.camera list and the request code passed to
     * startActivityForResult; the menu switch compares the tapped index against these values, so
     * reordering the array changes which item opens the camera.
     */
    public final static int PICK_IMAGE_FROM_CAMERA = 0;
    public final static int PICK_IMAGE_FROM_ALBUM  = 1;
    public final static int CROP_IMAGE_FROM_CAMERA = 2;
    public final static int PICK_VIDEO_FROM_ALBUM  = 3;
    public final static int PICK_AUDIO_FROM_ALBUM  = 4;
    public final static int PICK_GIF_IMAGE_FROM_ALBUM = 5;
    public final static int PICK_MULTI_IMAGE_FROM_ALBUM = 6;

    //################################################################################
    // 알림 창 표시 함수
    //################################################################################
    public static void showMsg(final Activity activity, final int msg_id, DialogInterface.OnClickListener onClickListener) {
        // Shows a notice that back presses and outside taps can't dismiss, so the single OK button
        // is the only way out; a null listener means OK just closes the dialog.
        if (activity == null || activity.isFinishing()) return;

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.popup_title_noti);
        alert.setMessage(msg_id);
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.btn_name_ok, onClickListener);
        alert.show();
    }

    //################################################################################
    // 대화 상자 표시 함수
    //################################################################################
    public static void showDialog(final Activity activity, final int title, final int message) {
        // With a null confirm listener no Cancel button is added, so only OK appears.
        showDialog(activity, title, message, null, null);
    }

    public static void showDialog(final Activity activity, final int title, final int message, DialogInterface.OnClickListener confirm) {
        showDialog(activity, title, message, confirm, null);
    }

    public static void showDialog(final Activity activity, final int title, final int message, final DialogInterface.OnClickListener confirm, final DialogInterface.OnClickListener cancel){
        // The Cancel button is added only when confirm is non-null, and a null cancel listener
        // then just dismisses. Unlike showMsg, this dialog can still be closed with the back
        // button.
        if (activity == null || activity.isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btn_name_ok, confirm);
        if (confirm != null) builder.setNegativeButton(R.string.btn_name_cancel, cancel);
        builder.show();
    }

    public static void showDialog(final Activity activity, final int arr_res_id,  final int title, final int checkedItems, DialogInterface.OnClickListener  onClickListener) {
        // Single-choice list from an array resource with checkedItems preselected, where -1 means
        // none. There is no OK button, so onClickListener receives the chosen index on each tap
        // and must dismiss the dialog itself if it should close then.
        if (activity == null || activity.isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setSingleChoiceItems(arr_res_id, checkedItems, onClickListener);
        builder.setNegativeButton(R.string.btn_name_cancel, null);
        builder.show();
    }

    public static ColorPickerDialog showColorPicker(final Activity activity, final int selected_color, DialogInterface.OnClickListener selectListener) {
        return showColorPicker(activity, selected_color, selectListener, null);
    }

    public static ColorPickerDialog showColorPicker(final Activity activity, final int selected_color, DialogInterface.OnClickListener selectListener, DialogInterface.OnClickListener closeListener) {
        // Returns the dialog already shown, or null when the activity is gone, so callers must
        // null-check the result. The alpha slider is turned on, so the picked color can carry
        // transparency.
        if (activity == null || activity.isFinishing()) return null;

        ColorPickerDialog colorPicker = new ColorPickerDialog(activity, selected_color);
        colorPicker.setAlphaSliderVisible(true);
        colorPicker.setTitle(R.string.menu_color_bg);
        colorPicker.setButton(Dialog.BUTTON_POSITIVE, activity.getString(R.string.btn_name_ok), selectListener);
        colorPicker.setButton(Dialog.BUTTON_NEGATIVE, activity.getString(R.string.btn_name_cancel), closeListener);
        colorPicker.show();
        return colorPicker;
    }

    public static void showImagePicker(final Activity activity) {
        showImagePicker(activity, null);
    }

    /**
     * file_path is only used by the camera item, as the file the captured image is written to,
     * and may be null.
     */
    public static void showImagePicker(final Activity activity, final String file_path) {
        // Tapping an item closes the list before onClick runs. Indices other than 0 and 1 match no
        // case and do nothing. The camera result arrives in the activity's onActivityResult under
        // PICK_IMAGE_FROM_CAMERA.
        if (activity == null || activity.isFinishing()) return;

        new AlertDialog.Builder(activity)
            .setTitle(R.string.popup_title_select_menu)
            .setItems(R.array.camera, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case PICK_IMAGE_FROM_CAMERA :
                        {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // With EXTRA_OUTPUT the camera writes the full image to file_path, and
                            // the result intent may carry no data. Without a file_path the camera
                            // returns its image in the result intent.
                            if (file_path != null)
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(file_path)));
                            activity.startActivityForResult(intent, PICK_IMAGE_FROM_CAMERA);
                        } break;
                        case PICK_IMAGE_FROM_ALBUM :
                        {
                            MediaStoreUtil.getImage(activity);
                        } break;
                    }
                }
            }
            )
            .setNegativeButton(R.string.btn_name_cancel, null)
            .show();
    }
}
