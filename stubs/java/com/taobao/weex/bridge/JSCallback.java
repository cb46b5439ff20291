// Stand-in for the weex runtime's JS callback, which is not served.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers the JS caller once; the callback is released after it. */
    void invoke(Object data);

    /** Answers the JS caller and keeps the callback for further answers. */
    void invokeAndKeepAlive(Object data);
}
