// Stand-in (stubs/): a struct of the vendor DPM HAL's HIDL interface, written from its callers;
// the real one ships with the vendor image.
package vendor.qti.hardware.dpmservice.V1_0;

public final class FdConfigParamsInfo {
    public int delayTime;
    public int screenOnTime;
    public int screenOffTime;
    public int tetheringTime;
}
