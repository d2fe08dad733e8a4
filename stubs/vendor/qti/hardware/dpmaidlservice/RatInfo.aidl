// Stand-in (stubs/): a parcelable of the vendor DPM HAL's AIDL interface, written from its
// callers; the real one ships with the vendor image.
package vendor.qti.hardware.dpmaidlservice;

parcelable RatInfo {
    int nwType;
    int nwState;
    int nwSubType;
    String ipAddrV4;
    String ipAddrV6;
    String ifNameV4;
    String ifNameV6;
}
