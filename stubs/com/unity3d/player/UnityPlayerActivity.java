// Stand-in for the Unity engine's UnityPlayerActivity (com.unity3d.player), which comes only with a
// Unity-exported project: a plain Activity for the game's MainActivity to extend; it adds nothing.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's, which runs the game.
 */
public class UnityPlayerActivity extends Activity {
}
