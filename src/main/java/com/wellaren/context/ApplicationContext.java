/*
 * Sets up the process-wide objects every screen reaches by casting getApplication(). It reads
 * settings.json into appConfig, creates the shared ForumStorage and CredentialStore, then
 * initializes Fresco. appConfig must be set before any ForumStorage request, because request reads
 * the forum url from it.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.ForumStorage;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class ApplicationContext extends Application {
    public AppConfig appConfig;
    public ForumStorage forumStorage;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            InputStream in = getAssets().open("settings.json");
            // The \A delimiter makes next() return the whole stream as one token. An empty file
            // throws NoSuchElementException, which the catch below also wraps.
            appConfig = new AppConfig(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
            in.close();
        } catch (Exception ex) {
            throw new IllegalStateException("assets/settings.json cannot be read", ex);
        }
        // Created after appConfig so the storage's requests find the url.
        forumStorage = new ForumStorage(this);
        credentialStore = new CredentialStore(this);

        ImagePipelineConfig.Builder images = ImagePipelineConfig.newBuilder(this);
        // Under Robolectric there are no native libraries: images go through Java buffers.
        if ("robolectric".equals(Build.FINGERPRINT)) {
            SoLoader.setInTestMode();
            images.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        }
        Fresco.initialize(this, images.build());
    }

    /** The screens start activities from here, outside any activity, so each gets a new task. */
    @Override
    public void startActivity(Intent intent) {
        // Without this flag Android rejects starting an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
