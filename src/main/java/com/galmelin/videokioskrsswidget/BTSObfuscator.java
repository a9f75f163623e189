package com.galmelin.videokioskrsswidget;

import com.google.android.vending.licensing.AESObfuscator;

/**
 * Makes the obfuscator that guards the stored licence data of this package on this device.
 */
public class BTSObfuscator {
    private static final byte[] SALT = new byte[] {
            41, -93, 17, 82, -5, 120, -64, 33, 9, -117, 58, 71, -28, 104, -12, 96, -83, 25, 63, -49
    };

    public static AESObfuscator getObfuscator(String pkg, String mid) {
        return new AESObfuscator(SALT, pkg, mid);
    }
}
