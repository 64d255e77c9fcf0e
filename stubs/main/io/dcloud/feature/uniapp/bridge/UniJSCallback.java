package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the uni-app host SDK: hands a result back to the JavaScript caller. */
public interface UniJSCallback {
    void invoke(Object data);
}
