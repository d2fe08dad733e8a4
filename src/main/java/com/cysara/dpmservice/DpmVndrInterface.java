/*
 * Declares how the DPM service reaches the vendor service; the AIDL and HIDL classes implement it.
 * connect and disconnect manage the link, and each void send pushes one state update. The two FD
 * config senders return a boolean, which both implementations set to whether the remote call
 * completed.
 */
package com.cysara.dpmservice;

import java.util.ArrayList;

/**
 * {@hide}
 */
public interface DpmVndrInterface  {

    boolean connect();
    boolean disconnect();
    public void sendWwanInfo(DpmWwanInfo dpmWwanInfo);

    public void sendScreenStateInfo(boolean screenon);

    public void sendTetheringStateInfo(boolean tethered);

    public void sendSuplStateInfo(boolean supl);

    public void sendDdsChangeInfo(int slotId);

    public boolean sendFdConfigParamsInfo(int delayTime, int screenOnTime,
                                                int screenOffTime, int tetheringTime);
    public boolean sendFdConfigParamsPerSub(int givenSlotId, int curSlotId,
                                                  int delayTime, int screenOnTime,
                                                  int screenOffTime, int tetheringTime);

    public void sendSapClientsInfo(ArrayList<String> wifiClientMacs);

    public void sendRemovedIpAddressesInfo(ArrayList<String> oldLinkProperties);

}
