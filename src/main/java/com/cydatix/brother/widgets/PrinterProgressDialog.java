/*
 * Shows a progress dialog for printer jobs after a short delay and turns printer-SDK events and
 * app message codes into its text. Code sent to the nested DialogHandler runs on the main looper.
 * The handler picks a string resource for each message code, translates it, and updates the
 * dialog's cancelable flag, message and spinner. Every code except MSG_SDK_EVENT also calls
 * display(). show() arms a 450 ms timer so short jobs never flash a dialog, and cancel() either
 * drops the pending show or keeps a visible dialog up long enough before removing it. Text and
 * spinner state set before the views exist is kept in fields and applied in onStart().
 */
package com.cydatix.brother.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.cydatix.brother.printprocess.BasePrint;
import com.cydatix.connect.R;
import com.cydatix.helpers.Helper_Translation;
import com.github.ybq.android.spinkit.SpinKitView;

@SuppressWarnings("UnusedReturnValue")
public class PrinterProgressDialog extends DialogFragment {

    /**
     * A visible dialog stays up until at least start + DELAY + MINIMUM. For example, with show()
     * at 0 and cancel() at 600, 600 < 750, so dismiss runs at 900; a cancel() at 800 dismisses at
     * once.
     */
    private static final int MINIMUM_SHOW_DURATION_MILLISECOND = 300;
    private static final int DELAY_MILLISECOND = 450;

    /**
     * Values for Message.what read by DialogHandler.handleMessage; any other value is ignored
     * there. MSG_PRINT_START and MSG_DATA_SEND_START show the same text and differ only in the
     * dialog tag.
     */
    public static final int MSG_PRINT_START        = 10002;
    public static final int MSG_PRINT_END          = 10003;
    public static final int MSG_PRINT_CANCEL       = 10004;
    public static final int MSG_TRANSFER_START     = 10005;
    public static final int MSG_WRONG_OS           = 10006;
    public static final int MSG_NO_USB             = 10007;
    public static final int MSG_SDK_EVENT          = 10001;
    public static final int MSG_DATA_SEND_START    = 10030;
    public static final int MSG_DATA_SEND_END      = 10031;
    public static final int MSG_GET_FIRM           = 10099;

    /**
     * Set by the constructor, filled from the parent manager in onAttach when missing, and
     * replaced by each show() call.
     */
    private FragmentManager mFragmentManager;
    private DialogHandler mMessageHandler;

    private Activity mActivity;
    private Context mContext;
    private Helper_Translation mTranslator;

    /**
     * Null until the first show(); cancel() returns early while it is null. Each show() posts the
     * delayed show on it.
     */
    private Handler mDelayHandler;
    private Printer mPrinter;
    /**
     * Tag from the last show(), used when showDialogAfterDelay adds the fragment.
     */
    private String mTag;

    private SpinKitView mSpinner;
    /**
     * Both hold the spinner state until onStart() applies it. They default to 0, which is
     * View.VISIBLE for the visibility.
     */
    private int mSpinnerVisibility;
    private int mSpinnerColor;

    private TextView mMessageTxtView;
    private String mMessageString = "";

    /**
     * mStopMillisecond is Long.MAX_VALUE from show() until cancel() stamps the cancel time.
     * mStartedShowing becomes true once the delayed show has run.
     */
    private long mStartMillisecond;
    private long mStopMillisecond;
    private boolean mStartedShowing;

    private static final int PROGRESS_CONTENT_SIZE_DP = 80;


    /**
     * When the framework recreates the fragment through this constructor, onAttach fills in the
     * manager, handler and translator.
     */
    public PrinterProgressDialog() {
        // Required default constructor
    }

    /**
     * Builds the message handler at once, so callers can get it through getMessageHandler() before
     * the dialog is attached.
     */
    public PrinterProgressDialog(Context context, FragmentManager fragmentManager) {
        mContext = context;
        mFragmentManager = fragmentManager;
        mMessageHandler = new DialogHandler(context, this);
        mTranslator = new Helper_Translation(context);
    }


