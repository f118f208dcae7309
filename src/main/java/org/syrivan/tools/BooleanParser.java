package org.syrivan.tools;

/**
 * A class to parse a string/integer to a boolean value
 *
 */
public class BooleanParser
{
    /**
     * Parse the value of a string to a boolean value. 
     * Accepted values are "true","vrai","yes","oui","1","false","faux","non","0" 
     * Case insensitive. Invalid or other values result in the default value.
     * 
     * @param value The value to parse
     * @param defaultValue The default value
     * @return The boolean value or defaultValue
     */
    public static Boolean parseBoolean(String value, Boolean defaultValue)
    {
        try {
            if (value != null) {
                // Surrounding whitespace is ignored, so " Oui " parses as true; null, empty or
                // blank values fall through to defaultValue.
                value = value.trim();
                if (value.length() > 0) {
                    // Only these ten spellings are recognised, case-insensitively; anything else,
                    // such as "2" or "y", returns defaultValue, which may itself be null.
                    if (value.equalsIgnoreCase("true")) {
                        return true;
                    } else if (value.equalsIgnoreCase("false")) {
                        return false;
                    } else if (value.equalsIgnoreCase("yes")) {
                        return true;
                    } else if (value.equalsIgnoreCase("no")) {
                        return false;
                    } else if (value.equalsIgnoreCase("vrai")) {
                        return true;
                    } else if (value.equalsIgnoreCase("faux")) {
                        return false;
                    } else if (value.equalsIgnoreCase("oui")) {
                        return true;
                    } else if (value.equalsIgnoreCase("non")) {
                        return false;
                    } else if (value.equalsIgnoreCase("1") ) {
                        return true;
                    } else if (value.equalsIgnoreCase("0")) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
        }
        return defaultValue;
    }
}
