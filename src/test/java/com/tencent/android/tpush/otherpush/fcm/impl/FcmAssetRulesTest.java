/*
 * Checks how registerPush uses google-services.json from the context's assets. With no file,
 * nothing is registered and no Firebase app is made. With a file that has no firebase_url,
 * registration succeeds, the sender id comes from project_number and a token is available.
 * withAsset builds such a context: it writes the JSON into a temporary zip under assets/, adds
 * that zip as an asset path to a new AssetManager, and wraps the app so that getResources returns
 * resources built on it.
 */
package com.tencent.android.tpush.otherpush.fcm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmAssetRulesTest {

    /** The app as installed with these assets (none when json is null). */
    static Context withAsset(final Application app, String json) throws Exception {
        // Made by reflection, as the no-argument constructor is not public; when json is null no
        // path is added, so the file is absent.
        final AssetManager assets = AssetManager.class.newInstance();
        if (json != null) {
            File apk = File.createTempFile("assets", ".apk");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                // Assets sit under assets/ inside an apk, so this entry is read as the asset
                // google-services.json.
                zip.putNextEntry(new ZipEntry("assets/google-services.json"));
                zip.write(json.getBytes("UTF-8"));
            }
            assets.addAssetPath(apk.getPath());
        }
        final Resources res = new Resources(assets, app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration());
        // Only getResources is overridden; getAssets still goes to the app, so only the returned
        // resources see the new file.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    @Test
    public void aMissingAssetStopsAndAMissingFirebaseUrlIsNotNeeded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OtherPushImpl.registerPush(withAsset(app, null));
        assertFalse(OtherPushImpl.isRegister(app));
        // The failed attempt made no Firebase app, so get(0) below is the one this registration
        // makes.
        assertTrue(FirebaseApp.getApps(app).isEmpty());

        String noUrl = "{\"project_info\":{\"project_number\":\"123456789012\",\"project_id\":\"example-app\"},"
                + "\"client\":[{\"client_info\":{\"mobilesdk_app_id\":\"1:123456789012:android:0a1b\"},"
                + "\"api_key\":[{\"current_key\":\"AIzaSyExample\"}]}]}";
        Context context = withAsset(app, noUrl);
        OtherPushImpl.registerPush(context);
        assertTrue(OtherPushImpl.isRegister(context));
        // Asked through the app rather than the wrapper, since Firebase apps are kept for the
        // whole process.
        assertEquals("123456789012", FirebaseApp.getApps(app).get(0).getOptions().getGcmSenderId());
        assertNotNull(OtherPushImpl.getToken(context));
    }
}
