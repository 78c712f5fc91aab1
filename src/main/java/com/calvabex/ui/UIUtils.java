/*
 * Small view helpers: one tints a progress bar's indeterminate drawable with the app color, the
 * other shows a short snackbar.
 */
package com.calvabex.ui;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.calvabex.mflib_common.R;
import com.google.android.material.snackbar.Snackbar;

public class UIUtils {

    public static void setAppColor(View view) {
        // Views that are not a ProgressBar are left unchanged.
        if (view instanceof ProgressBar) {
            ((ProgressBar) view).setIndeterminateTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(view.getContext(), R.color.app_color)));
        }
    }

    public static void showSnackbarWithAutoDismiss(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }
}
