/*
 * Drives the printer SDK through the BasePrint flow for one PDF. Callers set the file with
 * setFiles and an inclusive page range with setPrintPage before printing. doPrint then prints each
 * page in turn and passes on every page's status. getPdfPages asks the SDK for the file's page
 * count, which a caller can use to choose the range.
 */
package com.cydatix.brother;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;
import com.cydatix.brother.printprocess.BasePrint;

/**
 * Prints the pages of a PDF file, one at a time, stopping at the first error.
 */
public class PdfPrint extends BasePrint {

    private String mFile;
    private int mStartPage;
    private int mEndPage;

    public PdfPrint(Context context, FragmentManager fragmentManager, BluetoothAdapter bluetoothAdapter) {
        super(context, fragmentManager);
        if (bluetoothAdapter != null) {
            setBluetoothAdapter(bluetoothAdapter);
        }
    }

    public void setFiles(String file) {
        mFile = file;
    }

    /**
     * Both ends are inclusive: start 2 and end 4 print pages 2, 3 and 4, and an end below the
     * start prints nothing.
     */
    public void setPrintPage(int startPage, int endPage) {
        mStartPage = startPage;
        mEndPage = endPage;
    }

    public int getPdfPages(String file) {
        return getPrinter().getPDFFilePages(file);
    }

    @Override
    protected void doPrint() {
        for (int page = mStartPage; page <= mEndPage; page++) {
            PrinterStatus status = getPrinter().printPdfFile(mFile, page);
            // Every page's status is passed on. The last status passed is therefore the first
            // failing page's, or the last page's when all succeed.
            setPrintResult(status);
            if (status.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                break;
            }
        }
    }
}
