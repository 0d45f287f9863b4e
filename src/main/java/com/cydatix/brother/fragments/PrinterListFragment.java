/*
 * Lists printers reachable on the port named in the "port" argument, which defaults to NET, lets
 * the user pick one, reports the pick to a server and returns it to the calling activity.
 * onCreateView builds the list and an empty-state message, then starts a search on a
 * PrinterSearchThread, which calls findNetPrinters up to ten times and posts the outcome to the
 * main thread. Only one search thread is tracked: findPrinters interrupts the previous one first.
 * Pull-to-refresh, the try-again button and results for requests 10001 and 10002 all route through
 * findPrinters. Wi-Fi ports use the SDK network search; other ports list paired Bluetooth imaging
 * devices.
 */
package com.cydatix.brother.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.brother.ptouch.sdk.NetPrinter;
import com.brother.ptouch.sdk.Printer;
import com.cydatix.App;
import com.cydatix.DataRepository;
import com.cydatix.brother.PrintConstants;
import com.cydatix.brother.PrinterListActivity;
import com.cydatix.brother.PrinterSettingsActivity;
import com.cydatix.brother.adapters.PrinterListAdapter;
import com.cydatix.brother.adapters.PrinterListAdapter.PrinterListItem;
import com.cydatix.connect.R;
import com.cydatix.db.entity.Account;
import com.cydatix.db.entity.Person;
import com.cydatix.helpers.Helper_API;
import com.cydatix.helpers.Helper_Firebase;
import com.cydatix.helpers.Helper_Translation;
import com.cydatix.helpers.Helper_Util;
import com.cydatix.ui.widgets.TextViewEnhanced;
import com.cydatix.volley.EnhancedJSONRequest;
import com.cydatix.volley.VolleyRequestQueue;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PrinterListFragment extends Fragment implements PrinterListAdapter.PrinterListListener {
    public static final String TAG = "PrinterListFragment";
    private Context mContext;
    /**
     * Read from the arguments in onCreateView. It selects the model list and the search type, and
     * it is passed on in both the result intent and the registration request.
     */
    private String mPort;
    private PrinterListActivity mActivity;
    private PrinterListAdapter mPrinterAdapter;
    private FrameLayout mMessageView;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private Helper_Translation mTranslator;
    /**
     * Holds only the most recent search; findPrinters replaces it.
     */
    private PrinterSearchThread mPrinterSearchThread;

    /**
     * Hands the chosen printer's details to the calling activity through setResult and then closes
     * the list screen. The serial is not among the extras; it only goes in the registration
     * request.
     */
    private void finishWithPrinter(PrinterListItem printer) {
        Intent result = new Intent(mActivity, PrinterSettingsActivity.class);
        result.putExtra("ipAddress", printer.getIp());
        result.putExtra("macAddress", printer.getMac());
        result.putExtra("network_name", printer.getNetworkName());
        result.putExtra("port", mPort);
        result.putExtra("printer", printer.getModel());
        mActivity.setResult(Activity.RESULT_OK, result);
        mActivity.finish();
    }

    private void refreshPrinters(SwipeRefreshLayout refreshLayout) {
        findPrinters();
        // The spinner is stopped at once because the search runs on its own thread and shows
        // progress through mProgressBar instead.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Runs on the search thread and blocks while searching. Any exception is logged and the list
     * built so far is returned, which the caller treats as no printers found.
     */
    private List<PrinterListItem> findNetPrinters() {
        List<PrinterListItem> netPrinters = new ArrayList<>();

        try {

            // The model list filters only the Wi-Fi network search; the Bluetooth path ignores it.
            String[] models = PrintConstants.Model.getSupportedModels(mPort);
            NetPrinter[] printers = {};

            if (PrintConstants.Port.isWifi(mPort)) {
                Printer netSearch = new Printer();
                printers = netSearch.getNetPrinters(models);
            } else {
                printers = findPairedPrinters();
            }

            if (printers.length > 0) {
                for (NetPrinter printer : printers) {
                    // Bluetooth entries carry an empty IP, so their rows hide the IP line.
                    netPrinters.add(new PrinterListItem(printer.modelName, printer.ipAddress, printer.macAddress, printer.nodeName, printer.serNo));
                }
            }

        } catch (Exception e) {
            Helper_Util.log_e("Failed to find network printers.", e);
        }

        return netPrinters;
    }

    /**
     * The lint check is suppressed, so the caller must already hold the Bluetooth permissions
     * these calls need.
     */
    @SuppressLint("MissingPermission")
    private NetPrinter[] findPairedPrinters() {
        NetPrinter[] printerList = {};
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return printerList;
        }
        // With the adapter off, the user is asked once to enable it and this search ends; the
        // result (10001) starts a new search.
        if (!(bluetoothAdapter.isEnabled())) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 10001);
            // The current thread is the PrinterSearchThread, so this runs its overridden
            // interrupt: progress is hidden, the trace is stopped, and run's isInterrupted check
            // then returns without retrying.
            Thread.currentThread().interrupt();
            return printerList;
        }
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        // Having no paired devices gives an empty array, the same result as having no adapter.
        if ((bondedDevices == null) || (bondedDevices.size() <= 0)) {
            return printerList;
        }

        List<BluetoothDevice> deviceList = new ArrayList<>();

        for (BluetoothDevice device : bondedDevices) {
            BluetoothClass deviceClass = device.getBluetoothClass();
            // Only devices whose major class is IMAGING are kept; phones, headsets and other
            // paired devices are skipped.
            if (deviceClass.getMajorDeviceClass() != BluetoothClass.Device.Major.IMAGING) {
                continue;
            }
            deviceList.add(device);
        }

        // The array is sized to the filtered list and filled in the same order, using the device
        // address as MAC and the device name as model.
        int index = 0;
        if (deviceList.size() > 0) {
            printerList = new NetPrinter[deviceList.size()];
            for (BluetoothDevice device : deviceList) {
                printerList[index] = new NetPrinter();
                printerList[index].ipAddress = "";
                printerList[index].macAddress = device.getAddress();
                printerList[index].modelName = device.getName();
                index++;
            }
        }

        return printerList;
    }

    private void retryFindPrinters(SwipeRefreshLayout refreshLayout, View view) {
        findPrinters();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Called on the network executor from onPrinterListItemClick, so the DAO reads and the request
     * setup run off the main thread. With no active person, client_id, token and user all stay
     * "unknown". With a person but no account, only client_id stays "unknown".
     */
    private void registerPrinter(App app, PrinterListItem printer) {
        DataRepository repository = app.getRepository();
        Person person = repository.getPersonDao().getActive();
        String client_id = "unknown";
        String auth_token = "unknown";
        String user = "unknown";
        Account account = null;

        if (person != null) {
            auth_token = person.getAuthToken();
            user = person.getUsername();
            account = repository.getAccountDao().get(person.getAccountId());

            if (account != null) {
                client_id = account.getIdentifier(true);
            }
        }

        final Helper_Firebase firebaseUtil = new Helper_Firebase(mActivity);
        firebaseUtil.setAccountPerson(account, person);

        // The response body is ignored; the selection completes whether or not the request
        // succeeds.
        Response.Listener<JSONObject> responseListener = response -> {
            // Nothing to do
        };
        Response.ErrorListener errorListener = error -> {
            Helper_Firebase.log_e(error);
            Helper_Util.log_e("Unable to send Brother Printer information to ExampleCo: " + error.getMessage(), error);
        };

        String url = "https://api.vendor.example/v1/android/brother_printer";

        // Add extra header values
        Map<String, String> headers = Helper_API.get_headers(client_id, auth_token);

        Map<String, String> params = new HashMap<>();
        params.put("client_id", client_id);
        params.put("name", printer.getModel());
        params.put("serial", printer.getSerial());
        params.put("mac_address", printer.getMac());
        params.put("network_name", printer.getNetworkName());
        params.put("muser", user);
        params.put("port", mPort);

        JSONObject jsonParams = new JSONObject(params);

        // Posts the params as a JSON body with the headers from Helper_API; caching is disabled,
        // so each selection sends a new request.
        @SuppressLint("ImplicitDeprecation") Request<JSONObject> jsObjRequest = new EnhancedJSONRequest(Request.Method.POST, url, jsonParams, headers, responseListener, errorListener);

        jsObjRequest.setShouldCache(false);
        jsObjRequest.setTag(Helper_API.TAG_LOGIN);

        VolleyRequestQueue.getInstance(mActivity).addToRequestQueue(jsObjRequest);

        // Finishing does not wait for the queued request. It goes through the main executor
        // because finishWithPrinter works on the activity.
        app.getMainExecutor().execute(() -> finishWithPrinter(printer));
    }

    /**
     * Touches views, so it must run on the main thread; progressBarStatus posts here from any
     * thread.
     */
    private void updateVisibility(boolean in_progress) {
        mProgressBar.setVisibility(in_progress ? View.VISIBLE : View.INVISIBLE);
        if (in_progress) {
            mActivity.snackbar(R.string.search_printer);
            // Don't clear list if we're refreshing the list
            if (mRecyclerView.getVisibility() == View.VISIBLE) {
                return;
            }

            mPrinterAdapter.clear();
        } else {
            // Only toggle recycler view if we have something to display
            if (mPrinterAdapter.getItemCount() <= 0) {
                mRecyclerView.setVisibility(View.GONE);
                mMessageView.setVisibility(View.VISIBLE);
                return;
            }
        }

        mRecyclerView.setVisibility(View.VISIBLE);
        mMessageView.setVisibility(View.GONE);
    }

    public void progressBarStatus(final boolean in_progress) {
        // Callable from any thread, including the search thread and its interrupt, because the
        // update is posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> updateVisibility(in_progress));
    }

    public void findPrinters() {
        Helper_Util.log("findPrinters called...");
        if (mPrinterSearchThread != null) {
            // interrupt only sets a flag, so the old thread may still be inside findNetPrinters;
            // its isInterrupted check then drops its result instead of overwriting the new
            // search's result.
            mPrinterSearchThread.interrupt();
        }
        mPrinterSearchThread = new PrinterSearchThread(this);
        mPrinterSearchThread.start();
    }

    public PrinterListAdapter getPrinterAdapter() {
        return mPrinterAdapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either request code restarts the search whatever the resultCode; other codes are
        // ignored.
        switch (requestCode) {
            case 10001:
            case 10002:
                findPrinters();
                break;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Must be hosted by a PrinterListActivity, or this cast throws ClassCastException.
        mActivity = (PrinterListActivity) getActivity();
        mContext = context;
        mTranslator = new Helper_Translation(context);
    }

    @SuppressLint({"InflateParams", "UseCompatLoadingForColorStateLists"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();

        @SuppressLint("ResourceType")
        int defaultTextColor = Helper_Util.getColor(res, R.color.defaultText, null);
        @SuppressLint("ResourceType")
        int listIconColor = Helper_Util.getColor(res, R.color.listIconColor, null);
        @SuppressLint("ResourceType")
        int whiteColor = Helper_Util.getColor(res, android.R.color.white, null);

        // Inflate the layout for this fragment
        // Use the main container for layout params
        View rootView = inflater.inflate(R.layout.fragment_printer_list, container, false);

        // Give this instance a tag
        rootView.setTag(TAG);

        // Read the printer port from the arguments
        Bundle bundle = getArguments();
        mPort = bundle != null ? bundle.getString("port", PrintConstants.Port.NET) : PrintConstants.Port.NET;

        // The adapter gets its own empty list, which search results later fill through replaceAll.
        mPrinterAdapter = new PrinterListAdapter(mActivity, new ArrayList<>());
        mPrinterAdapter.setPrinterListListener(this);

        mProgressBar = rootView.findViewById(R.id.progressBar);
        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshContainer);
        swipeRefreshLayout.setOnRefreshListener(()-> refreshPrinters(swipeRefreshLayout));
        mRecyclerView = rootView.findViewById(R.id.rvPrinters);
        mRecyclerView.setAdapter(mPrinterAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mMessageView = rootView.findViewById(R.id.fragmentMessageView);
        // The container is used only for layout params; the message view is added to mMessageView,
        // which updateVisibility shows when no printers are listed.
        View msgView = inflater.inflate(R.layout.fragment_full_screen_message, container, false);
        msgView.setBackgroundColor(whiteColor);

        TextViewEnhanced errorText = msgView.findViewById(R.id.full_screen_msg_icon);
        errorText.setText(getResources().getString(R.string.printer_icon));
        errorText.setTextColor(listIconColor);

        TextViewEnhanced messageTextView = msgView.findViewById(R.id.full_screen_msg_text);
        messageTextView.setTextColor(defaultTextColor);

        messageTextView.setText(mActivity.getTranslatedString(R.string.noNetDevice));

        TextViewEnhanced messageBtn = msgView.findViewById(R.id.full_screen_msg_button);
        messageBtn.setBackgroundColor(Helper_Util.getColor(getResources(), android.R.color.transparent, null));
        messageBtn.setText(mActivity.getTranslatedString(R.string.try_again));
        messageBtn.setTextColor(mActivity.getBrandColor());
        messageBtn.setOnClickListener(view -> retryFindPrinters(swipeRefreshLayout, view));
        mMessageView.addView(msgView);

        // A search starts every time the view is created.
        findPrinters();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The search thread keeps its own references to the fragment and activity, so it is
        // stopped here.
        if (mPrinterSearchThread != null) {
            // Stopping the thread also hides progress and ends its trace through the overridden
            // interrupt.
            mPrinterSearchThread.interrupt();
        }
        mActivity = null;
        mContext = null;
        mTranslator = null;
    }

    @Override
    public void onPrinterListItemClick(View view, int position) {
        // getItem uses the position the view holder reported at tap time.
        App app = (App) mActivity.getApplication();
        PrinterListItem printer = mPrinterAdapter.getItem(position);
        // Registration and the finish that follows are moved off the main thread, and
        // finishWithPrinter is posted back to the main thread afterwards.
        app.getNetworkExecutor().execute(() -> registerPrinter(app, printer));
    }

    /**
     * Static, so the thread holds the fragment only through mFragment and no other outer
     * reference.
     */
    private static class PrinterSearchThread extends Thread {
        /**
         * Up to ten calls to findNetPrinters, run back to back with no delay between them.
         */
        private static final int SEARCH_TIMES = 10;
        private final Activity mActivity;
        private final PrinterListFragment mFragment;
        private final Trace mTrace;
        /**
         * Ensures the trace is stopped at most once across the interrupt, found and not-found
         * paths.
         */
        private boolean mTraceIsRunning;

        public PrinterSearchThread(PrinterListFragment fragment) {
            Helper_Util.log("PrinterSearchThread.constructor");
            mFragment = fragment;
            // Captured on the thread that constructs this object, so run can reach the App even
            // though it runs on another thread.
            mActivity = fragment.getActivity();

            mTrace = FirebasePerformance.getInstance().newTrace("find_printers.wifi");
            mTrace.start();
            mTraceIsRunning = true;
        }

        /**
         * Runs on the main executor. replaceAll notifies the adapter, and the posted
         * progressBarStatus(false) then finds items and shows the list.
         */
        private void showFoundPrinters(final PrinterListAdapter printers, final List<PrinterListItem> foundPrinters) {
            printers.clear();
            printers.replaceAll(foundPrinters);
            mFragment.progressBarStatus(false);
        }

        private void showNoPrinters(final PrinterListAdapter printers) {
            printers.clear();
            // With the adapter empty, the later updateVisibility call shows the message view.
            mFragment.progressBarStatus(false);
        }

        @Override
        public void interrupt() {
            // Besides setting the flag, the override hides progress and closes the trace with a
            // thread_interrupted attribute, so aborted searches are recorded separately.
            super.interrupt();
            Helper_Util.log("PrinterSearchThread.interrupt");
            mFragment.progressBarStatus(false);

            if (mTraceIsRunning) {
                mTrace.putAttribute("thread_interrupted", "true");
                mTrace.stop();
                mTraceIsRunning = false;
            }
        }

        @Override
        public void run() {
            Helper_Util.log("PrinterSearchThread.run");
            App app = (App) mActivity.getApplication();
            PrinterListAdapter printers = mFragment.getPrinterAdapter();

            Helper_Util.log("PrinterSearchThread.run - starting search loop");
            int tries = 0;

            // For example, if printers are first found on try 3, they are posted and the trace
            // records their count. If all ten tries find none, the loop ends with tries at 10.
            while (tries < SEARCH_TIMES) {
                mTrace.incrementMetric("search_tries", 1);
                tries++;
                List<PrinterListItem> foundPrinters;
                String msg = "Searching for WiFi label printers...try #" + tries;
                Helper_Firebase.log(msg);
                Helper_Util.log(msg);

                foundPrinters = mFragment.findNetPrinters();

                // An interrupted search (a newer one started, or the screen closed) shows nothing.
                if (isInterrupted()) {
                    return;
                }

                if (foundPrinters.size() > 0) {
                    // foundPrinters is a fresh list from findNetPrinters, so handing it to the
                    // main thread shares nothing with later tries.
                    app.getMainExecutor().execute(()-> showFoundPrinters(printers, foundPrinters));
                    Helper_Util.log("Found " + foundPrinters.size() + " WiFi label printers on try #" + tries);

                    if (mTraceIsRunning) {
                        mTrace.putAttribute("printers_found", "" + foundPrinters.size());
                        mTrace.stop();
                        mTraceIsRunning = false;
                    }

                    return;
                }
            }

            // Reached only when every try found nothing and the thread was never interrupted.
            app.getMainExecutor().execute(()-> showNoPrinters(printers));

            if (mTraceIsRunning) {
                mTrace.putAttribute("printers_found", "0");
                mTrace.stop();
                mTraceIsRunning = false;
            }
        }

        @Override
        public synchronized void start() {
            // Showing progress is posted before super.start(), so a search that ends at once
            // posts its result and the hidden progress after it, not before.
            mFragment.progressBarStatus(true);
            super.start();
            Helper_Util.log("PrinterSearchThread.start");
        }
    }
}
