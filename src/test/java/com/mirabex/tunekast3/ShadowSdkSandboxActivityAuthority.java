/*
 * A static shadow that answers false for every context and intent. isInAndroidSdk = false lets
 * @Implements name this class, which lies outside the public SDK.
 */
package com.mirabex.tunekast3;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host gap: Robolectric has no system context for this check, which an embedded activity's launch
 * makes. No intent here is for the SDK sandbox.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
