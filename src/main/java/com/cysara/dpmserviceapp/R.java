package com.cysara.dpmserviceapp;

public final class R {
    public static final class string {
        public static final int desc=0x7f010000;
        public static final int label=0x7f010001;
    }
}
