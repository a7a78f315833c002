package com.mivitro.jninative;

import android.content.Context;

/**
 * Stand-in for the maker's native render and encode library (a JNI .so that is not available).
 * Its app registration is a licence check of that library: the stand-in always refuses it.
 */
public class XRender {
    public static void init(Context context) {
    }

    /** Always refuses: no key or signature is accepted. */
    public static boolean registerApp(String appKey, String signature) {
        return false;
    }
}
