// Stand-in for the ad SDK (an ad service, not rebuilt here): the process-wide test switches.
package com.qq.e.adnet;

public class ProductConfig {
    public static volatile boolean testAdCgiOn;
    public static volatile boolean testControlServerOn;
    public static volatile boolean testHippyJsBundleServerOn;
    public static volatile boolean testHippyTemplateServerOn;
}
