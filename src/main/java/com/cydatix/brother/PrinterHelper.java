/*
 * Small static checks for printing: whether printing is switched on in the default preferences,
 * whether a path names a PDF, and readable text for an SDK error code.
 */
package com.cydatix.brother;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.brother.ptouch.sdk.PrinterInfo;

import java.util.Locale;

public class PrinterHelper {

    public static boolean isPrinterEnabled(Context context) {
        // Reads false until a "printerEnabled" value has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("printerEnabled", false);
    }

    public static boolean isPdfFile(String path) {
        // Locale.ROOT keeps the lower-casing independent of the device language, so "SCAN.PDF"
        // matches on every device. A null path gives false.
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".pdf");
    }

    /**
     * The SDK's error name as text, e.g. ERROR_WORKPATH_NOT_SET gives "Workpath not set".
     */
    public static String getErrorDescription(PrinterInfo.ErrorCode errorCode) {
        // The ^ anchor strips the prefix only at the start of the name, and the next line
        // capitalises just the first letter.
        String words = errorCode.name().replaceFirst("^ERROR_", "").replace('_', ' ').toLowerCase(Locale.ROOT);
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
