package com.minevo.connectors;

/**
 * Combination constants describing the connector.
 */
public class Manifest {
    /**
     * These are not final, so any class can reassign them.
     */
    public static String VERSION="1.2.3";
    public static String BUILD="270549";
}
