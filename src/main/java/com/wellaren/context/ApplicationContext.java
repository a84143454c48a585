/*
 * Application object that builds the shared settings, account store and credential store once per
 * process, before any activity runs; activities reach them by casting getApplicationContext().
 * Settings come first because the account store reads them. An unreadable settings file stops the
 * app start with an IllegalStateException. Fresco is set up here so image views work from the
 * first screen.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.wellaren.manager.AccountStore;
import com.wellaren.manager.CredentialStore;

public class ApplicationContext extends Application {
    public Settings settings;
    public AccountStore accountStore;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            settings = Settings.load(this);
        } catch (Exception ex) {
            throw new IllegalStateException("assets/settings.json cannot be read", ex);
        }
        accountStore = new AccountStore(settings);
        credentialStore = new CredentialStore(this);
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .build());
    }
}
