/*
 * Lets MwqemVndrApp drive either the AIDL or the HIDL adapter binding.
 */
package com.cysara.mwqemservice;

public interface MwqemVndrInterface {
    boolean sendMwqemRatInfo(MwqemRatInfoApp mwqemRatInfo);
    boolean connect();
    boolean disconnect();
}
