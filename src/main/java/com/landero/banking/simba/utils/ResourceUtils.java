package com.landero.banking.simba.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.landero.banking.simba.R;

import java.util.Date;

/**
 * Looks up app resources by name at runtime, so bank-specific assets can be chosen from a bank
 * name string. Missing resources are logged and replaced by a fallback value instead of throwing.
 */
public class ResourceUtils {

    /**
     * Constants are lower case on purpose. Their toString() is passed as the resource type to
     * getIdentifier, which must match "drawable", "color", "string", "bool" or "integer" exactly.
     */
    public enum ResourceType {
        drawable, color, string, bool, integer
    }

    /**
     * Returns a ID value associated with the resource name and the given resource type.
     * If no resource is found with the given name, the method returns 0.
     *
     * @param resourceName Name of the resource
     * @param resourceType Type of the resource
     * @param context      Current context
     * @return Int value of the ID or 0 if no resource is found with the given name
     */
    public static int getResourceIdByName(String resourceName, ResourceType resourceType, Context context) {
        // getIdentifier returns 0 when no resource with this name and type exists in the app
        // package. Callers must treat 0 as "not found", never as a usable id.
        int result = context.getResources().getIdentifier(resourceName,
                resourceType.toString(), context.getPackageName());
        if (result == 0) {
            Log.w("ViewUtils", "Missing resource: " + resourceType.toString() + "::" + resourceName
                    + ", returning 0 instead!");
        }
        return result;
    }

    /**
     * Returns the name of the resource ID.
     *
     * @param resourceId ID of the resource
     * @param context    Current context
     * @return Name of the resource ID
     */
    public static String getResourceNameById(int resourceId, Context context) {
        // getResourceName gives "package:type/entry" and throws Resources.NotFoundException for an
        // unknown id.
        String name = context.getResources().getResourceName(resourceId);
        // Keeps the part after ":id/", e.g. "pkg:id/btn_ok" gives "btn_ok". For a resource that is
        // not an id, indexOf returns -1, so the cut starts at index 3 of the full name.
        return name.substring(name.indexOf(":id/") + 4);
    }

    /**
     * Returns a String value associated with the resource name.
     * If no resource is found with a given name, the method returns null.
     *
     * @param resourceName Name of the resource
     * @param context      Current context
     * @return String value of the resource or null if no resource is found
     */
    public static String getStringResourceByName(String resourceName, Context context) {
        // Null is the fallback for a missing string, so callers must null-check the result.
        String resultString = null;
        int stringResourceId = context.getResources().getIdentifier(resourceName, ResourceType.string.toString(), context.getPackageName());
        if (stringResourceId == 0) {
            Log.w("ViewUtils", "Missing string resource with name: " + resourceName + ", returning NULL instead!");
        } else {
            resultString = context.getResources().getString(stringResourceId);
        }
        return resultString;
    }

    /**
     * Returns a boolean value associated with the resource name.
     * If no resource is found with a given name, the method returns FALSE.
     *
     * @param resourceName Name of the resource
     * @param context      Current context
     * @return Boolean value of the resource or false if no resource is found
     */
    public static boolean getBoolResourceByName(String resourceName, Context context) {
        // False doubles as the missing-resource value, so an absent flag cannot be told apart from
        // one set to false.
        boolean resultValue = false;
        int boolResourceId = context.getResources().getIdentifier(resourceName, ResourceType.bool.toString(), context.getPackageName());
        if (boolResourceId == 0) {
            Log.w("ViewUtils", "Missing boolean resource with name: " + resourceName + ", returning FALSE instead!");
        } else {
            resultValue = context.getResources().getBoolean(boolResourceId);
        }
        return resultValue;
    }

    /**
     * Returns a Drawable associated with the resource name.
     * If no resource is found with a given name, the method returns null.
     *
     * @param resourceName Name of the resource
     * @param context      Current context
     * @return Drawable to the resource or null if no resource is found
     */
    static Drawable getDrawableResourceByName(String resourceName, Context context) {
        Drawable resultDrawable = null;
        int drawableResourceId = context.getResources().getIdentifier(resourceName, ResourceType.drawable.toString(), context.getPackageName());
        if (drawableResourceId == 0) {
            Log.w("ViewUtils", "Missing drawable resource with name: " + resourceName + ", returning NULL instead!");
        } else {
            // ContextCompat resolves the drawable against the theme of the given context.
            resultDrawable = ContextCompat.getDrawable(context, drawableResourceId);
        }
        return resultDrawable;
    }

    /**
     * Returns a color int associated with the resource name.
     * If no resource is found with a given name, the method returns Color.WHITE.
     *
     * @param resourceName Name of the resource
     * @param context      Current context
     * @return Color int value of the resource or Color.WHITE if no resource is found
     */
    private static int getColorResourceByName(String resourceName, Context context) {
        // A missing color yields white, so an absent bank color shows as white instead of failing.
        int colorResult = Color.WHITE;
        int identifier = context.getResources().getIdentifier(resourceName, ResourceType.color.toString(), context.getPackageName());
        if (identifier == 0) {
            Log.w("ViewUtils", "Missing color resource with name: " + resourceName + ", returning Color.WHITE instead!");
        } else {
            colorResult = ContextCompat.getColor(context, identifier);
        }
        return colorResult;
    }

