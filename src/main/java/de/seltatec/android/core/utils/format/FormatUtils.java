/*
 * Turns a byte count into text by dividing by 1024 until the value fits a unit: 12,900,000 bytes
 * become 12,597.7 KB, then 12.3 MB, and print as "12,3 MB" with a German decimal comma.
 */
package de.seltatec.android.core.utils.format;

import java.util.Locale;

public class FormatUtils
{
    /**
     * Sizes in German notation with the largest fitting unit, e.g. "12,3 MB".
     */
    public static String formatFileSize(long bytes)
    {
        if(bytes < 1024)
        {
            return bytes + " B";
        }

        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;

        while(size >= 1024 && unit < units.length - 1)
        {
            size /= 1024;
            unit++;
        }

        return String.format(Locale.GERMANY, "%.1f %s", size, units[unit]);
    }
}
