// Stand-in (stubs/): a parcelable of the vendor DPM HAL's AIDL interface, written from its
// callers; the real one ships with the vendor image.
package vendor.qti.hardware.dpmaidlservice;

parcelable SuplStateInfo {
    int suplState;
}
