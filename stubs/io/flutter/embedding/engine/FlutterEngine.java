// Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterEngine (not served by a
// registry): holds the DartExecutor whose messengers carry the channel messages.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
