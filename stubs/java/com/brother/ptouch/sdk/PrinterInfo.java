/*
 * Stand-in for the label printer SDK's printer settings (the printer is a device that can't be
 * had here): the fields and enums the app reads and sets.
 */
package com.brother.ptouch.sdk;

/**
 * The enums hold only the constants the app uses, whereas the SDK's PaperSize, PrintMode,
 * PrintQuality, Halftone and Model enums offer many more values.
 */
public class PrinterInfo {

    public enum Model {
        PT_D800W, PT_E500, PT_E550W, PT_E800W, PT_E850TKW, PT_P300BT, PT_P710BT, PT_P715eBT, PT_P750W,
        PT_P900W, PT_P910BT, PT_P950NW, QL_710W, QL_720NW, QL_800, QL_810W, QL_820NWB, QL_1100,
        QL_1110NWB, QL_1115NWB
    }

    public enum Port { NET, BLUETOOTH }

    public enum Orientation { PORTRAIT, LANDSCAPE }

    public enum PaperSize { CUSTOM }

    public enum PrintMode { FIT_TO_PAGE }

    public enum PrintQuality { NORMAL }

    public enum Halftone { PATTERNDITHER }

    public enum CheckPrintEnd { CPE_CHECK }

    public enum ErrorCode {
        ERROR_NONE, ERROR_CANCEL, ERROR_INVALID_PARAMETER, ERROR_WORKPATH_NOT_SET,
        ERROR_BROTHER_PRINTER_NOT_FOUND, ERROR_COMMUNICATION_ERROR, ERROR_FILE_NOT_SUPPORTED
    }

    public enum Msg {
        MESSAGE_START_COMMUNICATION, MESSAGE_START_CREATE_DATA, MESSAGE_START_SEND_DATA, MESSAGE_END_SEND_DATA,
        MESSAGE_START_SEND_TEMPLATE, MESSAGE_END_SEND_TEMPLATE, MESSAGE_PRINT_COMPLETE, MESSAGE_PRINT_ERROR,
        MESSAGE_END_COMMUNICATION, MESSAGE_PAPER_EMPTY, MESSAGE_START_COOLING, MESSAGE_END_COOLING,
        MESSAGE_WAIT_PEEL, MESSAGE_START_UPDATE_BLUETOOTH_SETTING, MESSAGE_START_GET_BLUETOOTH_SETTING,
        MESSAGE_START_GET_TEMPLATE_LIST, MESSAGE_START_REMOVE_TEMPLATE_LIST
    }

    public CheckPrintEnd checkPrintEnd;
    public boolean enabledTethering;
    public Halftone halftone;
    public boolean isAutoCut;
    public boolean isCutAtEnd;
    public int numberOfCopies = 1;
    public PaperSize paperSize;
    public PrintMode printMode;
    public PrintQuality printQuality;
    public boolean skipStatusCheck;
    public boolean softFocusing;
    public String ipAddress = "";
    public String macAddress = "";
    public String workPath = "";
    public int customPaperLength;
    public Orientation orientation = Orientation.PORTRAIT;
    public Model printerModel;
    public Port port = Port.NET;
    public int labelNameIndex;

    private String mLocalName = "";

    public void setLocalName(String localName) {
        mLocalName = localName;
    }

    public String getLocalName() {
        return mLocalName;
    }
}
