// Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services need a
// repair the user can make. The stand-ins never need one, so nothing throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
