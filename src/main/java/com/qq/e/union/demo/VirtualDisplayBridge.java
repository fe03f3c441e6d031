package com.qq.e.union.demo;

import com.unity3d.player.UnityPlayer;

/**
 * Hands the full-screen ad activity's events to the game, to the same Unity object as every other
 * ad message of this package.
 */
public class VirtualDisplayBridge {

    public static void notifyFromActivity(String event, String data) {
        UnityPlayer.UnitySendMessage("NativeADHelper", event, data);
    }
}
