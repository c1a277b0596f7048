package com.melvivia.utility;

import java.math.BigDecimal;

public class NumberUtil {

    /**
     * Two decimals, rounded half up, with no grouping, so the text parses back with
     * Double.parseDouble. For example 12.345 gives "12.35" and 5 gives "5.00".
     */
    public static String formatNumber(double number) {
        return new BigDecimal(String.valueOf(number)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * Drops trailing zeros after the decimal point, then a trailing point. For example "12.50"
     * gives "12.5", "30.0" gives "30", and "100" is left as it is.
     */
    public static String subZeroAndDot(String number) {
        if (number != null && number.indexOf('.') > 0) {
            number = number.replaceAll("0+$", "");
            number = number.replaceAll("\\.$", "");
        }
        return number;
    }
}
