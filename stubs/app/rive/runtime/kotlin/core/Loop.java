// Stand-in for the Rive runtime (a renderer, not rebuilt here).
package app.rive.runtime.kotlin.core;

public enum Loop {ONESHOT, LOOP, PINGPONG, AUTO}
