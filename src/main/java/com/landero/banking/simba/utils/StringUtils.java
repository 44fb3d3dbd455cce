package com.landero.banking.simba.utils;

import android.util.Log;

import com.landero.banking.simba.activity.hid.helper.HidLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting and parsing helpers. Amounts always use German symbols, with ',' as the decimal
 * separator and '.' for thousands, whatever the device locale.
 */
public class StringUtils {

    private static final String TAG = "StringUtils";
    private static final String AMOUNT_TEMPLATE = "{0} {1}";
    private static final String DATE_FORMAT = "dd.MM.yyyy";
    private static final String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm:ss";
    private static final String SPACES_REG_EX = "[\\s]";

    /**
     * The date formats and the two-decimal format are created once on first use and then shared by
     * every caller.
     */
    private static SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(DATE_FORMAT);
        }
        return dateFormat;
    }

    private static SimpleDateFormat getDateTimeFormat() {
        if (dateTimeFormat == null) {
            dateTimeFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
        }
        return dateTimeFormat;
    }

    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat dateTimeFormat;

    private static DecimalFormat decimalFormat;

    private static DecimalFormat getDecimalFormat() {
        if (decimalFormat == null) {
            // German symbols with "#,##0.00": 1234.5 formats as "1.234,50", and "1.234,50" parses
            // back to 1234.5.
            decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.GERMAN);
            decimalFormat.applyPattern("#,##0.00");
        }
        return decimalFormat;
    }

    private static DecimalFormat getDecimalFormat4() {
        // Creates a new instance on each call, with four decimals: 1234.5 gives "1.234,5000".
        return new DecimalFormat("#,##0.0000", new DecimalFormatSymbols(Locale.GERMAN));
    }

    private static DecimalFormat getBankDecimalFormat() {
        DecimalFormat bankDecimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.GERMAN);
        // This pattern has no grouping: 1234.5 gives "1234,50". A new instance is built on each
        // call.
        bankDecimalFormat.applyPattern("####0.00");
        return bankDecimalFormat;
    }

    /**
     * Returns TRUE if a given string is null or of size 0.
     *
     * @param value String that we check for null or empty
     * @return Boolean value that is TRUE is string is null or of zero length
     */
    public static boolean isNullOrEmpty(String value) {
        return (value == null || value.length() == 0);
    }

    /**
     * Returns TRUE if a given string is null or of size 0 after trimming.
     *
     * @param value String that we check for null or empty
     * @return Boolean value that is TRUE is string is null or of zero length
     */
    public static boolean isNullOrEmptyTrimmed(String value) {
        return (value == null || value.trim().length() == 0);
    }

    /**
     * Replaces a string placeholder with a given number of strings
     *
     * @param format     String format that we use to replace placeholders
     * @param replaceStr String array of values that we add to our placeholders
     * @return String containing the value of a format string with original placeholders replaced with given values
     */
    public static String format(String format, String... replaceStr) {
        // A null or empty argument list returns the format unchanged.
        if (replaceStr == null || replaceStr.length == 0) return format;
        for (int i = 0; i < replaceStr.length; i++) {
            // Placeholders are replaced in index order, so a value that itself contains "{1}" is
            // replaced again by the next pass. A null value throws NullPointerException.
            format = format.replace("{" + i + "}", replaceStr[i]);
        }
        return format;
    }

    /**
     * Returns string representation of a number and a currency text
     *
     * @param amount   Amount that we format using the AMOUNT_TEMPLATE
     * @param currency String that is used as part of the template
     * @return String containing the formatted amount
     */
    public static String formatAmount(double amount, String currency) {
        // For example, 1234.5 with "EUR" gives "1.234,50 EUR".
        return format(AMOUNT_TEMPLATE, getDecimalFormat().format(amount), currency);
    }

    public static String formatAmount(Double amount) {
        try {
            // A null amount makes format throw IllegalArgumentException, which turns into a null
            // result.
            return getDecimalFormat().format(amount);
        } catch (Exception e) {
            return null;
        }
    }

    public static String formatAmount4(Double amount) {
        try {
            return getDecimalFormat4().format(amount);
        } catch (Exception e) {
            return null;
        }
    }

    public static String formatBankAmount(double amount) {
        return getBankDecimalFormat().format(amount);
    }

    public static String formatAmount(String amount, String currency) {
        // Double.valueOf needs a '.' decimal point: "1234.5" works, while "1234,5" throws
        // NumberFormatException.
        return format(AMOUNT_TEMPLATE, getDecimalFormat().format(Double.valueOf(amount)), currency);
    }

    public static String formatDate(Date date) {
        // A null date gives null, not an empty string.
        if (date != null) {
            return getDateFormat().format(date);
        }
        return null;
    }

    public static String formatDateAndTime(Date date) {
        if (date != null) {
            return getDateTimeFormat().format(date);
        }
        return null;
    }

    /**
     * Always returns ',' here and '.' for the thousand separator, taken from the German symbols.
     */
    public static char getDecimalSeparator() {
        return getDecimalFormat().getDecimalFormatSymbols().getDecimalSeparator();
    }

    public static char getThousandSeparator() {
        return getDecimalFormat().getDecimalFormatSymbols().getGroupingSeparator();
    }

    /**
     * Removes the amount format from the string and returns it as a double.
     * In case that the string cannot be parsed, the method returns 0.
     *
     * @param text String either in format 1.000,32 or 1000,50
     * @return Double representation of the string amount
     */
    public static double removeAmountFormat(String text) {
        try {
            // German parsing treats '.' as grouping, so "1000.50" reads as 100050.0. Text after
            // the leading number is ignored, and null input is not caught.
            return getDecimalFormat().parse(text).doubleValue();
        } catch (ParseException e) {
            Log.d(TAG, "Failed to remove amount from string: " + text);
            return 0.0;
        }
    }

    /**
     * Removes the amount format from the string and returns it as a double.
     * In case that the string cannot be parsed or the provided string is single 0. the method returns 0.
     * Returns 0 for null or blank strings without parsing them.
     *
     * @param text String either in format 1.000,32 or 1000,50
     * @return Double representation of the string amount
     */
    public static double getAmount(String text) {
        double amount = 0.0;
        try {
            if (!isNullOrEmptyTrimmed(text)) {
                amount = getDecimalFormat().parse(text).doubleValue();
            }
        } catch (ParseException e) {
            Log.d(TAG, "Failed to remove amount from string: " + text);
            amount = 0.0;
        }
        return amount;
    }

    public static double getBankingAmount(String text, boolean isAmzAmount) {
        if (isNullOrEmptyTrimmed(text)) return 0.0;
        try {
            Locale locale = null;
            // Any comma selects German parsing, otherwise US parsing is used: "1.234,56" and
            // "1234.56" both give 1234.56.
            if (text.lastIndexOf(",") != -1) {
                locale = Locale.GERMANY;
            } else {
                locale = Locale.US;
            }
            NumberFormat nf = NumberFormat.getInstance(locale);
            return nf.parse(text).doubleValue();
        } catch (ParseException e) {
            // Reached only when no leading number can be parsed at all.
            HidLog.e(TAG, "Failed to parse double: " + text);
            boolean containsDot = text.contains(".");
            // Drops every ',' and '.'. With a dot present and isAmzAmount set, the result is
            // divided by 100, e.g. remaining digits "1250" become 12.5. Double.parseDouble throws
            // NumberFormatException, uncaught, if what remains is not a number.
            String ret = text.replace(",", "").replace(".", "");
            if (containsDot && isAmzAmount) {
                return Double.parseDouble(ret) / 100;
            }
            return Double.parseDouble(ret);
        }
    }

    /**
     * Checks the equality for two strings.
     * If both are null the method returns TRUE; if both are not null we compare their values.
     *
     * @param s1 String for comparison
     * @param s2 String for comparison
     * @return Boolean value representing the result of the comparison
     */
    public static boolean equals(String s1, String s2) {
        if (s1 == null && s2 == null) return true;
        // A null s1 with a non-null s2 gives false.
        if (s1 != null) return s1.equals(s2);
        else return false;
    }

    /**
     * Removes all spaces from a given string and returns the result
     *
     * @param value String from which we remove the spaces
     * @return String without any spaces
     */
    public static String removeAllSpaces(String value) {
        // [\s] removes tabs and line breaks as well as spaces. Null is returned unchanged.
        return value != null ? value.replaceAll(SPACES_REG_EX, "") : value;
    }

    /**
     * Checks if a given string contains only numerical values.
     * If the string is null or of size 0, the method returns FALSE.
     *
     * @param value String that is checked for numerical values
     * @return Boolean value that is TRUE if the provided string contains only numerical values.
     */
    public static boolean containsOnlyNumbers(String value) {
        if (value == null || value.length() == 0) {
            return false;
        }

        for (int i = 0; i < value.length(); i++) {
            // Character.isDigit also accepts non-ASCII Unicode digits, not only '0' to '9'.
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pads a given string with a specified character for a given length.
     *
     * @param input    String for which we require padding
     * @param length   Specify the length we want to pad the string up to
     * @param padWidth Specify the character that we use for padding
     * @return String that is left padded with a given character for a specified length
     */
    public static String padLeft(String input, int length, char padWidth) {
        String padding = "";
        //Subtract the difference of the two and append the padding character
        for (int i = 0; i < length - input.length(); i++) {
            padding += padWidth;
        }
        return padding + input;
    }

    /**
     * Method that encode a url to be accepted in web services
     *
     * @param url String to encode
     * @return UTF-8 URL-encoded string, or an empty string if encoding fails
     */
    public static String encode(String url) {
        try {
            // Form encoding is used, so spaces become "+" rather than "%20".
            return URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException versionException) {
            versionException.printStackTrace();
        }
        return "";
    }

}
