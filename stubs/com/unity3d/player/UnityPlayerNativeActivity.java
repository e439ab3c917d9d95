/*
 * Stand-in for the Unity engine's UnityPlayerNativeActivity, the game's own activity, which is not
 * rebuilt here: a plain activity that the plug-in can start.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's class, this one never creates or shows a player.
 */
public class UnityPlayerNativeActivity extends Activity {
}
