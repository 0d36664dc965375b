// Stand-in for Unity's UnityPlayerActivity: the host engine is not rebuilt, this is a plain Activity.
package com.unity3d.player;

/**
 * Empty here, unlike Unity's, which creates its player view.
 */
public class UnityPlayerActivity extends android.app.Activity {
}
