/*
 * Holds static helpers for four jobs: formatting phone numbers, telling whether the screen is
 * large, null-checking several values at once, and copying files. toNumber accepts either plain
 * digits or a SIP address. For a SIP address it first takes the digits out with extractFromSip,
 * then inserts separators according to how many digits there are.
 */
package com.mellera.z4mobile.utility;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {
    /**
     * Matches an optional "sip:" prefix, then the digits before '@' (group 2), then a host made of
     * digits and dots (group 3); find() lets the match sit anywhere inside the input.
     */
    private static Pattern sipPattern = Pattern.compile("(sip:)?([0-9]+)@([0-9.]+)");

    public static String toNumber(String number) {
        if (number == null) {
            return null;
        }

        // If the SIP pattern does not match, group() throws and the input is returned unformatted.
        if (!TextUtils.isDigitsOnly(number)) {
            // this is a SIP->TN switch
            try {
                number = extractFromSip(number);
            } catch (Exception e) {
                return number;
            }
        }

        // Example: "15551234567" gives "1 (555) 123-4567", "5551234567" gives "(555) 123-4567",
        // and "5551234" gives "555-1234". Three digits or fewer are returned unchanged.
        if (number.length() > 3) {
            if (number.length() > 10) {
                // Above 10 digits the first digit stands apart. Any digits past the eleventh all
                // stay after the dash, so 12 digits give "1 (234) 567-89012".
                number = number.substring(0, 1) + " (" + number.substring(1,4) + ") " + number.substring(4,7) + "-" + number.substring(7,number.length());
            } else if (number.length() > 7) {
                number = "(" + number.substring(0,3) + ") " + number.substring(3,6) + "-" + number.substring(6,number.length());
            } else if (number.length() > 3) {
                number = number.substring(0,3) + "-" + number.substring(3, number.length());
            }
        }

        return number;
    }

    private static String extractFromSip(String sip) {
        Matcher m = sipPattern.matcher(sip);
        // The result of find() is not checked. With no match, group(2) throws
        // IllegalStateException, and toNumber catches it.
        m.find();
        return m.group(2);
    }

    public static boolean isTablet(Context context) {
        // Masking screenLayout keeps only its size bits, so small and normal screens both give
        // false.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Returns true for an empty argument list.
     */
    public static boolean isNotNullObjects(Object ... objects){
        for (Object obj: objects) {
            if(obj==null)
                return false;
        }
        return true;
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            // Overwrites dst if it already exists.
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // The nested finally blocks close the output first, then the input, even when
                // copying throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
