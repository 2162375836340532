// Stand-in for the Rive runtime (a renderer, not rebuilt here): a plain view that keeps whether it
// is playing, and draws nothing; a one-shot play ends after one second.
package app.rive.runtime.kotlin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.rive.runtime.kotlin.core.Direction;
import app.rive.runtime.kotlin.core.Loop;

public class RiveAnimationView extends View {
    private boolean playing;
    private final Runnable end = () -> playing = false;

    public RiveAnimationView(Context context) {
        super(context);
    }

    public RiveAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRiveResource(int resId) {
    }

    public void play(Loop loop, Direction direction, boolean settleInitialState) {
        playing = true;
        removeCallbacks(end);
        if (loop == Loop.ONESHOT)
            postDelayed(end, 1000);
    }

    public void stop() {
        removeCallbacks(end);
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }
}
