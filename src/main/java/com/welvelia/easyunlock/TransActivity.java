package com.welvelia.easyunlock;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * TransActivity - Transparent activity that UnlockService starts when waking the screen through
 * PowerManager fails: its window turns the screen on over the lock screen, then it finishes.
 */
public class TransActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("fromService", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The window has been shown, and with it the screen turned on.
        finish();
    }
}
