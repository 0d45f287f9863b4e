/*
 * Stand-in for the label printer SDK's print status: the error code of an operation.
 */
package com.brother.ptouch.sdk;

public class PrinterStatus {

    public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;

    PrinterStatus(PrinterInfo.ErrorCode code) {
        errorCode = code;
    }

    public PrinterStatus() {
    }
}
