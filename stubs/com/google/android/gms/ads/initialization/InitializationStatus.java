package com.google.android.gms.ads.initialization;

/** Stand-in for the Google Mobile Ads SDK type of the same name: no adapter reports a status. */
public class InitializationStatus {
}