    //////////////////////////////////////////////////////////////////
    // Private methods:
    //////////////////////////////////////////////////////////////////

    private void cancelPrinter(DialogInterface dialog, int which) {
        // Runs from the neutral button. It stops the current print job when a printer was set.
        if (mPrinter != null) {
            BasePrint.cancelPrinter(mPrinter);
        }
        // The cancel goes through the handler, which switches the text to the cancel message,
        // disables Cancel and sets the flag that hides a later paper-empty event.
        if (mMessageHandler != null) {
            Message msg = mMessageHandler.obtainMessage(MSG_PRINT_CANCEL);
            mMessageHandler.sendMessage(msg);
        }
    }

    private void showDialogIfNeeded() {
        // A cancel() that came before the delay ran leaves the stop time in the past, so nothing
        // is added.
        if (mStopMillisecond > System.currentTimeMillis()) {
            showDialogAfterDelay();
        }
    }

    private void cancelWhenNotShowing() {
        // The show transaction was committed but onStart() has not found the spinner yet, so
        // removal waits one more delay to let that transaction settle first.
        final Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(this::dismiss, DELAY_MILLISECOND);
    }

    private void cancelWhenShowing() {
        // Keep the dialog visible for at least the delay plus a minimum duration
        boolean isBeyondMinimum = mStopMillisecond >= mStartMillisecond + DELAY_MILLISECOND + MINIMUM_SHOW_DURATION_MILLISECOND;
        // The start time is taken in show(), so the threshold includes the 450 ms delay before
        // anything appeared.
        if (isBeyondMinimum) {
            dismiss();
        } else {
            final Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(this::dismiss, MINIMUM_SHOW_DURATION_MILLISECOND);
        }
    }

    private void showDialogAfterDelay() {
        mStartedShowing = true;

        // The branches cover three cases: a fragment already registered under this id is
        // re-attached, a fresh instance is added with the tag from show(), and an added but
        // detached instance is re-attached. Every container-less fragment has id 0, so only this
        // instance counts as registered.
        DialogFragment progressDialog = mFragmentManager.findFragmentById(getId()) == this ? this : null;
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        if (progressDialog != null) {
            fragmentTransaction.attach(progressDialog);
        } else if (!this.isAdded()) {
            fragmentTransaction.add(this, mTag);
        } else {
            fragmentTransaction.attach(this);
        }

        // The delayed show may come after the activity has saved its state
        fragmentTransaction.commitAllowingStateLoss();
    }


    //////////////////////////////////////////////////////////////////
    // Public methods:
    //////////////////////////////////////////////////////////////////

    public void cancel() {
        // A cancel() before any show() has nothing to undo.
        if (mDelayHandler == null) {
            return;
        }

        mStopMillisecond = System.currentTimeMillis();
        // Drops a delayed show that has not run yet, so a dialog cancelled early is never added.
        mDelayHandler.removeCallbacksAndMessages(null);

        // There are three cases: the dialog is on screen (spinner found), it was committed but not
        // yet started, or it was never shown and can be removed at once.
        if (mStartedShowing) {
            if (mSpinner != null) {
                cancelWhenShowing();
            } else {
                cancelWhenNotShowing();
            }
        } else {
            dismiss();
        }
    }


