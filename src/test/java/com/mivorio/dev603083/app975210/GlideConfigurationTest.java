/*
 * Checks that Glide decodes an opaque JPEG as ARGB_8888 in this app. The test writes a small JPEG
 * into the cache directory, loads it through Glide into a fixed-size target, runs the main looper
 * until the bitmap arrives, and then asserts the bitmap's config.
 */
package com.mivorio.dev603083.app975210;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideReadsTheModuleFromTheManifestAndDecodesArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File jpeg = new File(context.getCacheDir(), "opaque.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // An RGB_565 bitmap has no alpha, so the 16×16 JPEG written here at quality 90 is
            // opaque.
            Bitmap.createBitmap(16, 16, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A one-element array, so the anonymous target can hand the bitmap back to the waiting
        // loop below.
        final Bitmap[] decoded = new Bitmap[1];
        // skipMemoryCache(true) makes Glide decode the file rather than reuse a cached bitmap. The
        // 16×16 target matches the source size.
        Glide.with(context).load(jpeg).asBitmap().skipMemoryCache(true).into(new SimpleTarget<Bitmap>(16, 16) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = resource;
            }
        });
        // Glide delivers its result through the main looper, so this loop idles that looper until
        // the callback fires or 10 seconds pass. On timeout decoded[0] stays null and the
        // assertion fails.
        long end = System.currentTimeMillis() + 10000;
        while (decoded[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // An opaque JPEG decodes as RGB_565 under Glide 3's default format.
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
