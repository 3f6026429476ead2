/*
 * Formats a numeric string as a shortened count with a localized unit suffix for ten thousand,
 * hundred million or trillion. Values below 100 are rounded up to one decimal and larger values to
 * a whole number. Text that does not parse as a double is returned unchanged.
 */
package net.fennora.sytaren.im.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.ec.R;

public class HotValue {

    public static String getHotValue(String src) {
        String ret = src;


        int flag = 0;
        double temp = 0;
        try {
            temp = Double.parseDouble(src);
        } catch (NumberFormatException e) {
            return ret;
        }

        // Each pass divides by 10000 and counts one unit step; for example "250000000" gives 25000
        // after the first pass, then 2.5 at flag 2.
        while (true) {
            temp /= 10000.0;
            flag++;
            if (temp > 10000.0) {
                continue;
            }

            BigDecimal bg = new BigDecimal(temp);
            float f2;
            if (bg.floatValue() < 100.0F) {
                f2 = bg.setScale(1, RoundingMode.CEILING).floatValue();
            } else
                f2 = bg.setScale(0, RoundingMode.CEILING).floatValue();

            double tmpTemp = (double)f2;
            // A rounded value below 1 steps back one unit: "500" becomes 0.05, rounds up to 0.1,
            // and leaves flag at 0, so the input is returned as is. A flag above 3 also returns it
            // unchanged.
            if(tmpTemp < 1.0)
                flag -= 1;
            switch (flag) {
                case 0:
                    break;
                case 1:
                    ret = f2 + MainApplication.getInstance().getString(R.string.ten_thousand);
                    break;
                case 2:
                    ret = f2 + MainApplication.getInstance().getString(R.string.hundred_million);
                    break;
                case 3:
                    ret = f2 + MainApplication.getInstance().getString(R.string.trillion);
                    break;
            }
            return ret;
        }
    }
}
