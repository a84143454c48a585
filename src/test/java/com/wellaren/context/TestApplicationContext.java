package com.wellaren.context;

import com.facebook.soloader.SoLoader;

/** The app under Robolectric, where SoLoader has no native libraries to load. */
public class TestApplicationContext extends ApplicationContext {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
