/*
 * Maps availability codes from CyanogenAmbientUtil to a message string resource: 1 to the install
 * message, 2 to the update message, anything else to 0.
 */
package com.zenralia.ambient.common;

import com.zenralia.ambient.R;

public class UpdateViewHelper {
    private UpdateViewHelper() {
    }

    public static int getMsgLabel(int statusCode) {
        switch (statusCode) {
            // package missing
            case 1:
                return R.string.install_ambient_msg;
            // update required
            case 2:
                return R.string.update_ambient_msg;
            default:
                return 0;
        }
    }
}
