/*
 * Builds and shows a Material alert dialog with up to two buttons in one call. Each button runs
 * its optional action, and the dialog is dismissed as alert dialog buttons always do.
 */
package com.myapp.utils;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Material风格对话框工具类
 */
public class MaterialDialogHelper {

    /**
     * 显示消息对话框；按钮文字为null时不显示该按钮，动作为null时点击只关闭对话框
     */
    public static void showMessage(Context context, String title, String message,
                                   String positiveText, Runnable onPositive,
                                   String negativeText, Runnable onNegative) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(message);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, (dialog, which) -> {
                if (onPositive != null) onPositive.run();
            });
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, (dialog, which) -> {
                if (onNegative != null) onNegative.run();
            });
        }
        // No cancel listener is set, so dismissing the dialog by back press or an outside tap runs
        // neither action.
        builder.show();
    }
}
