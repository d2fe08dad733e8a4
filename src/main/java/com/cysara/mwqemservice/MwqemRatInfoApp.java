package com.cysara.mwqemservice;

/**
 * Field holder with the same defaults as MwqemApp's nested class.
 */
public class MwqemRatInfoApp {
    String ipAddrV4 = "";
    String ipAddrV6 = "";
    String ifNameV4 = "";
    String ifNameV6 = "";
    int networkType = 1;
    int networkState = -1;
    long netHandle = -1;
}
