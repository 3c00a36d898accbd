/*
 * The empty validateServiceIntent replaces the shadow's check, so tests naming this shadow in
 * @Config can start and bind services through implicit, action-only intents without an exception.
 */
package com.tortenex.testing;

import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric 4.18.1's ShadowContextImpl rejects implicit service intents whatever the targetSdkVersion;
 * real Android only warns when targetSdkVersion < 21. This shadow restores that leniency.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class LenientServiceIntentShadow extends ShadowContextImpl {
    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        // allow implicit intents (pre-Lollipop target behaviour)
    }
}
