// Stand-in for the Flutter embedding (an engine, not rebuilt here).
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {
    public enum BackgroundMode {opaque, transparent}
}
