package com.adobe.symp15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.library.CoverView;
import com.adobe.symp15.library.model.LibraryModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The app started from the launcher, as on a device: the native library refreshed from the stub
 * server with its covers, buying a paid folio through the store stand-in, and the analytics
 * opt-in prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

  @Rule
  public final TestHost _host = new TestHost();

  @Test
  public void theLibraryShowsACoverPerCatalogueFolioWhoseActionsAct() throws Exception {
    // The rule has already started the stub server and mounted the card.
    final LibraryActivity activity = TestHost.startLibrary();
    final LibraryModel libraryModel = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);

    // Both catalogue folios, each with its state line, its cover image from the server and the
    // action its state allows: the free one is downloaded, the paid one bought.
    TestHost.idleUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        Map<String, CoverView> covers = covers(activity);
        // Two covers, both images in, and no library operation left: the refresh is over.
        return covers.size() == 2 && hasImage(covers.get("Issue 1")) && hasImage(covers.get("Issue 2"))
            && libraryModel.getCurrentStateChangingOperation() == null;
      }
    });
    Map<String, CoverView> covers = covers(activity);
    assertEquals("Sample Magazine", text(covers.get("Issue 1"), R.id.coverTitle));
    assertEquals("Download", text(covers.get("Issue 1"), R.id.coverActionButton));
    assertEquals("Buy", text(covers.get("Issue 2"), R.id.coverActionButton));
    assertEquals(View.GONE, covers.get("Issue 2").findViewById(R.id.coverArchiveButton).getVisibility());

    // Buying goes to the store stand-in, which has no billing: the purchase ends in the alert the
    // code has for that, and the folio stays for sale.
    final Dialog optInPrompt = ShadowAlertDialog.getLatestAlertDialog();
    covers.get("Issue 2").findViewById(R.id.coverActionButton).performClick();
    TestHost.idleUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // Waits both for a new dialog and for the purchase to let go of the folio.
        return ShadowAlertDialog.getLatestAlertDialog() != optInPrompt
            && libraryModel.getFolios().get("sample-paid").getCurrentStateChangingOperation() == null;
      }
    });
    AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.purchase_error_msg_store_not_found), shadowOf(alert).getMessage().toString());
    // Lets the cover update after the purchase has ended.
    shadowOf(Looper.getMainLooper()).idle();
    // The covers are looked up again, since views may have changed since the first lookup.
    assertEquals("Buy", text(covers(activity).get("Issue 2"), R.id.coverActionButton));
  }

  @Test
  public void theOptInPromptStoresTheChoiceTheTrackerReads() throws Exception {
    TestHost.startLibrary();

    // No choice made yet: the prompt is up on start.
    AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(prompt);
    assertTrue(prompt.isShowing());
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.allowPublicationStatistics),
        shadowOf(prompt).getMessage().toString());
    TrackerService tracker = MainApplication.getApplication().getApplicationGraph().get(TrackerService.class);
    // The tracker stays off until the user agrees.
    assertFalse(tracker.getTrackerEnabled());

    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs the work the click posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(tracker.getTrackerEnabled());
    assertFalse(prompt.isShowing());

    // The choice is made: the next start asks no more.
    ShadowAlertDialog.reset();
    // The stored choice is kept between the two starts within one test.
    TestHost.startLibrary();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  /** The covers on screen that show a folio, by the folio number in their state line. */
  private static Map<String, CoverView> covers(Activity activity) {
    Map<String, CoverView> covers = new HashMap<String, CoverView>();
    collectCovers(activity.getWindow().getDecorView(), covers);
    return covers;
  }

  private static void collectCovers(View view, Map<String, CoverView> covers) {
    if (view instanceof CoverView) {
      // Only visible covers count.
      if (view.getVisibility() == View.VISIBLE) {
        // Keyed by state-line text; of two covers with the same text, the last one is kept.
        covers.put(text(view, R.id.coverState), (CoverView) view);
      }
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collectCovers(group.getChildAt(i), covers);
      }
    }
  }

  private static String text(View cover, int id) {
    // A missing cover gives null instead of throwing.
    return cover == null ? null : String.valueOf(((TextView) cover.findViewById(id)).getText());
  }

  private static boolean hasImage(CoverView cover) {
    // A cover has its image once the ImageView holds a drawable.
    return cover != null && ((ImageView) cover.findViewById(R.id.coverImage)).getDrawable() != null;
  }
}
