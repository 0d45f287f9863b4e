/*
 * Drives label printing end to end under Robolectric: the printer settings screen and the
 * preferences it writes, the printer search list for network and Bluetooth, and check-in printing
 * started through the main screen's JavaScript bridge. Settings tests pick values through the same
 * change-listener path a user pick takes, then read the default shared preferences. Search tests
 * open the list activity for one port and wait for its progress bar to leave. Print tests seed the
 * preferences, open MainActivity and post a checkin-print message, then follow the progress
 * dialog's message and the printed-pages.txt file in the app's files directory, which the
 * assertions read as one line per printed page.
 */
package com.cydatix.brother;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brother.ptouch.sdk.LabelInfo;
import com.cydatix.ApiTestBase;
import com.cydatix.brother.adapters.PrinterListAdapter;
import com.cydatix.brother.fragments.PrinterListFragment;
import com.cydatix.brother.fragments.PrinterSettingsFragment;
import com.cydatix.brother.widgets.PrinterProgressDialog;
import com.cydatix.connect.MainActivity;
import com.cydatix.connect.R;
import com.cydatix.db.entity.Account;
import com.cydatix.objects.IJavascriptHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

public class PrintingTest extends ApiTestBase {

    /**
     * Controller of the MainActivity opened by mainWithPrinter, kept so a test can pause, stop and
     * resume the screen while a print is running.
     */
    private ActivityController<MainActivity> main;

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private PrinterSettingsActivity openSettings() {
        PrinterSettingsActivity activity = Robolectric.buildActivity(PrinterSettingsActivity.class).setup().get();
        // Tests look the settings fragment up by its tag straight after opening, so this returns
        // only once it is attached.
        await(() -> settings(activity) != null);
        return activity;
    }

    private static PreferenceFragmentCompat settings(PrinterSettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag(PrinterSettingsFragment.TAG);
    }