    @Override
    public void dismiss() {
        // The removal is committed with state loss allowed because it can run from delayed
        // callbacks after the activity saved its state. Once removed, the instance is no longer
        // added, so a later show() adds it again.
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void display(String dialogTag) {
        // Goes through show(), so the delay and the guard against re-showing apply to every
        // display.
        this.show(mFragmentManager, dialogTag);
    }

    public DialogHandler getMessageHandler() {
        // Builds a handler lazily when none exists; this needs a non-null activity, which is set
        // only while attached.
        if (mMessageHandler == null) {
            mMessageHandler = new DialogHandler(mActivity, this);
        }
        return mMessageHandler;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Fields that the two-argument constructor already set are kept; only missing ones are
        // built from the attach context.
        mActivity = getActivity();
        mContext = context;
        if (mFragmentManager == null) {
            mFragmentManager = getParentFragmentManager();
        }
        if (mMessageHandler == null) {
            mMessageHandler = new DialogHandler(context, this);
        }
        if (mTranslator == null) {
            mTranslator = new Helper_Translation(context);
        }
    }

    /** @noinspection deprecation*/
    @Override @SuppressLint("InflateParams")
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        // The layout is inflated without a parent because the AlertDialog supplies the container.
        // onStart() looks up its message and spinner views by id.
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.progress_dialog, null);

        // Setup cancel button
        if (this.isCancelable()) {
            // The neutral button is only added when the fragment is cancelable at the moment the
            // dialog is created, so setCancelEnabled(false) before display hides it.
            String cancelBtnString = mTranslator.getTranslation(mContext.getString(R.string.button_cancel));
            // After cancelPrinter returns, AlertDialog closes itself as it does for any builder
            // button.
            builder.setNeutralButton(cancelBtnString, this::cancelPrinter);
        }

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Context references are dropped so the detached fragment does not hold the activity.
        mActivity = null;
        mContext = null;
        // The message handler is kept: the printer still sends to it, and getMessageHandler()
        // could not build a new one without a context.
        mTranslator = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Check if the dialog handle is null
        Dialog dialog = this.getDialog();
        // getDialog() is null when the fragment does not show a dialog, and then no views are
        // looked up.
        if (dialog == null) {
            return;
        }

        mMessageTxtView = dialog.findViewById(R.id.progress_dialog_message);
        // An empty string leaves the text from the layout in place.
        if (!mMessageString.isEmpty()) {
            mMessageTxtView.setText(mMessageString);
        }

        // Get spinner and if a spinner was set while waiting, make sure to update
        mSpinner = dialog.findViewById(R.id.progress_dialog_spinner);
        // Applies the colour and visibility stored while the views did not exist.
        mSpinner.setColor(mSpinnerColor);
        mSpinner.setVisibility(mSpinnerVisibility);

