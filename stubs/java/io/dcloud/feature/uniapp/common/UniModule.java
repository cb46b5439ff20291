// Stand-in for the uni-app runtime's module base class, which is not served: only what the plug-in calls.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    /** Set by the host when it creates the module; its context is the Activity that the module runs in. */
    public UniSDKInstance mUniSDKInstance;
}
