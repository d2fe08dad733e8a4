// Stand-in (stubs/): a struct of the vendor DPM HAL's HIDL interface, written from its callers;
// the real one ships with the vendor image.
package vendor.qti.hardware.dpmservice.V1_0;

public final class RatInfo {
    public int nwType;
    public int nwState;
    public int nwSubType;
    public String ipAddrV4 = "";
    public String ipAddrV6 = "";
    public String ifNameV4 = "";
    public String ifNameV6 = "";
}
