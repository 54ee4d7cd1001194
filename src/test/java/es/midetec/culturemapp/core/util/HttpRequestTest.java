/*
 * Downloads a photo with a long query-string URL from the local content server, stops the server,
 * and then reads the same URL again. The second read succeeds only from the disk cache, and a
 * pixel check confirms it is the same image.
 */
package es.midetec.culturemapp.core.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ContentBackend;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Test
    public void photoWithALongUrlIsDownloadedOnceThenReadFromTheDiskCache() throws Exception {
        ContentBackend backend = ContentBackend.start(0);
        String url = backend.url() + "media/obra.png?coleccion=ria-de-bilbao&sala=astilleros&version=20261217";
        try {
            assertEquals(160, HttpRequest.loadImage(url, HttpRequest.CacheSizes.ORIGINAL).getWidth());
        } finally {
            backend.stop();
        }
        // The server is already stopped here, so this bitmap can only come from the disk cache.
        Bitmap cached = HttpRequest.loadBitmap(url, HttpRequest.CacheSizes.ORIGINAL);
        assertEquals(0xFF8E5B3A, cached.getPixel(80, 60));
    }
}
