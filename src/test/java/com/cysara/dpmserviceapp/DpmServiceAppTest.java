package com.cysara.dpmserviceapp;

import static com.cysara.testing.Device.boot;
import static com.cysara.testing.Device.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.ServiceManager;

import com.cysara.testing.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DpmServiceAppTest {
    @Test
    public void bootStartsServiceWithVendorFlag() {
        Device.aidlHal();
        props("persist.vendor.dpm.vndr.feature=1");
        assertNotNull(boot());
        assertEquals("com.cysara.dpmservice.DpmVndrService",
                ServiceManager.getService("dpmservice").getClass().getName());
    }
}
