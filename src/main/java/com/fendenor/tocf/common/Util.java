package com.fendenor.tocf.common;

import java.util.StringTokenizer;

/**
 * String helpers shared by the appenders
 */
public class Util {

    public static String emptyIfNull(String sValue)
    {
        return (sValue == null) ? "" : sValue;
    } // emptyIfNull

    /**
     * Splits sValue on each character of sSeparator; empty items are skipped,
     * the others trimmed when bTrim is true
     */
    public static String[] stringToStrArray(String sValue, String sSeparator, boolean bTrim)
    {
        StringTokenizer stItems = new StringTokenizer(emptyIfNull(sValue), sSeparator);
        String[] tsRes = new String[stItems.countTokens()];

        for (int i = 0; i < tsRes.length; i++)
        {
            tsRes[i] = bTrim ? stItems.nextToken().trim() : stItems.nextToken();
        }
        return tsRes;
    } // stringToStrArray

    public static String strArrayToString(String[] tsValues, String sSeparator)
    {
        StringBuffer sbRes = new StringBuffer();

        for (int i = 0; i < tsValues.length; i++)
        {
            if (i > 0)
            {
                sbRes.append(sSeparator);
            }
            sbRes.append(tsValues[i]);
        }
        return sbRes.toString();
    } // strArrayToString
}
