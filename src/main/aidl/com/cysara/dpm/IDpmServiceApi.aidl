package com.cysara.dpm;

/**
 * The DPM API that clients reach through the "dpmservice" registration.
 * Return values are DpmVndrService's DPM_RET_* codes.
 */
interface IDpmServiceApi {
    int updateFdConfigParams(int delayTime, int screenOnTime, int screenOffTime, int tetheringTime);
    int updateFdConfigParamsXSlot(int slotId, int delayTime, int screenOnTime, int screenOffTime,
            int tetheringTime);
    int setTCMFeature(int value);
    int getTCMFeatureEnabled();
}