        // Apply the window's current layout size
        @SuppressWarnings("ConstantConditions")
        Window window = dialog.getWindow();
        if (window != null) {
            // Re-applies the window's current width and height as its layout size.
            ViewGroup.LayoutParams params = window.getAttributes();
            int width = params.width;
            int height = params.height;
            window.setLayout(width, height);
        }
    }

    public void setCancelButton(int translateStringResId, final View.OnClickListener listener) {
        // Does nothing until the dialog exists. The button text is translated from a resource id.
        AlertDialog alertDialog = (AlertDialog) this.getDialog();
        if (alertDialog == null) {
            return;
        }

        Button button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        String translatedString = mTranslator.getTranslation(translateStringResId);
        button.setText(translatedString);
        if (listener != null) {
            // A listener set here replaces the AlertDialog's own click handling, so cancelPrinter
            // no longer runs and the dialog does not close by itself.
            button.setOnClickListener(listener);
        }
    }

    public PrinterProgressDialog setCancelEnabled(boolean enabled) {
        // Controls back-key and outside-touch dismissal, and whether onCreateDialog adds the
        // Cancel button.
        setCancelable(enabled);
        return this;
    }

    public PrinterProgressDialog setMessage(String text) {
        // The text is stored for onStart(), so a dialog shown again after Cancel shows the latest
        // text.
        mMessageString = text;
        if (this.getDialog() == null) {
            return this;
        }

        // The text view is looked up in onStart().
        mMessageTxtView.setText(text);

        return this;
    }

    public PrinterProgressDialog setMessageHandler(DialogHandler handler) {
        // Replaces the handler that cancelPrinter posts to and that getMessageHandler() returns.
        mMessageHandler = handler;
        return this;
    }

    public PrinterProgressDialog setPrinter(Printer printer) {
        // With no printer set, Cancel only posts the cancel message.
        mPrinter = printer;
        return this;
    }

    public void setSpinnerColor(int color) {
        mSpinnerColor = color;
        // The colour is stored so onStart() can apply it when the spinner does not exist yet.
        if (mSpinner == null) {
            return;
        }

        mSpinner.setColor(color);
    }

    /**
     * Shows a new progress dialog by appending it to the given FragmentManager with an optional tag. Once this dialog
     * is dismissed, it will be removed from the fragment manager so the dialog can be re-used again to show a new
     * dialog.
     *
     * @param fragmentManager    The manager that appends this dialog as a DialogFragment and will manage the internal
     *                           state of the dialog on configuration changes, unless {@link #show(FragmentManager, String)}
     *                           is called again.
     * @param tag                The optional tag to distinguish this dialog from other dialogs.
     */
    @Override
    public void show(final FragmentManager fragmentManager, final String tag) {
        // display() is called on every start message from DialogHandler. This early return makes
        // repeated calls only update the text instead of adding a second instance. A dialog closed
        // by its Cancel button is shown again once its removal is done.
        if (this.isAdded() && getDialog() != null && getDialog().isShowing()) {
            // Do not re-show the same dialog
            return;
        }

        // Each show resets the timing. mStopMillisecond at Long.MAX_VALUE means no cancel has
        // happened yet.
        mFragmentManager = fragmentManager;
        mTag = tag;
        mStartMillisecond = System.currentTimeMillis();
        mStartedShowing = false;
        mStopMillisecond = Long.MAX_VALUE;
        // A show still waiting for its delay is replaced, so a second display() before the first
        // shows cannot add this fragment twice.
        if (mDelayHandler != null) {
            mDelayHandler.removeCallbacksAndMessages(null);
        }
        // The delayed show, and the dismiss delays that cancel() posts, run on the looper of the
        // thread that called show().
        mDelayHandler = new Handler(Looper.myLooper());

        // Show the dialog after the minimum delay so there is no flicker.
        mDelayHandler.postDelayed(this::showDialogIfNeeded, DELAY_MILLISECOND);
    }

    public PrinterProgressDialog toggleSpinner(boolean visible) {
        // INVISIBLE hides the spinner but keeps its space, so the dialog does not change size.
        mSpinnerVisibility = visible ? View.VISIBLE : View.INVISIBLE;
        if (mSpinner == null) {
            return this;
        }

        mSpinner.setVisibility(mSpinnerVisibility);

        return this;
    }



    //////////////////////////////////////////////////////////////////
    // DialogHandler Class
    //////////////////////////////////////////////////////////////////

    public static class DialogHandler extends Handler {

        /**
         * Values accepted by setFunction. They pick the wording of the send-data events: any value
         * other than FUNC_OTHER shows the plain "sending data" text. FUNC_SETTING shows nothing at
         * the end of sending.
         */
        private static final int FUNC_OTHER     = 1;
        private static final int FUNC_SETTING   = 2;
        private static final int FUNC_TRANSFER  = 3;

        /**
         * mResult is shown at the end of a job and for firmware messages. mIsCancelled is set by a
         * cancel and cleared by the end of a job.
         */
        private String mResult;
        private boolean mIsCancelled = false;
        private final Context mContext;
        private int mFuncID;
        private final PrinterProgressDialog mDialog;
        private final Helper_Translation mTranslator;


        DialogHandler(@NonNull Context context, @NonNull PrinterProgressDialog dialog) {
            // Bound to the main looper, so handleMessage always runs on the UI thread, whichever
            // thread sends.
            super(context.getMainLooper());

            mContext = context;
            mDialog = dialog;
            mFuncID = FUNC_OTHER;

            // The translator uses the application context, so it does not depend on the dialog's
            // attachment.
            mTranslator = new Helper_Translation(context.getApplicationContext());
        }

        /*** @noinspection SpellCheckingInspection*/
        private int handleMessageSDK(@NonNull Message msg) {
            // Returns 0 when no text applies; handleMessage then leaves the dialog as it is.
            if (msg.what != MSG_SDK_EVENT) {
                return 0;
            }

            int resourceId = 0;
            // msg.obj is compared by its string form with the SDK's message constants, so it must
            // be non-null.
            final String messages = msg.obj.toString();
            if (messages.equals(PrinterInfo.Msg.MESSAGE_START_COMMUNICATION.toString())) {
                resourceId = R.string.progress_dialog_message_preparing_connection;
            } else if (messages.equals(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA.toString())) {
                resourceId = R.string.progress_dialog_message_createData;
            } else if (messages.equals(PrinterInfo.Msg.MESSAGE_START_SEND_DATA.toString())) {
                // For example, with mFuncID == FUNC_TRANSFER, MESSAGE_START_SEND_DATA gives
                // sendingData, while FUNC_OTHER gives sendingPrintingData.
                resourceId = mFuncID != FUNC_OTHER ? R.string.progress_dialog_message_sendingData
                                                   : R.string.progress_dialog_message_sendingPrintingData;
            } else if (messages.equals(PrinterInfo.Msg.MESSAGE_END_SEND_DATA.toString())) {
                // With FUNC_SETTING neither branch matches, resourceId stays 0, and the event is
                // ignored.
                if (mFuncID == FUNC_OTHER) {
                    resourceId = R.string.progress_dialog_message_startPrint;
                } else if (mFuncID == FUNC_TRANSFER) {
                    resourceId = R.string.progress_dialog_message_dataSent;
                }
            } else if (messages.equals(PrinterInfo.Msg.MESSAGE_END_SEND_TEMPLATE.toString())) {
                resourceId = R.string.progress_dialog_message_dataSent;
            } else if (messages.equals(PrinterInfo.Msg.MESSAGE_PRINT_COMPLETE.toString())) {
                resourceId = R.string.progress_dialog_message_printed;
            } else if (messages.equals(PrinterInfo.Msg.MESSAGE_PRINT_ERROR.toString())) {
                resourceId = R.string.error_message_runtime;
            } else if (messages.equals(PrinterInfo.Msg.MESSAGE_END_COMMUNICATION.toString())) {
                resourceId = R.string.progress_dialog_message_close_connection;
            } else if (messages.equals(PrinterInfo.Msg.MESSAGE_PAPER_EMPTY.toString())) {
                // A paper-empty event after the user cancelled is dropped, so the cancel message
                // stays.
                if (mIsCancelled) {
                    return 0;
                }
                resourceId = R.string.progress_dialog_message_set_paper;
            } else if (messages.equals(PrinterInfo.Msg.MESSAGE_START_COOLING.toString())) {
                resourceId = R.string.progress_dialog_message_cooling_start;
            } else if (messages.equals(PrinterInfo.Msg.MESSAGE_END_COOLING.toString())) {
                resourceId = R.string.progress_dialog_message_cooling_end;
            } else if (messages.equals(PrinterInfo.Msg.MESSAGE_WAIT_PEEL.toString())) {
                resourceId = R.string.progress_dialog_message_waiting_peel;
            } else if (messages.equals(PrinterInfo.Msg.MESSAGE_START_SEND_TEMPLATE.toString())) {
                resourceId = R.string.progress_dialog_message_sending_template;
            } else if (messages.equals(PrinterInfo.Msg.MESSAGE_START_UPDATE_BLUETOOTH_SETTING.toString())) {
                resourceId = R.string.progress_dialog_message_setting_bluetooth_setting;
            } else if (messages.equals(PrinterInfo.Msg.MESSAGE_START_GET_BLUETOOTH_SETTING.toString())) {
                resourceId = R.string.progress_dialog_message_getting_bluetooth_setting;
            } else if (messages.equals(PrinterInfo.Msg.MESSAGE_START_GET_TEMPLATE_LIST.toString())) {
                resourceId = R.string.progress_dialog_message_getting_template;
            } else if (messages.equals(PrinterInfo.Msg.MESSAGE_START_REMOVE_TEMPLATE_LIST.toString())) {
                resourceId = R.string.progress_dialog_message_removing_template;
            }

            return resourceId;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            StringBuilder dialogTag = new StringBuilder();

            int resourceId = 0;
            String message = "";

            // By default a message shows the dialog with Cancel enabled. Each case below overrides
            // only what differs.
            boolean showDialog = true;
            boolean showCancelButton = true;

            switch (msg.what) {
                case MSG_SDK_EVENT:
                    resourceId = handleMessageSDK(msg);
                    // An event without text leaves the current message as it is.
                    if (resourceId == 0) {
                        return;
                    }

                    // SDK events only change the text of a dialog that is already up. They never
                    // start a show.
                    showDialog = false;
                    showCancelButton = true;
                    break;

                case MSG_PRINT_START:
                case MSG_DATA_SEND_START:
                    resourceId = R.string.progress_dialog_message_communication_start;
                    dialogTag.append("MSG_")
                            .append(msg.what == MSG_PRINT_START ? "PRINT" : "DATA_SEND")
                            .append("_START");
                    break;

                case MSG_PRINT_END:
                case MSG_DATA_SEND_END:
                    // End messages show the raw result text set through setResult instead of a
                    // resource.
                    message = mResult;
                    dialogTag.append("MSG_")
                            .append(msg.what == MSG_PRINT_END ? "PRINT" : "DATA_SEND")
                            .append("_END");
                    // Clearing the flag lets the next job report an empty paper tray again.
                    mIsCancelled = false;
                    break;

                case MSG_TRANSFER_START:
                    resourceId = R.string.progress_dialog_message_transfer_start;
                    dialogTag.append("MSG_TRANSFER_START");
                    break;

                case MSG_WRONG_OS:
                    resourceId = R.string.error_message_wrong_os;
                    dialogTag.append("MSG_WRONG_OS");
                    break;

                case MSG_NO_USB:
                    resourceId = R.string.error_message_no_usb;
                    dialogTag.append("MSG_NO_USB");
                    break;

                case MSG_GET_FIRM:
                    // The firmware result is shown with a fixed prefix, and that text then goes
                    // through the translator too.
                    message = "Result = " + mResult;
                    dialogTag.append("MSG_GET_FIRM");
                    break;

                case MSG_PRINT_CANCEL:
                    resourceId = R.string.cancel_printer_msg;
                    dialogTag.append("MSG_PRINT_CANCEL");
                    mIsCancelled = true;
                    // Cancel is disabled so the cancel message cannot trigger a second cancel.
                    showCancelButton = false;
                    break;

                default:
                    return;
            }

            if (resourceId != 0) {
                // Codes that set a resource replace the message here; others keep the raw text
                // from above.
                message = mContext.getString(resourceId);
            }
            String translatedMessage = mTranslator.getTranslation(message);

            // The cancelable flag is set before display, so onCreateDialog sees it when it builds
            // the buttons.
            mDialog.setCancelEnabled(showCancelButton)
                    .setMessage(translatedMessage)
                    .toggleSpinner(true);

            if (showDialog) {
                // show() returns early for a dialog already on screen, so repeated start messages
                // only update its text.
                mDialog.display(dialogTag.toString());
            }
        }

        public void setFunction(int function) {
            // Must be set before the job starts so the send-data events pick the right text.
            mFuncID = function;
        }

        public void setResult(String result) {
            // Read when the end or firmware message arrives, so it must be set before that message
            // is sent.
            mResult = result;
        }
    }
}
