// Stand-in (stubs/gms): the Play services result codes that Z5 reads; written from Z5's callers.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
