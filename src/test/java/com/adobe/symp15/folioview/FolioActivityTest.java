/*
 * Robolectric tests that open the sample folio the way a user would and then drive the reader with
 * touches sent to the window. Setup copies the folio onto mounted storage and finds the folder
 * browser's launcher entry. It clicks the first folder and starts FolioActivity with the intent
 * the browser emitted. The tap, swipe and pinch helpers build MotionEvents stamped with `_clock`
 * and send them through `dispatch`. `idle` runs the main looper in 16 ms frames, drawing the
 * window each frame, and then resets `_clock` to looper time so later touches follow it. Teardown
 * destroys the activity and forgets the folios so that each test starts over.
 */
package com.adobe.symp15.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.adobe.symp15.LibraryActivity;
import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.TestHost;
import com.adobe.symp15.content.HtmlAssetView;
import com.adobe.symp15.content.overlays.StateView;
import com.adobe.symp15.folioview.controller.NavigationController;
import com.adobe.symp15.folioview.controller.WindowLocation;
import com.adobe.symp15.folioview.controller.WindowSize;
import com.adobe.symp15.folioview.toc.TocListView;
import com.adobe.symp15.folioview.view.ArticleInfoView;
import com.adobe.symp15.folioview.view.ArticleView;
import com.adobe.symp15.folioview.view.FolioDrawerLayout;
import com.adobe.symp15.folioview.view.ScrollView2D;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.jsapi.JsApiMediator;
import com.adobe.symp15.placeholder.SdcardBrowserActivity;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The reader as a user drives it: the sample folio, copied to the card and chosen in the folder
 * browser, opens in FolioActivity; touches go in at the window, as the screen sends them. The
 * screen is Robolectric's default, 320 x 470 px under a 48 px action bar, where the sample's
 * 768 x 1024 pages show at 422/1024 of their size.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioActivityTest {
    /**
     * Article indices in the sample folio, also used as the view ids that `showsContent` looks up
     * inside the folio view.
     */
    private static final int RASTER = 0;
    private static final int PDF = 1;
    private static final int HTML = 2;
    /**
     * Option menu item ids, passed to `clickMenuItem` and `findItem` on the shadow's menu.
     */
    private static final int MENU_TOC = 1;
    private static final int MENU_BACK = 2;

    private ActivityController<FolioActivity> _controller;
    private FolioActivity _reader;
    private Folio _folio;
    /**
     * Event time stamped on synthesized touches; `touch` and `pinch` advance it and `idle` resets
     * it to the looper's uptime.
     */
    private long _clock;
    /**
     * Down time of the current one-finger gesture, set only on ACTION_DOWN so that its moves and
     * up carry the same value.
     */
    private long _downTime;

    @Before
    public void openSampleFolioFromTheCard() throws Exception {
        // Storage has to be mounted before the copy so that the external storage directory exists
        // to copy into.
        TestHost.mountStorage(MainApplication.getAppContext());
        TestHost.copy(new File("stubs/server-data/folios/sample"), new File(Environment.getExternalStorageDirectory(), "sample"));

        // The folder browser, started from its own launcher entry after the library's, lists the
        // card; choosing a folder with a Folio.xml opens it.
        Context context = MainApplication.getAppContext();
        PackageManager packages = context.getPackageManager();
        // The package's own launch intent goes to the library, so the browser has to be picked out
        // from all launcher entries below.
        assertEquals(LibraryActivity.class.getName(), packages.getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        Intent entry = null;
        // If several entries match, the last one wins; if none match, `entry` stays null and the
        // assertion below fails.
        for (ResolveInfo launcher : packages.queryIntentActivities(launch, 0)) {
            if (launcher.activityInfo.name.equals(SdcardBrowserActivity.class.getName())) {
                entry = new Intent(launch).setClassName(context, launcher.activityInfo.name);
            }
        }
        assertNotNull("no launcher entry for the folder browser", entry);
        // `setup()` takes the browser through create, start and resume so that its list is filled
        // before it is searched.
        SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class, entry).setup().get();
        ListView folders = find(browser.getWindow().getDecorView(), ListView.class);
        // Position 0 is the first folder; the sample is the only folder copied onto the card here.
        folders.performItemClick(null, 0, 0);
        // The browser starts the reader through an intent, which the shadow records rather than
        // launching.
        Intent open = shadowOf(browser).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), open.getComponent().getClassName());

        _controller = Robolectric.buildActivity(FolioActivity.class, open).setup();
        _reader = _controller.get();
        // Read after `setup()` so that the view model already holds the folio that the intent
        // opened.
        _folio = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio();
        // Starts the touch clock at looper time so that the first synthesized event is not stamped
        // in the past.
        _clock = SystemClock.uptimeMillis();
        // Every test starts only after the first article has swapped its placeholder for content.
        showsContent(RASTER);
    }

    @After
    public void closeReader() throws Exception {
        // The lifecycle is taken down in order, which lets the reader and its HTML pages unload.
        _controller.pause().stop().destroy();
        // Clears the folios so that the next test opens the sample afresh.
        TestHost.forgetFolios();
    }

    @Test
    public void theFolioFromTheCardShowsItsArticlesAndASwipePagesToTheNext() throws Exception {
        assertEquals("sample", _folio.getId());
        assertEquals(3, _folio.getArticles().size());

        // A 240 px leftward drag in ten 24 px moves, 20 ms apart, followed by an up 20 ms later;
        // the drag to the left moves focus to the next article.
        swipe(280, 40, 400); // below the first page's overlays
        assertEquals(PDF, _folio.getScrollPosition().getFocusIndex());
        showsContent(PDF);
    }

    @Test
    public void aFlingAcrossASlideshowMovesItsSlideAndNotThePage() throws Exception {
        // Parses the number out of the visible slide's name, for example 2 from "slide2".
        int slide = Integer.parseInt(shownSlide(_reader.getWindow().getDecorView()).substring("slide".length()));
        swipe(290, 170, 260); // lifts while moving
        // Wraps over three slides: 1 → 2, 2 → 3, 3 → 1.
        assertEquals("slide" + (slide % 3 + 1), shownSlide(_reader.getWindow().getDecorView()));
        assertEquals(RASTER, _folio.getScrollPosition().getFocusIndex());
    }

    @Test
    public void theTocChoosesAnArticleAndTheBackItemReturns() throws Exception {
        // Back has nothing to return to until a jump is made.
        assertFalse(shadowOf(_reader).getOptionsMenu().findItem(MENU_BACK).isEnabled());
        assertTrue(shadowOf(_reader).clickMenuItem(MENU_TOC));
        FolioDrawerLayout drawer = (FolioDrawerLayout) _reader.findViewById(R.id.reader_activity_folio_view).getParent();
        // The drawer's slide only advances in draws, so `idle` is needed rather than just running
        // the looper.
        idle(1000);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

        TocListView toc = (TocListView) _reader.findViewById(R.id.reader_activity_left_drawer);
        // Passes the child at position HTML together with that position, so the click stands for
        // the third row.
        toc.performItemClick(toc.getChildAt(HTML), HTML, 0);
        idle(1000);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(HTML, _folio.getScrollPosition().getFocusIndex());

        assertTrue(shadowOf(_reader).getOptionsMenu().findItem(MENU_BACK).isEnabled());
        // Back undoes the TOC jump and returns focus to the article that was focused before it.
        assertTrue(shadowOf(_reader).clickMenuItem(MENU_BACK));
        idle(1000);
        assertEquals(RASTER, _folio.getScrollPosition().getFocusIndex());
    }

    @Test
    public void aTapOnThePageTogglesTheHud() throws Exception {
        assertTrue(_reader.getActionBar().isShowing());
        // The 500 ms idle inside `tap` lets this tap stand alone instead of pairing with the next
        // one as a double tap.
        tap(310, 400); // beside every overlay of the first page
        assertFalse(_reader.getActionBar().isShowing());
        tap(310, 400);
        assertTrue(_reader.getActionBar().isShowing());
        // With 188 frames of 16 ms this runs about 3008 ms, long enough for the auto-hide.
        idle(3000); // the HUD hides by itself
        assertFalse(_reader.getActionBar().isShowing());
    }

    @Test
    public void aPinchZoomsOnlyAnArticleThatEnablesZooming() throws Exception {
        // The raster article sets enableZooming="true"; the PDF article doesn't set it.
        ScrollView2D raster = (ScrollView2D) showsContent(RASTER);
        int rasterWidth = raster.getContentView().getWidth();
        // The span grows from 180 to 300, a factor of about 1.67, so the check for 1.3 times the
        // width leaves slack.
        pinch(160, 260, 180, 300);
        assertTrue(raster.getContentView().getWidth() > rasterWidth * 1.3);

        // Jumps straight to the PDF article instead of swiping, so the pinch lands on its pages.
        MainApplication.getApplication().getApplicationGraph().get(NavigationController.class).setFolioPosition(PDF, NavigationController.SetFolioPositionOptions.NONE);
        idle(1000);
        ScrollView2D pages = (ScrollView2D) showsContent(PDF);
        int width = pages.getContentView().getWidth();
        pinch(160, 260, 180, 300);
        // Unchanged width shows that the PDF article ignored the pinch.
        assertEquals(width, pages.getContentView().getWidth());
    }

    @Test
    public void aLinkOnThePageGoesToAnotherArticle() throws Exception {
        // A navto link without an article name (no authority) leaves the reader where it is.
        MainApplication.getApplication().getApplicationGraph().get(NavigationController.class).handleNavToUri(Uri.parse("navto:foo"));
        assertEquals(RASTER, _folio.getScrollPosition().getFocusIndex());

        tap(230, 76); // the overlay link-pdf, navto://pdf#1: the PDF article's second page
        assertEquals(PDF, _folio.getScrollPosition().getFocusIndex());
        // The fragment #1 is zero-based, so it becomes index 1 in the PDF article's own scroll
        // position.
        assertEquals(1, _folio.getArticles().get(PDF).getScrollPosition().getFocusIndex());
    }

    @Test
    public void anHtmlArticleShowsItsPageInTheWebView() throws Exception {
        MainApplication.getApplication().getApplicationGraph().get(NavigationController.class).setFolioPosition(HTML, NavigationController.SetFolioPositionOptions.NONE);
        idle(1000);
        final HtmlAssetView page = find(showsContent(HTML), HtmlAssetView.class);
        // The web view loads asynchronously, so the test waits until some URL has been loaded.
        TestHost.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("/sample/html/index.html"));
        assertEquals(View.VISIBLE, page.getVisibility());

        // The page's bridge gets the reading services' updates (here the device's network) until
        // the page unloads, as it does when it leaves the window or the reader closes.
        JsApiMediator bridge = (JsApiMediator) shadowOf(page).getJavascriptInterface("_adobedps_native_bridge");
        // These two messages are what the page's script would send; the second announces that the
        // reading API is ready, after which updates are pushed.
        bridge.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"bridge\"}}");
        bridge.out("{\"event\":{\"type\":\"ReadingAPIReady\",\"version\":\"2.0\",\"id\":\"page\"}}");
        SignalFactory.SignalImpl<NetworkInfo> network = (SignalFactory.SignalImpl<NetworkInfo>)
            MainApplication.getApplication().getApplicationGraph().get(NetworkUtils.class).getNetworkChangedSignal();
        // Fires the network signal with a null NetworkInfo; only the fact that it fired matters
        // here.
        network.dispatch(null);
        idle(100);
        // Pushing an update loads a JavaScript call into the page, so the last loaded URL ends
        // with the `'_update')` call.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("'_update')"));
        // Unloads the page as if it had moved far from the window.
        page.getLifecycleDelegate().onExitFar();
        idle(100);
        network.dispatch(null);
        idle(100);
        // The page is blank and the later dispatch loaded nothing, so the bridge stopped receiving
        // updates.
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aVerticalSliceKeepsTheStateOfTheCenterColumn() {
        WindowSize window = new WindowSize();
        // Starts from a WindowSize where only the centre location is set.
        window.setCenterLocation(WindowLocation.IN_VIEW);
        window.consumeVerticalSlice();
        assertFalse(window.containsEnabledWindowLocation());

        // From the initial locations, a vertical slice keeps IN_VIEW and FAR_UP and clears both
        // side columns.
        window.setLocationsToInitialValues();
        window.consumeVerticalSlice();
        assertTrue(window.get(WindowLocation.IN_VIEW) && window.get(WindowLocation.FAR_UP));
        assertFalse(window.containsEnabledRightSideWindowLocation() || window.containsEnabledLeftSideWindowLocation());
    }

    // ---------------------------------------------------------------- helpers

    /** Waits until the article at the index shows its content (no longer its placeholder) and returns it. */
    private View showsContent(final int index) throws Exception {
        // Passes once the article view with that index as its id exists and holds exactly one
        // child that is not the ArticleInfoView placeholder.
        TestHost.idleUntil(() -> {
            ArticleView article = (ArticleView) _reader.findViewById(R.id.reader_activity_folio_view).findViewById(index);
            return article != null && article.getChildCount() == 1 && !(article.getChildAt(0) instanceof ArticleInfoView);
        });
        // Looks the view up again because the lambda cannot hand back what it found.
        return ((ArticleView) _reader.findViewById(R.id.reader_activity_folio_view).findViewById(index)).getChildAt(0);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y, 0);
        // The up comes 50 ms after the down, short enough to read as a tap.
        touch(MotionEvent.ACTION_UP, x, y, 50);
        // 500 ms is more than Android's default 300 ms double-tap timeout.
        idle(500); // past the double-tap timeout
    }

    private void swipe(float fromX, float toX, float y) {
        touch(MotionEvent.ACTION_DOWN, fromX, y, 0);
        for (int i = 1; i <= 10; i++) {
            // Linear steps, for example 280 → 40: the first move is at 256 and the tenth at 40.
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 20);
        }
        touch(MotionEvent.ACTION_UP, toX, y, 20);
        idle(1000);
    }

    /** Two fingers about the centre, their distance going from one span to the other. */
    private void pinch(float x, float y, float fromSpan, float toSpan) {
        // Every event of the pinch shares this down time, which is the first finger's down.
        long down = _clock;
        // The first finger goes down alone at the left end of the starting span.
        dispatch(MotionEvent.obtain(down, _clock, MotionEvent.ACTION_DOWN, x - fromSpan / 2, y, 0));
        // ACTION_POINTER_DOWN shifted by pointer index 1 adds the second finger.
        dispatch(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, fromSpan));
        for (int i = 1; i <= 10; i++) {
            _clock += 20;
            dispatch(twoFingers(down, MotionEvent.ACTION_MOVE, x, y, fromSpan + (toSpan - fromSpan) * i / 10));
        }
        _clock += 20;
        // The second finger, pointer index 1, lifts first, at the final span.
        dispatch(twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, toSpan));
        // The remaining finger lifts at the left end of the final span.
        dispatch(MotionEvent.obtain(down, _clock, MotionEvent.ACTION_UP, x - toSpan / 2, y, 0));
        idle(1000);
    }

    private MotionEvent twoFingers(long down, int action, float x, float y, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 is at x − span/2 and finger 1 at x + span/2; at x 160 with span 180 that is
            // 70 and 250.
            coords[i].x = x + (i == 0 ? -span : span) / 2;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers, with meta state, buttons, device, edge flags, source and flags all 0 and a
        // precision of 1.
        return MotionEvent.obtain(down, _clock, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void touch(int action, float x, float y, long after) {
        // `after` is the delay since the previous event, so events in a gesture are spaced on the
        // shared clock.
        _clock += after;
        if (action == MotionEvent.ACTION_DOWN) {
            _downTime = _clock;
        }
        dispatch(MotionEvent.obtain(_downTime, _clock, action, x, y, 0));
    }

    private void dispatch(MotionEvent event) {
        _reader.getWindow().getDecorView().dispatchTouchEvent(event);
        // Returns the event to the pool; it is not used after dispatch.
        event.recycle();
    }

    /**
     * Runs the main looper for the given time, drawing the window each frame as the display would
     * (the drawer's slide moves on in its draws); the clock the touches use goes along.
     */
    private void idle(long millis) {
        View window = _reader.getWindow().getDecorView();
        // The canvas matches the decor view's size so that a whole frame can be drawn into it.
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Rounds up to whole frames: `idle(1000)` runs 63 frames, 1008 ms.
        for (long frame = 0; frame < millis; frame += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            window.draw(screen);
        }
        // Brings the touch clock to the looper's time, which has moved on by the frames run.
        _clock = SystemClock.uptimeMillis();
    }

    /** The name of the slideshow's one visible slide. */
    private static String shownSlide(View view) {
        // Picks the first visible StateView whose name starts with "slide".
        return find(view, StateView.class, state -> state.getVisibility() == View.VISIBLE && state.getName().startsWith("slide")).getName();
    }

    private static <T> T find(View view, Class<T> type) {
        // A condition that always holds, so this returns the first view of that type.
        return find(view, type, found -> true);
    }

    /** The first view of the type in the tree that the condition holds for. */
    private static <T> T find(View view, Class<T> type, Predicate<T> condition) {
        // Depth-first and pre-order: the view itself is checked before its children, in child
        // order; the result is null if no view matches.
        if (type.isInstance(view) && condition.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, condition);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
