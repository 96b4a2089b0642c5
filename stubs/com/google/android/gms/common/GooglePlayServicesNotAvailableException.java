// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (not available here).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
