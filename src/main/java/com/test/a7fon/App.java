/*
 * Application class that runs FonApplication's full startup first, then logs a debug line under
 * TAG_APP.
 */
package com.test.a7fon;

import android.util.Log;

import ru.pelvaFen.FonApplication;

public class App extends FonApplication {
    public static final String TAG ="TAG_APP";

    @Override
    public void onCreate() {
        super.onCreate();
            Log.d(TAG,"FonApplication 2");
    }

}
