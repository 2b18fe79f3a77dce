/*
 * Extends StopActivity with empty pause and resume hooks and a public method that ends the
 * activity.
 */
package com.aldenor.orpheodroidui.stop.unity;

import android.os.Bundle;

import com.aldenor.orpheodroidui.stop.StopActivity;

public class StopUnityActivity extends StopActivity {

    public StopUnityActivity(){
        super();
    }

    public void pause(){

    }

    public void resume(){

    }

    /**
     * Exposes finish() publicly so outside callers can close this screen.
     */
    public void finishActivity(){
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
