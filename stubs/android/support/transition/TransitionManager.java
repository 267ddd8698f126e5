// Stand-in for android.support.transition.TransitionManager (support transition library, not to
// be had as a jar): hands on to the framework TransitionManager.
package android.support.transition;

import android.view.ViewGroup;

public class TransitionManager {

    public static void beginDelayedTransition(ViewGroup sceneRoot) {
        android.transition.TransitionManager.beginDelayedTransition(sceneRoot);
    }
}