    /**
     * Mimics a user pick: the change listener runs first and the value is stored only if it
     * returns true, so any keys the listener derives from the value get written just as they would
     * from the real dialog.
     */
    private static void choose(ListPreference preference, String value) {
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    private PrinterListActivity openPrinterList(String port) {
        // The port extra selects which search the list runs, network or Bluetooth.
        Intent intent = new Intent(app, PrinterListActivity.class).putExtra("port", port);
        PrinterListActivity activity = Robolectric.buildActivity(PrinterListActivity.class, intent).setup().get();
        // The progress bar leaving is taken as the search having finished, so callers can count
        // rows at once.
        await(() -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return activity;
    }

    @Test
    public void settingsStoreWhatThePrintJobReads() {
        PrinterSettingsActivity activity = openSettings();
        PreferenceFragmentCompat fragment = settings(activity);
        ListPreference port = fragment.findPreference("port");
        // The printer chooser starts disabled until printerEnabled is ticked.
        assertFalse(fragment.findPreference("printer").isEnabled());

        ((CheckBoxPreference) fragment.findPreference("printerEnabled")).performClick();
        assertTrue(prefs().getBoolean("printerEnabled", false));
        assertTrue(fragment.findPreference("printer").isEnabled());

        choose(port, PrintConstants.Port.BLUETOOTH);
        assertEquals(PrintConstants.Port.BLUETOOTH, prefs().getString("port", ""));
        // The port summary shows a readable name rather than the stored constant.
        assertEquals("Bluetooth", port.getSummary().toString());

        // The custom paper entry is not stored as is: the assertions show it split into paperSize
        // W62, customPaperLength 100 and a landscape orientation.
        choose(fragment.findPreference("customPaperSize"), "22205_W62H100");
        assertEquals("W62", prefs().getString("paperSize", ""));
        assertEquals("100", prefs().getString("customPaperLength", ""));
        assertEquals(PrintConstants.Orientation.LANDSCAPE, prefs().getString("orientation", ""));
    }

    @Test
    public void wifiSearchListsPrintersAndATapRegistersAndReturnsIt() {
        PrinterListActivity list = openPrinterList(PrintConstants.Port.NET);
        RecyclerView printers = list.findViewById(R.id.rvPrinters);
        // The network search yields two printers here.
        assertEquals(2, printers.getAdapter().getItemCount());

        // An adapter count of 2 does not mean the rows are laid out yet, so both child views are
        // awaited before the first one is clicked.
        await(() -> printers.getChildCount() == 2);
        printers.getChildAt(0).performClick();
        // A tap finishes the list with RESULT_OK and the printer's name in the "printer" extra.
        await(list::isFinishing);
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("Brother QL-720NW", result.getStringExtra("printer"));
        // Choosing a printer also registers it with the server, which records its serial.
        await(() -> server.registeredPrinters().size() == 1);
        assertEquals("K3Z123456", server.registeredPrinters().get(0).optString("serial"));

        // The second half feeds that result intent into the settings screen the way the search
        // activity would return it.
        PrinterSettingsActivity settings = openSettings();
        ((CheckBoxPreference) settings(settings).findPreference("printerEnabled")).performClick();
        settings(settings).findPreference("printer").performClick();
        Intent search = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(PrinterListActivity.class.getName(), search.getComponent().getClassName());
        shadowOf(settings).receiveResult(search, Activity.RESULT_OK, result);
        assertEquals("127.0.0.1", prefs().getString("address", ""));
        assertEquals("QL_720NW", prefs().getString("printerModel", ""));

        // Same result but with another maker's printer name, which the settings answer with a
        // confirm dialog whose list is empty.
        Intent otherMaker = new Intent(result).putExtra("printer", "Canon SELPHY CP1300");
        settings(settings).findPreference("printer").performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, otherMaker);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, confirm.getListView().getCount());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A default of "x" means only a stored empty string ends the wait; an absent key would
        // return "x" and not count as cleared.
        await(() -> prefs().getString("printerModel", "x").isEmpty());
        assertEquals("", prefs().getString("address", "x"));

        // Confirming instead of cancelling also ends with the address cleared, and the
        // not-same-model error is shown on screen.
        settings(settings).findPreference("printer").performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, otherMaker);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> prefs().getString("address", "x").isEmpty());
        assertTrue(showsText(settings.getWindow().getDecorView(), settings.getString(R.string.error_not_same_model)));
    }

    @Test
    public void bluetoothSearchListsPairedImagingDevicesOrSaysThereAreNone() {
        // Granted first so the Bluetooth search may read bonded devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // With Bluetooth on and no bonded devices, the list is replaced by the no-device message.
        PrinterListActivity none = openPrinterList(PrintConstants.Port.BLUETOOTH);
        assertEquals(View.VISIBLE, none.findViewById(R.id.fragmentMessageView).getVisibility());
        assertTrue(showsText(none.findViewById(R.id.fragmentMessageView), none.getString(R.string.noNetDevice)));

        // One bonded device with a printer-like name and an imaging major class is enough to be
        // listed.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:80:77:31:01:09");
        ShadowBluetoothDevice shadow = Shadow.extract(printer);
        shadow.setName("QL-820NWB5109");
        shadow.setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING | 0x80));
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        PrinterListActivity found = openPrinterList(PrintConstants.Port.BLUETOOTH);
        RecyclerView list = found.findViewById(R.id.rvPrinters);
        assertEquals(1, list.getAdapter().getItemCount());
        // Once a printer is listed, the message view is gone rather than just hidden.
        assertEquals(View.GONE, found.findViewById(R.id.fragmentMessageView).getVisibility());

        // Binds a row by hand to check the view switch: the same holder first shows the Bluetooth
        // device, then a network item with an IP, after which tvIp is visible.
        PrinterListAdapter rows = (PrinterListAdapter) list.getAdapter();
        RecyclerView.ViewHolder row = rows.onCreateViewHolder(list, 0);
        rows.onBindViewHolder(row, 0);
        rows.replaceAll(Collections.singletonList(new PrinterListAdapter.PrinterListItem("Brother QL-720NW", "127.0.0.1", "00:80:77:31:01:07", "BRN008077310107", "K3Z123456")));
        rows.onBindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.tvIp).getVisibility());

        // With Bluetooth off, opening the list asks to enable it and starts nothing else; the
        // bonded set is emptied meanwhile.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        PrinterListActivity off = openPrinterList(PrintConstants.Port.BLUETOOTH);
        Intent enable = shadowOf(off).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertEquals(null, shadowOf(off).getNextStartedActivityForResult());
        // The device is restored before the result arrives, so the search run after RESULT_OK
        // finds exactly one printer.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        shadowOf(off).receiveResult(enable, Activity.RESULT_OK, null);
        await(() -> ((RecyclerView) off.findViewById(R.id.rvPrinters)).getAdapter().getItemCount() == 1);
    }

    @Test
    public void aRefreshStopsTheSearchStillRunning() throws Exception {
        File pipe = new File(app.getCacheDir(), "printers.fifo");
        // Creates a named pipe with the host's mkfifo; an exit code of 0 means it exists.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        File noPrinters = new File(app.getCacheDir(), "no-printers.txt");
        File onePrinter = new File(app.getCacheDir(), "one-printer.txt");
        String line = "Brother QL-720NW|127.0.0.1|00:80:77:31:01:07|BRN008077310107|K3Z123456\n";
        Files.write(noPrinters.toPath(), new byte[0]);
        Files.write(onePrinter.toPath(), line.getBytes());
        // ptouch.printers is pointed at the pipe, so the first search blocks reading it until a
        // writer shows up.
        System.setProperty("ptouch.printers", pipe.getPath());
        try {
            Intent intent = new Intent(app, PrinterListActivity.class).putExtra("port", PrintConstants.Port.NET);
            PrinterListActivity list = Robolectric.buildActivity(PrinterListActivity.class, intent).setup().get();
            // One search thread alive means the first search is running and blocked.
            await(() -> running("PrinterSearchThread") == 1);
            // The refresh search reads an empty file and so has nothing to add.
            System.setProperty("ptouch.printers", noPrinters.getPath());
            ((PrinterListFragment) list.getSupportFragmentManager().findFragmentByTag(PrinterListFragment.TAG)).findPrinters();
            // After the refresh, exactly one search thread is alive again.
            await(() -> running("PrinterSearchThread") == 1);

            // Before the pipe is released the property is switched to the one-printer file, so a
            // stopped search that read on would still have a printer to add.
            System.setProperty("ptouch.printers", onePrinter.getPath());
            try (OutputStream release = new FileOutputStream(pipe)) {
                release.write(line.getBytes());
            } catch (IOException closedByTheInterruptedSearch) {
                // the first search may have closed the pipe already
            }
            // Zero search threads means the released first search has ended as well.
            await(() -> running("PrinterSearchThread") == 0);
            // A condition that is already true sends the test through await once more before the
            // adapter is read.
            await(() -> true);
            // Zero rows shows that nothing from the stopped search reached the list.
            assertEquals(0, ((RecyclerView) list.findViewById(R.id.rvPrinters)).getAdapter().getItemCount());
        } finally {
            // Cleared in finally so later tests do not read printer lines from these files.
            System.clearProperty("ptouch.printers");
        }
    }

    /** How many of the app's threads of these classes (a pattern of simple names) are alive. */
    private static long running(String threadClasses) {
        // String.matches needs the whole simple name to match, so "PrintThread|PrinterThread"
        // counts PrintThread and PrinterThread but not PrinterSearchThread; anonymous thread
        // classes have an empty simple name and never match.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getClass().getSimpleName().matches(threadClasses)).count();
    }

    private MainActivity mainWithPrinter(String address, String uids, String model) throws Exception {
        // Seeds a signed-in account plus the print preferences: network port, the given model and
        // address, portrait, W62 paper of length 29.
        storeSignedInPerson(storeAccount("grace", "Grace Church", "https://grace.cydatix.example"));
        prefs().edit().putBoolean("printerEnabled", true).putString("port", PrintConstants.Port.NET)
                .putString("printerModel", model).putString("orientation", PrintConstants.Orientation.PORTRAIT)
                .putString("paperSize", "W62").putString("customPaperLength", "29").putString("address", address).apply();
        // The controller is kept in main so lifecycle tests can stop and resume this screen.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // Starts one check-in print of the given uids as soon as the screen is set up.
        print(activity, uids);
        return activity;
    }

    private static void print(MainActivity activity, String uids) {
        IJavascriptHandler bridge = (IJavascriptHandler) shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("android");
        // The uids are spliced into the JSON unescaped, so callers pass only digits and commas.
        bridge.setData("{\"type\": \"checkin-print\", \"session_id\": \"s7\", \"uids\": \"" + uids + "\"}");
    }

    private static long progressDialogsShown(MainActivity activity) {
        // Counts progress dialog fragments whose dialog exists and is showing; a dismissed or not
        // yet created dialog is not counted.
        return activity.getSupportFragmentManager().getFragments().stream().filter(fragment -> fragment instanceof PrinterProgressDialog
                && ((DialogFragment) fragment).getDialog() != null && ((DialogFragment) fragment).getDialog().isShowing()).count();
    }

    private String dialogMessage(MainActivity activity) {
        // Reads the message view of the first DialogFragment in manager order that has a dialog;
        // with two dialogs open, the first one's text is returned.
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                TextView message = ((DialogFragment) fragment).getDialog().findViewById(R.id.progress_dialog_message);
                return message.getText().toString();
            }
        }
        // An empty string when no dialog fragment has a dialog, which never equals the awaited
        // messages.
        return "";
    }

    @Test
    public void checkinPrintPrintsEveryPageOfTheFetchedLabels() throws Exception {
        // A QL_800 model with uids 11 and 12.
        MainActivity activity = mainWithPrinter("127.0.0.1", "11,12", "QL_800");
        File printed = new File(app.getFilesDir(), "printed-pages.txt");

        // The no-error message in the dialog marks the end of the print.
        await(() -> activity.getString(R.string.error_message_none).equals(dialogMessage(activity)));
        List<String> pages = Files.readAllLines(printed.toPath());
        // Two uids give two printed pages here.
        assertEquals(2, pages.size());
        assertTrue(pages.get(1), pages.get(1).endsWith("labels/tmp.pdf page 2"));
        // For a QL_800 with W62 paper, the label index set on the printer is that of the QL700 W62
        // entry.
        assertEquals(LabelInfo.QL700.W62.ordinal(), activity.mPdfPrint.getPrinter().getPrinterInfo().labelNameIndex);
    }

    @Test
    public void aPrintGoingOnWhileTheScreenIsStoppedShowsItsResultOnReturn() throws Exception {
        MainActivity activity = mainWithPrinter("127.0.0.1", "11,12", "QL_720NW");
        // Stopped right after the print starts, so the job finishes while the screen is in the
        // background.
        main.pause().stop();
        File printed = new File(app.getFilesDir(), "printed-pages.txt");
        // Waits until pages were written and threads of both print thread classes have ended.
        await(() -> printed.exists() && running("PrintThread|PrinterThread") == 0);
        // Advances the main looper by one second so work the finished print posted with a delay
        // runs while the screen is still stopped.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // On resume the kept result must show in the dialog.
        main.start().resume();
        await(() -> activity.getString(R.string.error_message_none).equals(dialogMessage(activity)));
    }

    @Test
    public void aSecondPrintShowsItsOwnDialogWhileTheFirstResultIsOpen() throws Exception {
        MainActivity activity = mainWithPrinter("127.0.0.1", "11,12", "QL_720NW");
        await(() -> activity.getString(R.string.error_message_none).equals(dialogMessage(activity)));

        // A second job of one uid is started while the first result dialog is still open.
        print(activity, "13");
        await(() -> progressDialogsShown(activity) == 2);
        // Two pages from the first job plus one from the second make three lines.
        assertEquals(3, Files.readAllLines(new File(app.getFilesDir(), "printed-pages.txt").toPath()).size());

        PrinterProgressDialog second = activity.mPdfPrint.getDialog();
        second.dismiss();
        // After the second dialog is dismissed and removed, it still holds its message handler.
        await(() -> !second.isAdded());
        assertNotNull(second.getMessageHandler());
    }

    @Test
    public void cancelInTheProgressDialogStopsThePrintBeforeTheLastPage() throws Exception {
        // 5000 uids make a job long enough for cancel to land before the last page.
        StringBuilder uids = new StringBuilder("1");
        for (int id = 2; id <= 5000; id++) {
            uids.append(',').append(id);
        }
        MainActivity activity = mainWithPrinter("127.0.0.1", uids.toString(), "QL_720NW");
        File printed = new File(app.getFilesDir(), "printed-pages.txt");
        // The framework AlertDialog, not the androidx one, is the dialog whose neutral button
        // cancels the print.
        await(() -> printed.exists() && ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);

        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        String cancelled = activity.getString(R.string.cancel_printer_msg);
        String cancelResult = PrinterHelper.getErrorDescription(com.brother.ptouch.sdk.PrinterInfo.ErrorCode.ERROR_CANCEL);
        // Either text counts, since the cancel may be reported with the app's message or with the
        // description of the SDK's ERROR_CANCEL.
        await(() -> cancelled.equals(dialogMessage(activity)) || cancelResult.equals(dialogMessage(activity)));
        int pages = Files.readAllLines(printed.toPath()).size();
        // Fewer than 5000 lines shows that printing stopped early.
        assertTrue(pages + " pages", pages < 5000);
    }

    @Test
    public void printerWithoutAddressReportsTheSdkError() throws Exception {
        // An empty address with otherwise valid settings.
        MainActivity activity = mainWithPrinter("", "11,12", "QL_720NW");

        // The SDK's not-found text is shown, and no page file is ever created.
        await(() -> "Brother printer not found".equals(dialogMessage(activity)));
        assertFalse(new File(app.getFilesDir(), "printed-pages.txt").exists());
    }
}
