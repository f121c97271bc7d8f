package com.zensara.easyrote;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow: SDK 35's ActivityThread.performLaunchActivity asks SdkSandboxActivityAuthority
 * whether an intent is an SDK-sandbox activity, with a system context that Robolectric leaves null.
 * Only LocalActivityManager.startActivity (TabhostActivity's tabs) goes that way. No activity here
 * is an SDK-sandbox activity, so the answer is false. Registered in robolectric.properties.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
    isInAndroidSdk = false, minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Always false: no activity launched here is an SDK-sandbox one, so launching goes on as
        // for any ordinary activity and the null system context is never needed.
        return false;
    }
}
