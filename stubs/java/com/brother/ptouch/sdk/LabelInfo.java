/*
 * Stand-in for the label printer SDK's paper names, per printer family.
 */
package com.brother.ptouch.sdk;

public class LabelInfo {

    public enum QL700 { W12, W29, W38, W50, W54, W62, W17H54, W29H90, W62H29, W62H100 }

    public enum QL1100 { W12, W29, W38, W50, W54, W62, W102, W29H90, W62H29, W62H100, W102H51 }

    public enum QL1115 { W12, W29, W38, W50, W54, W62, W102, W103, W29H90, W62H29, W62H100, W102H51 }
}
