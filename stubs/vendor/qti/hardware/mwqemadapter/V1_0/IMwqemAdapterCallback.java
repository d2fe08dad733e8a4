// Stand-in (stubs/): the callback of the vendor MWQEM adapter's HIDL interface, written from its
// callers; the real one ships with the vendor image. Its Stub is a plain class: HwBinder's
// natives don't run under the host.
package vendor.qti.hardware.mwqemadapter.V1_0;

import java.util.ArrayList;

public interface IMwqemAdapterCallback {
    void registerForNetwork();

    void installMwqemIpTableRulesWCmd(int cmd);

    void installMwqemIpTableRulesWUidList(int cmd, ArrayList<Integer> uidList);

    void installMwqemIpTableRulesWRuleInfo(int cmd, MwqemIpTableInfo ruleInfo);

    abstract class Stub implements IMwqemAdapterCallback {
    }
}
