/*
 * Stand-in for the label printer SDK's found-printer record.
 */
package com.brother.ptouch.sdk;

public class NetPrinter {
    public String modelName = "";
    public String ipAddress = "";
    public String macAddress = "";
    public String nodeName = "";
    public String serNo = "";
}
