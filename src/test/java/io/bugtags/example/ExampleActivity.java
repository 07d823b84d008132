/*
 * An activity whose only view is a clickable button. It reports each resume and pause to the SDK,
 * and hands each touch to the SDK before the activity dispatches it.
 */
package io.bugtags.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;

import io.bugtags.library.Bugtags;

/**
 * The example host's activity: it forwards resume, pause and touches to the SDK.
 */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setText("Hello");
        button.setClickable(true);
        setContentView(button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bugtags.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugtags.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The SDK is called before super, so it sees every touch even when a view consumes it; the
        // returned value comes from super alone.
        Bugtags.onDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }
}
