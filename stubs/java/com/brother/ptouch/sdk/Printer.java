/*
 * Stand-in for the label printer SDK's printer (the printer is a device that can't be had here).
 * Only the members the app calls. The network search answers from a printer list file (the
 * "ptouch.printers" system property, else stubs/printers.txt; one printer a line:
 * model|ip|mac|node name|serial). Printing a PDF page records it in the work path's
 * printed-pages.txt and sends the SDK progress messages to the handler set with setMessageHandle.
 */
package com.brother.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Printer {

    private static final Pattern PDF_PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private static PrinterStatus sResult = new PrinterStatus();

    private final PrinterInfo mPrinterInfo = new PrinterInfo();
    private PrinterInfo mSettings;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;
    private int mMessageWhat;
    private volatile boolean mCancelled;

    public static PrinterStatus getResult() {
        return sResult;
    }

    public PrinterInfo getPrinterInfo() {
        return mPrinterInfo;
    }

    public void setMessageHandle(Handler handler, int what) {
        mHandler = handler;
        mMessageWhat = what;
    }

    public void setBluetooth(BluetoothAdapter adapter) {
        mBluetoothAdapter = adapter;
    }

    /**
     * The context and timeout are ignored in this stub, which only keeps the adapter as
     * setBluetooth does.
     */
    public void setBluetoothLowEnergy(Context context, BluetoothAdapter adapter, long timeout) {
        mBluetoothAdapter = adapter;
    }

    /**
     * Refuses a setup that names no model, no work path, or no address for its port.
     */
    public boolean setPrinterInfo(PrinterInfo info) {
        PrinterInfo.ErrorCode code = PrinterInfo.ErrorCode.ERROR_NONE;
        if (info.printerModel == null) {
            code = PrinterInfo.ErrorCode.ERROR_INVALID_PARAMETER;
        } else if (isBlank(info.workPath)) {
            code = PrinterInfo.ErrorCode.ERROR_WORKPATH_NOT_SET;
        } else if (info.port == PrinterInfo.Port.NET ? isBlank(info.ipAddress)
                : isBlank(info.macAddress) || mBluetoothAdapter == null) {
            code = PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
        }
        sResult = new PrinterStatus(code);
        mSettings = code == PrinterInfo.ErrorCode.ERROR_NONE ? info : null;
        return mSettings != null;
    }

    /**
     * No connection is opened in this stub: the result only says whether setPrinterInfo accepted
     * the settings, whereas the SDK tries to reach the printer.
     */
    public boolean startCommunication() {
        mCancelled = false;
        send(PrinterInfo.Msg.MESSAGE_START_COMMUNICATION);
        return mSettings != null;
    }

    /**
     * This stub always returns true, since there is no connection to close.
     */
    public boolean endCommunication() {
        send(PrinterInfo.Msg.MESSAGE_END_COMMUNICATION);
        return true;
    }

    public void cancel() {
        mCancelled = true;
    }

    public NetPrinter[] getNetPrinters(String[] models) {
        List<NetPrinter> found = new ArrayList<>();
        File list = new File(System.getProperty("ptouch.printers", "stubs/printers.txt"));
        try {
            for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = (line + "|||||").split("\\|", -1);
                for (String model : models) {
                    if (!line.trim().isEmpty() && parts[0].contains(model)) {
                        NetPrinter printer = new NetPrinter();
                        printer.modelName = parts[0];
                        printer.ipAddress = parts[1];
                        printer.macAddress = parts[2];
                        printer.nodeName = parts[3];
                        printer.serNo = parts[4];
                        found.add(printer);
                        break;
                    }
                }
            }
        } catch (IOException e) {
            return new NetPrinter[0];
        }
        return found.toArray(new NetPrinter[0]);
    }

    public int getPDFFilePages(String path) {
        try {
            Matcher matcher = PDF_PAGE.matcher(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1));
            int pages = 0;
            while (matcher.find()) {
                pages++;
            }
            return pages;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Prints one page (counted from 1) of a PDF file with the settings given to setPrinterInfo.
     */
    public PrinterStatus printPdfFile(String path, int page) {
        if (mSettings == null) {
            return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_INVALID_PARAMETER);
        }
        if (mCancelled) {
            return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_CANCEL);
        }
        if (page < 1 || page > getPDFFilePages(path)) {
            send(PrinterInfo.Msg.MESSAGE_PRINT_ERROR);
            return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED);
        }
        send(PrinterInfo.Msg.MESSAGE_START_CREATE_DATA);
        send(PrinterInfo.Msg.MESSAGE_START_SEND_DATA);
        try (Writer out = new FileWriter(new File(mSettings.workPath, "printed-pages.txt"), true)) {
            out.write(mSettings.printerModel + " " + path + " page " + page + "\n");
        } catch (IOException e) {
            send(PrinterInfo.Msg.MESSAGE_PRINT_ERROR);
            return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR);
        }
        send(PrinterInfo.Msg.MESSAGE_END_SEND_DATA);
        send(PrinterInfo.Msg.MESSAGE_PRINT_COMPLETE);
        return new PrinterStatus();
    }

    private void send(PrinterInfo.Msg message) {
        if (mHandler != null) {
            mHandler.obtainMessage(mMessageWhat, message).sendToTarget();
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
