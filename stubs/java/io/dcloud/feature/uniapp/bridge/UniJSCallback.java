// Stand-in for the uni-app runtime's JS callback, which is not served. The plug-in hands these to
// JSCallback parameters, so this one is a JSCallback too.
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
