package com.cydatix.brother;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.cydatix.ApiTestBase;
import com.cydatix.brother.fragments.PrinterSettingsFragment;
import com.cydatix.connect.MainActivity;
import com.cydatix.connect.R;
import com.cydatix.db.entity.Account;
import com.cydatix.objects.IJavascriptHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

public class PrintingTest extends ApiTestBase {

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private PrinterSettingsActivity openSettings() {
        PrinterSettingsActivity activity = Robolectric.buildActivity(PrinterSettingsActivity.class).setup().get();
        await(() -> settings(activity) != null);
        return activity;
    }

    private static PreferenceFragmentCompat settings(PrinterSettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag(PrinterSettingsFragment.TAG);
    }

    private static void choose(ListPreference preference, String value) {
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    private PrinterListActivity openPrinterList(String port) {
        Intent intent = new Intent(app, PrinterListActivity.class).putExtra("port", port);
        PrinterListActivity activity = Robolectric.buildActivity(PrinterListActivity.class, intent).setup().get();
        await(() -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return activity;
    }

    @Test
    public void settingsStoreWhatThePrintJobReads() {
        PrinterSettingsActivity activity = openSettings();
        PreferenceFragmentCompat fragment = settings(activity);
        ListPreference port = fragment.findPreference("port");
        assertFalse(fragment.findPreference("printer").isEnabled());

        ((CheckBoxPreference) fragment.findPreference("printerEnabled")).performClick();
        assertTrue(prefs().getBoolean("printerEnabled", false));
        assertTrue(fragment.findPreference("printer").isEnabled());

        choose(port, PrintConstants.Port.BLUETOOTH);
        assertEquals(PrintConstants.Port.BLUETOOTH, prefs().getString("port", ""));
        assertEquals("Bluetooth", port.getSummary().toString());

        choose(fragment.findPreference("customPaperSize"), "22205_W62H100");
        assertEquals("W62", prefs().getString("paperSize", ""));
        assertEquals("100", prefs().getString("customPaperLength", ""));
        assertEquals(PrintConstants.Orientation.LANDSCAPE, prefs().getString("orientation", ""));
    }

    @Test
    public void wifiSearchListsPrintersAndATapRegistersAndReturnsIt() {
        PrinterListActivity list = openPrinterList(PrintConstants.Port.NET);
        RecyclerView printers = list.findViewById(R.id.rvPrinters);
        assertEquals(2, printers.getAdapter().getItemCount());

        await(() -> printers.getChildCount() == 2);
        printers.getChildAt(0).performClick();
        await(list::isFinishing);
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("Brother QL-720NW", result.getStringExtra("printer"));
        await(() -> server.registeredPrinters().size() == 1);
        assertEquals("K3Z123456", server.registeredPrinters().get(0).optString("serial"));

        PrinterSettingsActivity settings = openSettings();
        ((CheckBoxPreference) settings(settings).findPreference("printerEnabled")).performClick();
        settings(settings).findPreference("printer").performClick();
        Intent search = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(PrinterListActivity.class.getName(), search.getComponent().getClassName());
        shadowOf(settings).receiveResult(search, Activity.RESULT_OK, result);
        assertEquals("127.0.0.1", prefs().getString("address", ""));
        assertEquals("QL_720NW", prefs().getString("printerModel", ""));

        Intent otherMaker = new Intent(result).putExtra("printer", "Canon SELPHY CP1300");
        settings(settings).findPreference("printer").performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, otherMaker);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, confirm.getListView().getCount());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> prefs().getString("printerModel", "x").isEmpty());
        assertEquals("", prefs().getString("address", "x"));
    }

    @Test
    public void bluetoothSearchListsPairedImagingDevicesOrSaysThereAreNone() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        PrinterListActivity none = openPrinterList(PrintConstants.Port.BLUETOOTH);
        assertEquals(View.VISIBLE, none.findViewById(R.id.fragmentMessageView).getVisibility());
        assertTrue(showsText(none.findViewById(R.id.fragmentMessageView), none.getString(R.string.noNetDevice)));

        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:80:77:31:01:09");
        ShadowBluetoothDevice shadow = Shadow.extract(printer);
        shadow.setName("QL-820NWB5109");
        shadow.setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING | 0x80));
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        PrinterListActivity found = openPrinterList(PrintConstants.Port.BLUETOOTH);
        assertEquals(1, ((RecyclerView) found.findViewById(R.id.rvPrinters)).getAdapter().getItemCount());
        assertEquals(View.GONE, found.findViewById(R.id.fragmentMessageView).getVisibility());
    }

    private MainActivity mainWithPrinter(String address, String uids) throws Exception {
        storeSignedInPerson(storeAccount("grace", "Grace Church", "https://grace.cydatix.example"));
        prefs().edit().putBoolean("printerEnabled", true).putString("port", PrintConstants.Port.NET)
                .putString("printerModel", "QL_720NW").putString("orientation", PrintConstants.Orientation.PORTRAIT)
                .putString("paperSize", "W62").putString("customPaperLength", "29").putString("address", address).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IJavascriptHandler bridge = (IJavascriptHandler) shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("android");
        bridge.setData("{\"type\": \"checkin-print\", \"session_id\": \"s7\", \"uids\": \"" + uids + "\"}");
        return activity;
    }

    private String dialogMessage(MainActivity activity) {
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                TextView message = ((DialogFragment) fragment).getDialog().findViewById(R.id.progress_dialog_message);
                return message.getText().toString();
            }
        }
        return "";
    }

    @Test
    public void checkinPrintPrintsEveryPageOfTheFetchedLabels() throws Exception {
        MainActivity activity = mainWithPrinter("127.0.0.1", "11,12");
        File printed = new File(app.getFilesDir(), "printed-pages.txt");

        await(() -> activity.getString(R.string.error_message_none).equals(dialogMessage(activity)));
        List<String> pages = Files.readAllLines(printed.toPath());
        assertEquals(2, pages.size());
        assertTrue(pages.get(1), pages.get(1).endsWith("labels/tmp.pdf page 2"));
    }

    @Test
    public void cancelInTheProgressDialogStopsThePrintBeforeTheLastPage() throws Exception {
        StringBuilder uids = new StringBuilder("1");
        for (int id = 2; id <= 5000; id++) {
            uids.append(',').append(id);
        }
        MainActivity activity = mainWithPrinter("127.0.0.1", uids.toString());
        File printed = new File(app.getFilesDir(), "printed-pages.txt");
        await(() -> printed.exists() && ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);

        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        String cancelled = activity.getString(R.string.cancel_printer_msg);
        String cancelResult = PrinterHelper.getErrorDescription(com.brother.ptouch.sdk.PrinterInfo.ErrorCode.ERROR_CANCEL);
        await(() -> cancelled.equals(dialogMessage(activity)) || cancelResult.equals(dialogMessage(activity)));
        int pages = Files.readAllLines(printed.toPath()).size();
        assertTrue(pages + " pages", pages < 5000);
    }

    @Test
    public void printerWithoutAddressReportsTheSdkError() throws Exception {
        MainActivity activity = mainWithPrinter("", "11,12");

        await(() -> "Brother printer not found".equals(dialogMessage(activity)));
        assertFalse(new File(app.getFilesDir(), "printed-pages.txt").exists());
    }
}
