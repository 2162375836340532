// Stand-in for the Flutter embedding (an engine, not rebuilt here): where the module's bundle lies.
package io.flutter.view;

public class FlutterMain {
    public static String findAppBundlePath() {
        return "flutter_assets";
    }
}
