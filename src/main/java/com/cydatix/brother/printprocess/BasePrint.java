/*
 * Runs a print job on a Brother printer through the SDK's Printer object and reports its progress
 * and result in a PrinterProgressDialog. print() builds a fresh dialog and starts PrinterThread.
 * The thread loads PrinterInfo from the default shared preferences, hands it to the Printer,
 * brackets the subclass's doPrint() with startCommunication/endCommunication and posts the result
 * text to the dialog's handler. The cancel flag is static, so it is shared by every instance and
 * by cancelPrinter(), and each constructor or print() call clears it.
 */
package com.cydatix.brother.printprocess;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.brother.ptouch.sdk.LabelInfo;
import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;
import com.cydatix.App;
import com.cydatix.brother.PrinterHelper;
import com.cydatix.brother.widgets.PrinterProgressDialog;
import com.cydatix.connect.R;

import java.util.Locale;

public abstract class BasePrint {

    private final FragmentManager mFragmentManager;
    protected final Context mContext;
    private PrinterProgressDialog mPrinterDialog;
    private final SharedPreferences mSharedPreferences;
    /**
     * Static and volatile so that cancel() or cancelPrinter() on any thread, even with another
     * instance, is seen by the running PrinterThread before it calls doPrint().
     */
    private static volatile boolean mCancel = false;
    private static final long BLE_RESOLVE_TIMEOUT = 5000;

    private final Printer mPrinter;
    private PrinterInfo mPrinterInfo;

    /**
     * Set to a new PrinterStatus by PrinterThread before doPrint() runs; subclasses may replace it
     * through setPrintResult, and showResult() reads it.
     */
    private PrinterStatus mPrintResult;

    public PrinterStatus getPrintResult() {
        return mPrintResult;
    }

    public void setPrintResult(final PrinterStatus printResult) {
        mPrintResult = printResult;
    }

    /**
     * The dialog built here receives SDK events but is not given the printer; print() discards it
     * and builds a bound one through getDialog().
     */
    protected BasePrint(final Context context, final FragmentManager fragmentManager) {
        mCancel = false;
        mContext = context;
        mFragmentManager = fragmentManager;

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        mPrinterDialog = new PrinterProgressDialog(context, fragmentManager);
        mPrinterDialog.setSpinnerColor(
            mSharedPreferences.getInt("spinnerColor", R.color.blue));

        mPrinter = new Printer();
        mPrinter.setMessageHandle(mPrinterDialog.getMessageHandler(),
            PrinterProgressDialog.MSG_SDK_EVENT);
        mPrinterInfo = mPrinter.getPrinterInfo();
    }

    /**
     * Called only on the main executor from showResult(), because the dialog's views must not be
     * touched from PrinterThread.
     */
    private void hideSpinnerShowOkButton() {
        final PrinterProgressDialog dialog = getDialog();
        dialog.toggleSpinner(false)
            .setCancelButton(R.string.button_ok, action -> dialog.cancel());
    }

    /**
     * Static variant for callers without an instance; it still raises the shared flag, so a job of
     * any instance that has not yet reached doPrint() is marked ERROR_CANCEL.
     */
    public static void cancelPrinter(final Printer printer) {
        if (printer != null) {
            printer.cancel();
        }
        mCancel = true;
    }

    public void cancel() {
        if (mPrinter != null) {
            mPrinter.cancel();
        }
        mCancel = true;
    }

    protected abstract void doPrint();

    /**
     * Lazily rebuilds the dialog after print() clears it, binding it to the printer and making it
     * the target of the SDK's MSG_SDK_EVENT messages, so the dialog never refers to an earlier
     * job.
     */
    public PrinterProgressDialog getDialog() {
        if (mPrinterDialog == null) {
            mPrinterDialog = new PrinterProgressDialog(mContext, mFragmentManager);
            mPrinterDialog.setSpinnerColor(
                mSharedPreferences.getInt("spinnerColor", R.color.blue));
            mPrinterDialog.setPrinter(getPrinter());
            getPrinter().setMessageHandle(mPrinterDialog.getMessageHandler(),
                PrinterProgressDialog.MSG_SDK_EVENT);
        }

        return mPrinterDialog;
    }

    /**
     * Boolean.parseBoolean yields true only for the text "true" in any letter case; any other
     * stored or default value gives false.
     */
    private boolean getBoolPref(final String key, final String def) {
        return Boolean.parseBoolean(mSharedPreferences.getString(key, def));
    }

