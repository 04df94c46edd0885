/*
 * Builds overlay views for the sample folio's raster article and drives them as a reader would.
 * Setup reads the folio with FolioXmlReader, builds the article with FolioFactory, and obtains
 * OverlayFactory by injecting a BackgroundAudioService. Each test then finds overlays by id in the
 * portrait tiles, has the factory create their views, and marks them in view before acting on
 * them. Asynchronous effects are awaited by stepping Robolectric's main looper, and one map serves
 * as the data store for every view a test creates.
 */
package com.adobe.symp15.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.content.MediaPlaybackManager;
import com.adobe.symp15.content.delegates.IPlayable;
import com.adobe.symp15.content.overlays.binding.OverlayActionTasks;
import com.adobe.symp15.foliomodel.BaseOverlayAction;
import com.adobe.symp15.foliomodel.OnEventOverlayBinding;
import com.adobe.symp15.foliomodel.Overlay;
import com.adobe.symp15.foliomodel.OverlayActionGroup;
import com.adobe.symp15.foliomodel.SleepOverlayAction;
import com.adobe.symp15.foliomodel.Tile;
import com.adobe.symp15.foliomodel.parser.FolioXmlReader;
import com.adobe.symp15.folioview.gesture.OnGestureListener;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.FolioFactory;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.model.vo.ArticleDescriptor;
import com.adobe.symp15.model.vo.FolioDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import dagger.ObjectGraph;

