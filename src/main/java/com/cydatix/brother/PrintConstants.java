/*
 * Keeps the allowed printer setting values beside their display labels as parallel arrays, where
 * index i of LABELS names index i of VALUES. One shared lookup turns a stored value back into its
 * label. The chosen port also decides which model names are offered.
 */
package com.cydatix.brother;

/**
 * Printer settings values. Port, orientation and model values are the printer SDK's enum names
 * (a model name without "Brother " and with "-" as "_"); a page size's paper part is the SDK's
 * label name.
 */
public final class PrintConstants {

    public static final class Model {
        private static final String[] WIFI = {"QL-710W", "QL-720NW", "QL-810W", "QL-820NWB", "QL-1110NWB", "QL-1115NWB"};
        private static final String[] BLUETOOTH = {"QL-820NWB", "QL-1110NWB", "QL-1115NWB"};

        public static String[] getSupportedModels(String port) {
            // Any port other than BLUETOOTH, null included, gets the Wi-Fi list. clone hands out a
            // copy, so callers cannot alter the shared arrays.
            return Port.isBluetooth(port) ? BLUETOOTH.clone() : WIFI.clone();
        }
    }

    public static final class Port {
        public static final String NET = "NET";
        public static final String BLUETOOTH = "BLUETOOTH";
        public static final String[] LABELS = {"Wi-Fi", "Bluetooth"};
        /**
         * Must stay in the same order as LABELS, since the lookup pairs them by index.
         */
        public static final String[] VALUES = {NET, BLUETOOTH};

        /**
         * Example: label("BLUETOOTH") finds index 1 in VALUES and returns "Bluetooth".
         */
        public static String label(String value) {
            return PrintConstants.label(LABELS, VALUES, value);
        }

        public static boolean isWifi(String port) {
            return NET.equals(port);
        }

        public static boolean isBluetooth(String port) {
            return BLUETOOTH.equals(port);
        }
    }

    public static final class Orientation {
        public static final String PORTRAIT = "PORTRAIT";
        public static final String LANDSCAPE = "LANDSCAPE";
    }

    public static final class PageSize {
        public static final String[] LABELS = {"62 mm x 29 mm", "62 mm x 100 mm", "29 mm x 90 mm", "62 mm x 100 mm (shipping)"};
        public static final String[] VALUES = {"22205_W62H29", "22205_W62H100", "11201_W29H90", "11202_W62H100"};

        /**
         * Example: label("11201_W29H90") finds index 2 and returns "29 mm x 90 mm".
         */
        public static String label(String value) {
            return PrintConstants.label(LABELS, VALUES, value);
        }
    }

    /**
     * Linear search. An unknown or null value matches nothing and gives an empty string, because
     * values[i].equals(null) is false.
     */
    private static String label(String[] labels, String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return labels[i];
            }
        }
        return "";
    }
}
