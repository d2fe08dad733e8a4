// Stand-in (stubs/): a struct of the vendor MWQEM adapter's HIDL interface, written from its
// callers; the real one ships with the vendor image.
package vendor.qti.hardware.mwqemadapter.V1_0;

public final class MwqemIpTableInfo {
    public String ifName = "";
    public String fwmark = "";
    public String routeTable = "";
    public float ifaceRatio;
}