    /**
     * A stored value that does not parse, such as "abc", gives 0 instead of an exception.
     */
    private float getFloatPref(final String key) {
        try {
            return Float.parseFloat(mSharedPreferences.getString(key, "0.0"));
        } catch (final NumberFormatException ex) {
            return 0;
        }
    }

    protected Locale getLocale() {
        return Locale.getDefault();
    }

    public Printer getPrinter() {
        return mPrinter;
    }

    /**
     * As with the float reader, unparsable text falls back to 0, so "12.5" or "" both give a
     * customPaperLength of 0.
     */
    private Integer getIntPref(final String key) {
        try {
            return Integer.parseInt(mSharedPreferences.getString(key, "0"));
        } catch (final NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Copies fixed job settings and the stored connection, paper and model choices into the
     * PrinterInfo obtained from the Printer; a null PrinterInfo is only replaced with a new
     * default one.
     */
    private void getPreferences() {
        if (mPrinterInfo == null) {
            mPrinterInfo = new PrinterInfo();
        } else {
            mPrinterInfo.checkPrintEnd = PrinterInfo.CheckPrintEnd.CPE_CHECK;
            mPrinterInfo.enabledTethering = false;
            mPrinterInfo.halftone = PrinterInfo.Halftone.PATTERNDITHER;
            mPrinterInfo.isAutoCut = true;
            mPrinterInfo.isCutAtEnd = true;
            mPrinterInfo.numberOfCopies = 1;
            mPrinterInfo.paperSize = PrinterInfo.PaperSize.CUSTOM;
            mPrinterInfo.printMode = PrinterInfo.PrintMode.FIT_TO_PAGE;
            mPrinterInfo.printQuality = PrinterInfo.PrintQuality.NORMAL;
            mPrinterInfo.skipStatusCheck = false;
            mPrinterInfo.softFocusing = false;
            mPrinterInfo.ipAddress = getStringPref("address");
            mPrinterInfo.macAddress = getStringPref("macAddress");
            mPrinterInfo.setLocalName(getStringPref("localName"));
            mPrinterInfo.workPath = mSharedPreferences.getString("workPath",
                mContext.getFilesDir().getAbsolutePath());
            mPrinterInfo.customPaperLength = getIntPref("customPaperLength");
            // valueOf needs the exact enum constant name, so a stored name that matches no
            // constant throws IllegalArgumentException out of setPrinterInfo().
            mPrinterInfo.orientation = PrinterInfo.Orientation.valueOf(
                getStringPref("orientation"));
            mPrinterInfo.printerModel = PrinterInfo.Model.valueOf(
                getStringPref("printerModel"));
            mPrinterInfo.port = PrinterInfo.Port.valueOf(getStringPref("port"));

            final String paperSize = getStringPref("paperSize");

            // labelNameIndex is the ordinal of the stored paper-size name within the label enum
            // for that model family; for example a QL_800 uses LabelInfo.QL700. Models not listed
            // keep their previous labelNameIndex.
            switch (mPrinterInfo.printerModel) {

                case QL_710W:
                case QL_720NW:
                case QL_800:
                case QL_810W:
                case QL_820NWB:
                    mPrinterInfo.labelNameIndex = LabelInfo.QL700.valueOf(paperSize).ordinal();

                    break;
                case QL_1100:
                case QL_1110NWB:
                    mPrinterInfo.labelNameIndex = LabelInfo.QL1100.valueOf(paperSize).ordinal();

                    break;
                case QL_1115NWB:
                    mPrinterInfo.labelNameIndex = LabelInfo.QL1115.valueOf(paperSize).ordinal();

                    break;
                default:
                    break;
            }
        }
    }

    private String getStringPref(final String key) {
        return mSharedPreferences.getString(key, "");
    }

    /**
     * Returns true for each PT and QL model listed here and false for all others.
     */
    private boolean isLabelPrinter(final PrinterInfo.Model printerModel) {
        switch (printerModel) {

            case PT_D800W:
            case PT_E500:
            case PT_E550W:
            case PT_E800W:
            case PT_E850TKW:
            case PT_P300BT:
            case PT_P710BT:
            case PT_P715eBT:
            case PT_P750W:
            case PT_P900W:
            case PT_P910BT:
            case PT_P950NW:
            case QL_710W:
            case QL_720NW:
            case QL_800:
            case QL_810W:
            case QL_820NWB:
            case QL_1100:
            case QL_1110NWB:
            case QL_1115NWB:
                return true;
            default:
                return false;
        }
    }

    /**
     * Runs the whole job off the UI thread. The dialog is driven only through handler messages:
     * MSG_PRINT_START for printing and MSG_PRINT_END for the result.
     */
    private class PrinterThread extends Thread {
        private final PrinterProgressDialog.DialogHandler mDialogHandler;

        public PrinterThread(final PrinterProgressDialog printerProgressDialog) {
            mDialogHandler = printerProgressDialog.getMessageHandler();
        }

        @Override
        public void run() {

            // If the settings are rejected, the dialog gets the SDK's error text and goes straight
            // to MSG_PRINT_END, with no communication started and doPrint() not run.
            final BasePrintResult setPrinterInfoResult = setPrinterInfo();
            if (!setPrinterInfoResult.success) {
                mDialogHandler.setResult(setPrinterInfoResult.errorMessage);
                final Message msg = mDialogHandler.obtainMessage(PrinterProgressDialog.MSG_PRINT_END);
                mDialogHandler.sendMessage(msg);
                return;
            }
            final Message msg = mDialogHandler.obtainMessage(PrinterProgressDialog.MSG_PRINT_START);
            mDialogHandler.sendMessage(msg);
            mPrintResult = new PrinterStatus();
            // Communication is opened before the cancel check and closed after it, so
            // endCommunication() always runs once communication was started.
            mPrinter.startCommunication();

            if (!mCancel)
                doPrint();
            else
                mPrintResult.errorCode = PrinterInfo.ErrorCode.ERROR_CANCEL;

            mPrinter.endCommunication();
            // showResult() is evaluated before MSG_PRINT_END is sent, so the handler already holds
            // the message text when it processes the end event.
            mDialogHandler.setResult(showResult());
            final Message result = mDialogHandler.obtainMessage(PrinterProgressDialog.MSG_PRINT_END);
            mDialogHandler.sendMessage(result);
        }
    }

    /**
     * Clearing mPrinterDialog makes getDialog() create a new dialog for this job before the thread
     * captures its handler.
     */
    public void print() {
        mCancel = false;
        mPrinterDialog = null;
        (new PrinterThread(getDialog())).start();
    }

    public void setBluetoothAdapter(final BluetoothAdapter bluetoothAdapter) {
        mPrinter.setBluetooth(bluetoothAdapter);
        // The same adapter is registered for classic Bluetooth and for Bluetooth Low Energy, with
        // BLE_RESOLVE_TIMEOUT as the resolve timeout.
        mPrinter.setBluetoothLowEnergy(mContext, bluetoothAdapter, BLE_RESOLVE_TIMEOUT);
    }

    public BasePrintResult setPrinterInfo() {
        getPreferences();

        if (!mPrinter.setPrinterInfo(mPrinterInfo)) {
            // Printer.getResult() is static, so the error description comes from the SDK's last
            // recorded result rather than from mPrintResult.
            return BasePrintResult.fail(PrinterHelper.getErrorDescription(Printer.getResult().errorCode));
        }

        return BasePrintResult.success();
    }

    /**
     * Returns an empty string before any job has run; on ERROR_NONE it also swaps the spinner for
     * an OK button on the main thread, otherwise it returns the helper's description of the error
     * code.
     */
    public String showResult() {
        if (mPrintResult == null)
            return "";

        final boolean result = mPrintResult.errorCode
            == PrinterInfo.ErrorCode.ERROR_NONE;

        if (result) {
            ((App) mContext.getApplicationContext())
                .getMainExecutor().execute(this::hideSpinnerShowOkButton);
        }

        return result ? mContext.getString(R.string.error_message_none) : PrinterHelper.getErrorDescription(mPrintResult.errorCode);
    }

    /**
     * Carries the outcome of setPrinterInfo(); a success always has an empty errorMessage.
     */
    public static class BasePrintResult {
        public final boolean success;
        public final String errorMessage;

        private BasePrintResult(final boolean success, final String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }

        static BasePrintResult fail(final String message) {
            return new BasePrintResult(false, message);
        }

        static BasePrintResult success() {
            return new BasePrintResult(true, "");
        }
    }
}
