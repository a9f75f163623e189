package com.galmelin.videokioskrsswidget;

import java.util.ArrayList;

/**
 * Device ids and account hashes whose licence is refused. None are named.
 */
public class Banned {
    public static ArrayList<String> getBanned() {
        return new ArrayList<String>();
    }
}
