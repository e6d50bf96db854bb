/*
 * Robolectric tests of several helpers: biometric callbacks, audio and sound playback with audio
 * focus, text to speech in pieces, bitmap drawing in each scale mode, an easing curve, and
 * page-finished reporting of the web view. Each test builds the App activity first. The tests read
 * the native calls that Engine records by name, and the record is cleared before each test.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import engine.Engine;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MobileTest {
    static final long HANDLE = 9;
    final List<Object> results = new ArrayList<>();
    /**
     * Records each result as "code:message", so the whole sequence can be compared as one list.
     */
    final AuthCallback callback = (code, message) -> results.add(code + ":" + message);

    @Before
    public void setUp() {
        Engine.calls.clear();
        Robolectric.buildActivity(App.class).setup();
    }

    @Test
    public void biometricResultReachesCallbackOrArray() {
        BiometricAuthCallback prompt = new BiometricAuthCallback(1, callback);
        prompt.onAuthenticationSucceeded(null);
        prompt.onAuthenticationError(5, "canceled");
        prompt.onAuthenticationError(10, "user canceled");
        prompt.onAuthenticationError(7, "lockout");
        CancellationSignal signal = new CancellationSignal();
        new CancelOnClickListener(signal, callback).onClick(null, 0);
        assertTrue(signal.isCanceled());
        // Success gives 0, and errors 5 and 10 give 1 with no message. Error 7 gives 2 with its
        // message, and the cancel button cancels the signal and gives 1.
        assertEquals(List.of("0:null", "1:null", "1:null", "2:lockout", "1:null"), results);

        Object[] error = new Object[2];
        // With an array instead of a callback, the error's own code and message are stored as they
        // came.
        new BiometricAuthCallback(0, error).onAuthenticationError(7, "lockout");
        assertArrayEquals(new Object[] {7, "lockout"}, error);
    }

    @Test
    public void audioEndReleasesFocusReportsPositionAndDeletesFile() throws Exception {
        // Every media source reports a duration of 12500 ms, so playback completes after that much
        // looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12500, 0));
        MultimediaToolsImpl tools = new MultimediaToolsImpl(HANDLE);
        ShadowAudioManager audio = shadowOf(tools.audioManager);
        // The bytes are written to a temp file, which exists while playback runs.
        tools.playAudio(new byte[] {1, 2, 3});
        File file = tools.tempAudioFile;
        assertTrue(file.exists());
        assertSame(tools.audioFocusListener, audio.getLastAudioFocusRequest().listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12500));
        // The end is reported with the position in whole seconds, so 12500 ms gives 12.
        assertEquals(List.of(HANDLE, 12), Engine.calls("NativePlayAudioComplete").get(0).args);
        // Completion deletes the temp file and gives up the same focus listener that was
        // requested.
        assertFalse(file.exists());
        assertSame(tools.audioFocusListener, audio.getLastAbandonedAudioFocusListener());

        // A sound uses its own focus listener and reports no native completion, so the count stays
        // at 1.
        tools.playSound("/sounds/ding.ogg");
        assertSame(tools.soundFocusListener, audio.getLastAudioFocusRequest().listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12500));
        assertSame(tools.soundFocusListener, audio.getLastAbandonedAudioFocusListener());
        assertEquals(1, Engine.calls("NativePlayAudioComplete").size());
    }

    @Test
    public void longTextIsSpokenPieceByPiece() {
        // The text is the longest length one utterance may have plus 10 characters. It is
        // therefore split into one piece of exactly that length and a 10-character rest.
        int limit = TextToSpeech.getMaxSpeechInputLength();
        MultimediaToolsImpl tools = new MultimediaToolsImpl(HANDLE);
        tools.playText("a".repeat(limit) + "b".repeat(10));
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Nothing is spoken until the speech engine reports a successful init.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of("a".repeat(limit)), speech.getSpokenTextList());
        UtteranceProgressListener progress = speech.getUtteranceProgressListener();
        // Finishing utterance "0" starts the next piece. Completion is reported only after the
        // last piece, "1", is done.
        progress.onDone("0");
        assertEquals("b".repeat(10), speech.getLastSpokenText());
        assertTrue(Engine.calls("NativeOnPlayTextComplete").isEmpty());
        progress.onDone("1");
        assertEquals(List.of(HANDLE), Engine.calls("NativeOnPlayTextComplete").get(0).args);
        // The queue of remaining pieces is empty once every piece has been spoken.
        assertTrue(tools.pendingUtterances.isEmpty());
    }

    /** A canvas that keeps what is drawn: each bitmap's size, place and paint. */
    static class RecordingCanvas extends Canvas {
        /**
         * Entries have the form "widthxheight@left,top". drawPatch keeps only the paint, so
         * nine-patch draws add no entries.
         */
        final List<String> drawn = new ArrayList<>();
        Paint paint;

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            drawn.add(bitmap.getWidth() + "x" + bitmap.getHeight() + "@" + (int) left + "," + (int) top);
            this.paint = paint;
        }

        @Override
        public void drawPatch(NinePatch patch, Rect dst, Paint paint) {
            this.paint = paint;
        }
    }

    /**
     * Draws into a 100x100 area with no color filter and returns the recorded bitmaps joined by
     * spaces, or "" when nothing is drawn.
     */
    String draw(ScalingBitmapDrawer drawer, int mode) {
        RecordingCanvas canvas = new RecordingCanvas();
        drawer.draw(canvas, 100, 100, mode, null, 0);
        return String.join(" ", canvas.drawn);
    }

    @Test
    public void bitmapDrawsInEachScaleMode() {
        ScalingBitmapDrawer drawer = new ScalingBitmapDrawer();
        drawer.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // A 200x100 bitmap is drawn into a 100x100 area; stretch scales it to exactly the area.
        assertEquals("100x100@0,0", draw(drawer, 0));            // stretch
        // Fit scales by min(100/200, 100/100) = 0.5 to 100x50 and centers it vertically: top =
        // (100 - 50) / 2 = 25.
        assertEquals("100x50@0,25", draw(drawer, 1));            // fit
        Bitmap fitted = drawer.scaledCache;
        assertEquals("100x50@0,25", draw(drawer, 1));
        // A second fit draw at the same size reuses the scaled bitmap instead of making a new one.
        assertSame(fitted, drawer.scaledCache);                  // cached
        // Fill scales by max(0.5, 1) = 1, so the bitmap keeps its size and is centered: left =
        // (100 - 200) / 2 = -50.
        assertEquals("200x100@-50,0", draw(drawer, 2));          // fill (same size: no copy)
        assertEquals(new Rect(-50, 0, 150, 100), ScalingBitmapDrawer.tempRect);
        assertEquals("200x100@-50,0", draw(drawer, 3));          // center
        // Bottom right lines up the far edges: left = 100 - 200 = -100, top = 100 - 100 = 0.
        assertEquals("200x100@-100,0", draw(drawer, 11));        // bottom right
        // Tiling starts at 0,0, and one 200x100 tile already covers the area.
        assertEquals("200x100@0,0", draw(drawer, 12));           // tile

        // The negative left edge is clamped to the bitmap, which leaves 0..20 by 5..45, a 20x40
        // part.
        drawer.padding = new Rect(-10, 5, 20, 45);               // crop to 20x40
        drawer.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        assertEquals(20, drawer.intrinsicWidth);
        // Tiles of 20x40 are placed at x = 0, 20, 40, 60, 80 and y = 0, 40, 80, giving 5 by 3 = 15
        // tiles, with the last row running past the bottom.
        assertEquals("20x40@0,0 20x40@20,0 20x40@40,0 20x40@60,0 20x40@80,0 20x40@0,40 20x40@20,40 "
                + "20x40@40,40 20x40@60,40 20x40@80,40 20x40@0,80 20x40@20,80 20x40@40,80 20x40@60,80 "
                + "20x40@80,80", draw(drawer, 12));
        // Bottom right places the part at 100 - 20 = 80 and 100 - 40 = 60.
        assertEquals("20x40@80,60", draw(drawer, 11));
        // Fit scales by min(100/20, 100/40) = 2.5 to 50x100, with left = (100 - 50) / 2 = 25.
        assertEquals("50x100@25,0", draw(drawer, 1));

        RecordingCanvas canvas = new RecordingCanvas();
        PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        // The filter passed to draw ends up on the paint that is used.
        drawer.draw(canvas, 100, 100, 8, filter, 0);
        assertSame(filter, canvas.paint.getColorFilter());

        drawer.padding = null;                                    // a part of a larger bitmap
        Bitmap large = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        large.setPixel(0, 0, Color.RED);
        drawer.setBitmap(large);
        // A bitmap larger than the area is not scaled in center mode; its middle 100x100 part is
        // cut out and drawn at 0,0.
        assertEquals("100x100@0,0", draw(drawer, 3));            // center: the middle
        assertEquals("100x100@0,0", draw(drawer, 8));            // top left: the corner
        // The red pixel at the cut-out's origin shows that top left takes the bitmap's own corner.
        assertEquals(Color.RED, drawer.scaledCache.getPixel(0, 0));

        // Setting patch data makes the next bitmap draw as a nine-patch.
        drawer.patchData = ByteBuffer.wrap(new byte[84]);        // a nine-patch keeps no old filter
        drawer.setBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        drawer.draw(canvas, 100, 100, 0, filter, 0);
        assertSame(filter, canvas.paint.getColorFilter());
        // Drawn again without a filter, the paint is null, so the earlier filter is not carried
        // over.
        drawer.draw(canvas, 100, 100, 0, null, 0);
        assertNull(canvas.paint);
        drawer.patchData = null;

        // The padding lies wholly outside the 200-wide bitmap, so nothing is drawn.
        drawer.padding = new Rect(300, 0, 400, 100);              // nothing left
        drawer.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        assertEquals("", draw(drawer, 0));
    }

    @Test
    public void easeOutCurve() {
        ExponentialEaseOutInterpolator curve = new ExponentialEaseOutInterpolator();
        // The curve is pinned at 0 and 1, and at 0.5 it gives about 0.0909.
        assertEquals(0f, curve.getInterpolation(0f), 1e-6);
        assertEquals(1f, curve.getInterpolation(1f), 1e-6);
        assertEquals(0.0909f, curve.getInterpolation(0.5f), 1e-3);
    }

    @Test
    public void pageFinishedByProgressIsReportedOnceBelowApi23() {
        UIWeb web = new UIWeb(HANDLE);
        web.webView.loadUrl("http://localhost/a");
        int sdk = Build.VERSION.SDK_INT;
        // Forcing API 22 makes page completion come from progress. The finally block restores the
        // real level for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            WebPageProgressClient progress = (WebPageProgressClient) shadowOf(web.webView).getWebChromeClient();
            progress.onProgressChanged(web.webView, 50);
            assertTrue(Engine.calls("NativeOnPageFinished").isEmpty());
            // Reaching 100 twice reports the page only once, with the loaded URL.
            progress.onProgressChanged(web.webView, 100);
            progress.onProgressChanged(web.webView, 100);
            assertEquals(List.of(HANDLE, "http://localhost/a"), Engine.calls("NativeOnPageFinished").get(0).args);
            assertEquals(1, Engine.calls("NativeOnPageFinished").size());
            // Starting a new page resets what was reported, so reaching 100 again is reported
            // again.
            shadowOf(web.webView).getWebViewClient().onPageStarted(web.webView, "http://localhost/b", null);
            progress.onProgressChanged(web.webView, 100);
            assertEquals(2, Engine.calls("NativeOnPageFinished").size());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
