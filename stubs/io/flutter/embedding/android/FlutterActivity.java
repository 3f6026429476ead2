// Stand-in for the Flutter embedding's io.flutter.embedding.android.FlutterActivity (not served by
// a registry): an Activity that creates its FlutterEngine in onCreate. The Flutter UI itself is not
// drawn; the activity shows an empty view, and the Dart side is played through
// getFlutterEngine().getDartExecutor().getDartSideMessenger().
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        setContentView(new FrameLayout(this));
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
