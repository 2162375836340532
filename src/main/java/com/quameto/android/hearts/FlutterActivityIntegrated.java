package com.quameto.android.hearts;

import io.flutter.embedding.android.FlutterActivity;

/**
 * The screen that shows the Flutter module on the cached engine.
 */
public class FlutterActivityIntegrated extends FlutterActivity {
}
