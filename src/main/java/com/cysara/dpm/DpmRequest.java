package com.cysara.dpm;

import android.os.Parcel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One request to the dpmd daemon. The parcel starts with the request code and a serial number,
 * so that dpmd can tell requests apart; the caller writes the payload after them.
 */
public final class DpmRequest {
    private static final AtomicInteger sNextSerial = new AtomicInteger(1);

    public final Parcel mp;

    private DpmRequest(Parcel parcel) {
        mp = parcel;
    }

    public static DpmRequest obtain(int request) {
        DpmRequest rr = new DpmRequest(Parcel.obtain());
        rr.mp.writeInt(request);
        rr.mp.writeInt(sNextSerial.getAndIncrement());
        return rr;
    }
}
