// Stand-in for the uni-app runtime's module base class, which is not served: only what the plug-in calls.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    /** Set by the host when it creates the module; its context is the Activity that the module runs in. */
    public UniSDKInstance mUniSDKInstance;

    /** Called by the host with the result of an activity that the module started for a result. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