/**
 * The overlays of the sample folio's raster article, built by OverlayFactory and driven as the
 * reader drives them: lifecycle, gestures, bindings, background decoding and activities.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleOverlaysTest {
    /**
     * A relative path, so it resolves against the working directory; tests must run from the
     * project root.
     */
    private static final File SAMPLE = new File("stubs/server-data/folios/sample");

    private ObjectGraph _graph;
    private OverlayFactory _overlayFactory;
    private Article _article;
    /**
     * JUnit creates a new test instance for each test method, so overlay data stored here never
     * carries over between tests.
     */
    private final Map<Overlay, Object> _data = new HashMap<Overlay, Object>();
    /**
     * Passed to every view the factory creates, so views built in one test share state through
     * _data.
     */
    private final IOverlayDataStore _store = new IOverlayDataStore() {
        @Override
        public Object retrieveDataForOverlay(Overlay overlay) {
            return _data.get(overlay);
        }

        @Override
        public void storeDataForOverlay(Overlay overlay, Object data) {
            _data.put(overlay, data);
        }
    };

    @Before
    public void readSampleArticle() throws Exception {
        _graph = MainApplication.getApplication().getApplicationGraph();
        // OverlayFactory is no entry point of the graph; the audio service is, and gets it injected.
        BackgroundAudioService holder = new BackgroundAudioService();
        _graph.inject(holder);
        // Read straight from the field, which must therefore be visible within this package.
        _overlayFactory = holder._overlayFactory;
        FolioXmlReader reader = _graph.get(FolioXmlReader.class);
        FolioFactory folioFactory = _graph.get(FolioFactory.class);
        FolioDescriptor folio = reader.readFolio(SAMPLE);
        // Only the descriptor with id "raster" is used; if none matches, _article stays null and
        // the first view() call throws NullPointerException.
        for (ArticleDescriptor part : folio.articleDescriptors) {
            if ("raster".equals(part.id)) {
                // createArticle needs a Folio, so one is built from the same descriptor.
                _article = folioFactory.createArticle(reader.readArticle(part.root, folio), folioFactory.createFolio(folio));
            }
        }
    }

    @Test
    public void everyOverlayKindOfTheArticleShowsAsItsView() throws Exception {
        assertTrue(view("photo") instanceof ImageOverlayView);
        assertTrue(view("link-pdf") instanceof ButtonOverlayView);
        assertTrue(view("states") instanceof MultiStateOverlayView);
        assertTrue(view("slides") instanceof MultiStateOverlayView);
        assertTrue(view("frame") instanceof ScrollableFrameOverlayView);
        assertTrue(view("pan") instanceof ImagePanOverlayView);
        assertTrue(view("spin") instanceof ImageSequenceOverlayView);
        // Video and web views are built with an activity as context; the other kinds use the
        // application context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(view(activity, "video") instanceof VideoOverlayView);
        assertTrue(view("audio") instanceof AudioOverlayView);
        // The web overlay auto-starts: in view and on a window, it loads its page.
        IOverlayView web = inView(view(activity, "web"));
        assertTrue(web instanceof com.adobe.symp15.content.overlays.web.WebOverlayView);
        activity.setContentView((View) web);
        idle();
        String loaded = shadowOf((android.webkit.WebView) web).getLastLoadedUrl();
        assertTrue(loaded, loaded.endsWith("/HTMLResources/overlay.html"));
    }

    @Test
    public void aButtonsActionChangesTheStateOfAMultiStateOverlay() throws Exception {
        // All three views must be in view before idle(), so the match binding that presses showA
        // sees the default state.
        final MultiStateOverlayView states = (MultiStateOverlayView) inView(view("states"));
        final ButtonOverlayView showA = (ButtonOverlayView) inView(view("show-a"));
        ButtonOverlayView showB = (ButtonOverlayView) inView(view("show-b"));
        idle();
        assertEquals("a", shownState(states));
        assertTrue(showA.isPressed()); // matches state "a"

        // show-b: state b, a second's sleep, state a again
        tap(showB.getOnGestureListener());
        // The first wait needs state "b" and showA released together; the second needs the return
        // to "a" after the sleep, which waitUntil reaches by advancing the looper clock.
        waitUntil(() -> "b".equals(shownState(states)) && !showA.isPressed());
        waitUntil(() -> "a".equals(shownState(states)) && showA.isPressed());
    }

    @Test
    public void aParallelGroupPlaysItsLoopsOneAfterAnother() {
        // Two loops of two 300 ms sleeps: if both sleeps of a loop overlap, one loop takes about
        // 300 ms and the two loops together at least 600 ms.
        OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.PARALLEL);
        group.loopCount = 2;
        group.actions = Arrays.<BaseOverlayAction>asList(sleep(300), sleep(300));
        long start = System.nanoTime();
        // run() executes the task on the test thread, so the wall time measured around it covers
        // the whole group.
        OverlayActionTasks.createTaskForAction(group, null, "group", OnEventOverlayBinding.Type.CLICK, null).run();
        // Each loop waits for both sleeps, so two loops take two sleeps' time.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 600);
    }

    @Test
    public void aSlideshowAdvancesOnItsOwn() throws Exception {
        final MultiStateOverlayView slides = (MultiStateOverlayView) inView(view("slides"));
        final ButtonOverlayView dot2 = (ButtonOverlayView) inView(view("slides_button_slide2"));
        idle();
        assertEquals("slide1", shownState(slides));
        assertFalse(dot2.isPressed());

        // The auto-play delay in the sample is 3000 ms; at 100 ms of looper time per step that is
        // about 30 steps, well within the 10 s limit.
        waitUntil(() -> "slide2".equals(shownState(slides)) && dot2.isPressed());
    }

    @Test
    public void anImageSequenceStepsFramesOnASwipe() throws Exception {
        final ImageSequenceOverlayView spin = (ImageSequenceOverlayView) inView(view("spin"));
        // The view has no parent, so it is measured and laid out by hand at 240 x 240; drawn()
        // needs a nonzero size to create its bitmap.
        spin.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        spin.layout(0, 0, 240, 240);
        // The first frame may only show after some steps, since the waits allow it to appear
        // later.
        waitUntil(() -> drawn(spin).contains("spin1.png"));

        // 240 px for 4 frames: a 70 px drag moves one frame on
        OnGestureListener listener = spin.getOnGestureListener();
        listener.onDown(event(MotionEvent.ACTION_DOWN));
        OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(new OnGestureListener.Vector2D(70, 0));
        // At 240 / 4 = 60 px per frame, 70 px crosses one frame boundary but not two; the returned
        // vector must carry the whole 70 px in x.
        assertEquals(70, listener.doScroll(new OnGestureListener.Vector2D(70, 0), new OnGestureListener.Vector2D(70, 0), descriptor).x);
        waitUntil(() -> drawn(spin).contains("spin2.png"));
    }

    @Test
    public void aVideoOverlayGoesFullScreenAndBack() throws Exception {
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        VideoOverlayView video = (VideoOverlayView) inView(view(reader, "video"));
        // A single confirmed tap starts playback.
        video.getOnDoubleTapListener().onSingleTapConfirmed(event(MotionEvent.ACTION_UP));
        assertEquals(IPlayable.PlayState.PLAYING, video.getPlayDelegate().getPlayState());

        video.findViewById(R.id.fullscreen_toggle).performClick();
        // getNextStartedActivity takes the intent recorded for the reader activity; it is then
        // used to build the full-screen activity, so that activity gets the same extras.
        Intent fullscreen = shadowOf(reader).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.getComponent().getClassName());
        // The handover goes through the application-wide FolioViewModel, which must hold the very
        // same data object as the page overlay.
        assertSame(video.getData(), _graph.get(FolioViewModel.class).getFullscreenVideoOverlay().model);

        ActivityController<FullscreenVideoActivity> controller = Robolectric.buildActivity(FullscreenVideoActivity.class, fullscreen).setup();
        controller.get().findViewById(R.id.videoControls).findViewById(R.id.fullscreen_toggle).performClick();
        assertTrue(controller.get().isFinishing());
        // The full-screen activity runs pause, stop and destroy before the check below, so
        // whatever it does on leaving has already happened.
        controller.pause().stop().destroy();

        // back on the page, the overlay follows what the full screen left: not playing
        assertEquals(IPlayable.PlayState.PAUSED, video.getPlayDelegate().getPlayState());
    }

    @Test
    public void anAudioOverlayHandsItsPlaybackToTheBackgroundAudioService() throws Exception {
        // Every data source gets media info with a 5000 ms duration and no preparation delay, so
        // Robolectric's media player can prepare any audio file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioOverlayView audio = (AudioOverlayView) inView(view("audio"));
        audio.getOnDoubleTapListener().onSingleTapConfirmed(event(MotionEvent.ACTION_UP));
        // The same delegate instance, not an equal one: the manager keeps the overlay's own
        // player.
        assertSame(audio.getPlayDelegate(), _graph.get(MediaPlaybackManager.class).getBackgroundAudioPlayable().getPlayDelegate());

        // Robolectric records started services but does not run them, so the test builds the
        // service itself from the recorded intent.
        Intent update = shadowOf(MainApplication.getApplication()).getNextStartedService();
        assertEquals("UPDATE_BACKGROUND_AUDIO_NOTIFICATION", update.getAction());
        // startCommand takes flags 0 and start id 1; the stop command below uses start id 2.
        ServiceController<BackgroundAudioService> service = Robolectric.buildService(BackgroundAudioService.class, update).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // the notification's stop button
        service.withIntent(new Intent("STOP_BACKGROUND_AUDIO")).startCommand(0, 2);
        // After the stop command the overlay's own delegate reads RESET, so service and overlay
        // act on one player.
        assertEquals(IPlayable.PlayState.RESET, audio.getPlayDelegate().getPlayState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    // ---------------------------------------------------------------- helpers

    private IOverlayView view(String id) {
        // Uses the application context, which suffices for the overlay kinds that need no
        // activity.
        return view(MainApplication.getAppContext(), id);
    }

    /**
     * Searches only the top-level overlays of the portrait tiles and returns the first one with
     * the id. Children of a multi-state overlay, such as "state-b", are not found and end in the
     * AssertionError.
     */
    private IOverlayView view(Context context, String id) {
        for (Tile tile : _article.getPortraitTiles()) {
            for (Overlay overlay : tile.overlays) {
                if (overlay.id.equals(id)) {
                    // Each call creates a new view; two calls for one id give two views that share
                    // data through _store.
                    return _overlayFactory.contentForOverlay(context, _article, overlay, _store, Orientation.PORTRAIT);
                }
            }
        }
        throw new AssertionError("no overlay " + id);
    }

    private static IOverlayView inView(IOverlayView view) {
        // The slideshow's auto-play is bound to ENTERVIEW, so views are marked in view before any
        // interaction.
        view.getLifecycleDelegate().onInView();
        return view;
    }

    /** The only state showing, null while none or two (a cross-fade) show. */
    private static String shownState(MultiStateOverlayView view) {
        // During a cross-fade two children are visible and this returns null, so waitUntil keeps
        // stepping until only one remains.
        String shown = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            StateView state = (StateView) view.getChildAt(i);
            if (state.getVisibility() == View.VISIBLE) {
                if (shown != null) {
                    return null;
                }
                shown = state.getName();
            }
        }
        return shown;
    }

    /** What the view draws, as Robolectric's (legacy) canvas describes it: the bitmaps by file. */
    private static String drawn(View view) {
        // The bitmap only gives the canvas its size; the check reads the canvas's text
        // description, not pixels. createBitmap fails on a zero width or height, so the view must
        // be laid out first.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return ShadowCanvas.visualize(canvas);
    }

    private static SleepOverlayAction sleep(int timeInMs) {
        SleepOverlayAction sleep = new SleepOverlayAction();
        sleep.timeInMs = timeInMs;
        return sleep;
    }

    private static MotionEvent event(int action) {
        // Down time and event time 0, at position (10, 10), with no meta state.
        return MotionEvent.obtain(0, 0, action, 10, 10, 0);
    }

    private static void tap(OnGestureListener listener) {
        listener.onDown(event(MotionEvent.ACTION_DOWN));
        listener.onUp(event(MotionEvent.ACTION_UP));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (its clock 100 ms a step) until the condition holds, at most 10 s. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The 10 s limit is wall time, while each step advances the looper's clock by 100 ms; the
        // 10 ms real sleep lets work on other threads progress between steps.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
