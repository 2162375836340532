/*
 * Spreads copies of one Rive animation over a screen and plays them one at a time in random order.
 * `init` stacks a full-size overlay on the content. `addAnimationsRandom` places views in that
 * overlay and keeps them in a list. `playRandomOrder` posts each play to a main-thread handler
 * with growing delays. `stopAll` cancels the plays still pending and stops every view. Set the
 * delay before calling `playRandomOrder`.
 */
package com.quameto.riveanimationext;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import app.rive.runtime.kotlin.RiveAnimationView;
import app.rive.runtime.kotlin.core.Direction;
import app.rive.runtime.kotlin.core.Loop;

/**
 * Plays several copies of one Rive animation at random places over a screen, one after another.
 */
public class RiveAnimation {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final List<RiveAnimationView> animations = new ArrayList<>();
    private final FrameLayout overlay;
    private long animationDelay;

    public RiveAnimation(Context context) {
        this.context = context;
        overlay = new FrameLayout(context);
    }

    /**
     * Puts the content under a layer for the animations and returns the view to show.
     */
    public View init(View content) {
        FrameLayout root = new FrameLayout(context);
        root.addView(content);
        // Added after the content, so the overlay is drawn on top of it.
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    public void setAnimationDelay(long delay) {
        animationDelay = delay;
    }

    /**
     * Adds count animations of width x height, each placed at random inside maxDim x minDim.
     */
    public void addAnimationsRandom(int rawRes, int count, int width, int height, int maxDim, int minDim) {
        for (int i = 0; i < count; i++) {
            RiveAnimationView view = new RiveAnimationView(context);
            view.setRiveResource(rawRes);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            // `Math.max(1, …)` keeps `nextInt`'s bound positive. For example, with `maxDim` 100
            // and `width` 120 the margin is always 0.
            params.leftMargin = random.nextInt(Math.max(1, maxDim - width));
            params.topMargin = random.nextInt(Math.max(1, minDim - height));
            overlay.addView(view, params);
            animations.add(view);
        }
    }

    public void playRandomOrder() {
        List<RiveAnimationView> order = new ArrayList<>(animations);
        Collections.shuffle(order, random);
        for (int i = 0; i < order.size(); i++) {
            RiveAnimationView view = order.get(i);
            // The i-th view in shuffled order starts after i times the delay. For example, a 200
            // ms delay gives 0, 200 and 400 ms.
            handler.postDelayed(() -> view.play(Loop.ONESHOT, Direction.FORWARDS, true), i * animationDelay);
        }
    }

    public void stopAll() {
        // A null token removes every callback on this handler, so no scheduled play still starts.
        handler.removeCallbacksAndMessages(null);
        for (RiveAnimationView view : animations)
            view.stop();
    }
}
