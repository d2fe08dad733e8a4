/*
 * Holds the WWAN state that the vendor interfaces copy field by field into the HAL WwanInfo
 * struct. The constructor gives empty strings for text fields, -1 for subType and apn, 0 for
 * roaming, and code 5 (UNKNOWN) for networkState.
 */
package com.cysara.dpmservice;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * {@hide}
 */

public class DpmWwanInfo {
      String ipAddrV4;
      String ipAddrV6;
      String ifNameV4;
      String ifNameV6;
      int networkType;
      int networkState;
      int subType;
      int roaming;
      int apn;
      String mccMnc;

     public DpmWwanInfo() {

      ipAddrV4 = "";
      ipAddrV6 = "";
      ifNameV4 = "";
      ifNameV6 = "";
      networkType = -1;
      networkState = NetworkStateToInt(NetworkInfo.State.UNKNOWN);
      subType = -1;
      roaming = 0;
      apn = -1;
      mccMnc = "";
      // Overrides the -1 assigned above, so networkType starts as ConnectivityManager.TYPE_MOBILE.
      networkType = ConnectivityManager.TYPE_MOBILE;
     }

     /**
      * Maps each listed NetworkInfo.State to a code from 0 for CONNECTING to 5 for UNKNOWN; any
      * other state leaves -1.
      */
     private int NetworkStateToInt(NetworkInfo.State state) {
     int type = -1;
     switch(state) {
            case CONNECTING: type = 0;
                            break;

            case CONNECTED: type = 1;
                            break;

            case SUSPENDED: type = 2;
                            break;

            case DISCONNECTING: type = 3;
                            break;

            case DISCONNECTED: type = 4;
                            break;

            case UNKNOWN: type = 5;
                            break;

            default: break;
          }
     return type;
     }

}
