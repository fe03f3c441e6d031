// Stand-in for the Unity engine's player (the host of this app): a plain view that logs what the
// engine would be told. It runs no engine. UnitySendMessage logs, under the tag "Unity", each
// message that the game's scripts would receive.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }

    public void resume() {
        Log.i(TAG, "player resume");
    }

    public void pause() {
        Log.i(TAG, "player pause");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "player windowFocusChanged " + hasFocus);
    }
}
