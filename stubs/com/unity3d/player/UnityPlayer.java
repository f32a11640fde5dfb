// Stand-in for the Unity engine's player class: the engine sets currentActivity to the activity
// it runs in before it calls the plug-in. Only the member the plug-in reads is here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