    /**
     * Returns a color int associated with the bank name and the given color pattern.
     * Depending on the pattern, we can return a foreground or background color.
     *
     * @param bankName     Name of the bank
     * @param colorPattern Pattern of the color resource
     * @param context      Current context
     * @return Color int value of the resource
     */
    private static int getBankColor(String bankName, String colorPattern, Context context) {
        // Lower-cased before formatting, e.g. "Demo" with "%s_bank_header_background" looks up
        // "demo_bank_header_background". toLowerCase uses the default locale, and a null bankName
        // throws NullPointerException.
        bankName = bankName.toLowerCase();
        // colorPattern must contain exactly one %s, which receives the lower-cased bank name.
        String resourceKey = String.format(colorPattern, bankName);
        return getColorResourceByName(resourceKey, context);
    }

    /**
     * Returns a text color for the bank.
     *
     * @param bankName Name of the bank
     * @param context  Current context
     * @return Color int value of the resource
     */
    public static int getBankTextColor(String bankName, Context context) {
        return getBankColor(bankName, "%s_bank_textColor", context);
    }

    /**
     * Returns a sub-text color for the bank.
     *
     * @param bankName Name of the bank
     * @param context  Current context
     * @return Color int value of the resource
     */
    public static int getBankSubTextColor(String bankName, Context context) {
        // Unlike the other bank colors, this key has no "_bank" part, e.g. "demo_common_text".
        return getBankColor(bankName, "%s_common_text", context);
    }

    /**
     * Returns a text background color for the bank.
     *
     * @param bankName Name of the bank
     * @param context  Current context
     * @return Color int value of the resource
     */
    public static int getBankTextBackColor(String bankName, Context context) {
        return getBankColor(bankName, "%s_bank_background", context);
    }

    /**
     * Returns a sub-text background color for the bank.
     *
     * @param bankName Name of the bank
     * @param context  Current context
     * @return Color int value of the resource
     */
    public static int getBankSubTextBackColor(String bankName, Context context) {
        return getBankColor(bankName, "%s_bank_background_2", context);
    }

    /**
     * Returns a header color for the bank.
     *
     * @param bankName Name of the bank
     * @param context  Current context
     * @return Color int value of the resource
     */
    public static int getBankHeaderColor(String bankName, Context context) {
        return getBankColor(bankName, "%s_bank_header_background", context);
    }

    /**
     * Returns a button text color for the bank.
     *
     * @param bankName Name of the bank
     * @param context  Current context
     * @return Color int value of the resource
     */
    public static int getBankButtonTextColor(String bankName, Context context) {
        return getBankColor(bankName, "%s_bank_button_text", context);
    }

    /**
     * Returns a bank title associated with the bank name.
     * If no resource is found with a given name, the method returns null.
     *
     * @param bankName Name of the bank
     * @param context  Current context
     * @return String value of the resource
     */
    public static String getBankTitle(String bankName, Context context) {
        // Uses the same lower-casing as getBankColor. A missing title gives null from
        // getStringResourceByName.
        bankName = bankName.toLowerCase();
        String resourceKey = String.format("%s_bank_title", bankName);
        return getStringResourceByName(resourceKey, context);
    }

    /**
     * Returns a bank header associated with the bank name.
     * If no resource is found with a given name, the method returns null.
     *
     * @param bankName Name of the bank
     * @param context  Current context
     * @return Drawable of the resource
     */
    public static Drawable getBankHeader(String bankName, Context context) {
        // Drawable keys follow "<bank>_bank_header", "<bank>_bank_welcome" and "<bank>_bank_icon".
        // Each returns null when the drawable is absent.
        bankName = bankName.toLowerCase();
        String resourceKey = String.format("%s_bank_header", bankName);
        return getDrawableResourceByName(resourceKey, context);
    }

    /**
     * Returns a bank welcome image associated with the bank name.
     * If no resource is found with a given name, the method returns null.
     *
     * @param bankName Name of the bank
     * @param context  Current context
     * @return Drawable of the resource
     */
    public static Drawable getBankWelcomeImage(String bankName, Context context) {
        bankName = bankName.toLowerCase();
        String resourceKey = String.format("%s_bank_welcome", bankName);
        return getDrawableResourceByName(resourceKey, context);
    }

    /**
     * Returns a bank icon associated with the bank name.
     * If no resource is found with a given name, the method returns null.
     *
     * @param bankName Name of the bank
     * @param context  Current context
     * @return Drawable of the resource
     */
    public static Drawable getBankIcon(String bankName, Context context) {
        bankName = bankName.toLowerCase();
        String resourceKey = String.format("%s_bank_icon", bankName);
        return getDrawableResourceByName(resourceKey, context);
    }


    /**
     * Returns a string representation of the month name associated with the given date.
     *
     * @param date Date for which we want the month name
     * @return The name of the month for the given date
     */
    public static String getMonthName(Date date, Context context) {
        int month = DateTimeUtils.getMonth(date);
        // The array is indexed with month - 1, so month 1 maps to the first entry. There is no
        // range check here, and a value outside 1-12 throws ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.month_names)[month - 1];
    }

    /**
     * Returns a string representation of the month name followed by the given year.
     * If month is not in the valid range of values, the method returns an empty string.
     *
     * @param date Date for which we want the month name and year
     * @return String containing {monthName} {year}
     */
    public static String getMonthNameWithYear(Date date, Context context) {
        int month = DateTimeUtils.getMonth(date);
        int year = DateTimeUtils.getYear(date);
        //Months are numbered 1-12
        if (month < 1 || month > 12) {
            // An out-of-range month gives an empty string rather than an exception, and the year
            // is dropped as well.
            return "";
        }
        // The result is the month name, one space, then the year as a plain number without
        // grouping.
        return context.getResources().getStringArray(R.array.month_names)[month - 1] + " " + year;
    }

    public static Drawable getIcon(String path) {
        return null;
    }


}
