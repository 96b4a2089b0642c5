/*
 * Holds the app's two custom permission names as string constants for messaging receivers.
 */
package com.mivefen.juliet;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.mivefen.juliet.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.mivefen.juliet.permission.RECEIVE_ADM_MESSAGE";
    }
}
