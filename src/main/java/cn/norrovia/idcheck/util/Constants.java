/*
 * Holds the shared empty string that message lookups return for unknown codes.
 */
package cn.norrovia.idcheck.util;

public class Constants {

    /**
     * 空串
     */
    public static final String EMPTY = "";
}
