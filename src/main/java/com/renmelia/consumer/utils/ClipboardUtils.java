package com.renmelia.consumer.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public final class ClipboardUtils {

    /**
     * Copies text to clipboard
     *
     * @param context  Current UI component calling context
     * @param text     Text to be copied
     * @return True if successful, false otherwise
     */
    public static boolean copyToClipboard(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The text serves as both the clip label and its content.
            ClipData clip = ClipData.newPlainText(text, text);
            clipboard.setPrimaryClip(clip);
            return true;
        } catch (Error e) {
            return false;
        }
    }
}
