package com.cysara.testing;

import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSubscriptionManager;

/** Test helper: the host's SubscriptionManager, where an active subscription's id is active. */
@Implements(SubscriptionManager.class)
public class ShadowActiveSubscriptionManager extends ShadowSubscriptionManager {
    @Implementation
    protected boolean isActiveSubId(int subId) {
        return getActiveSubscriptionInfo(subId) != null;
    }
}
