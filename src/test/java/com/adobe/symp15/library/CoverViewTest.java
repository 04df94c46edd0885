package com.adobe.symp15.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.TestHost;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.library.operation.FolioDownload;
import com.adobe.symp15.library.operation.Operation;
import com.adobe.symp15.library.operation.OperationFactory;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.FolioFactory;
import com.adobe.symp15.model.vo.FolioDescriptor;
import com.adobe.symp15.utils.ModificationKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dagger.ObjectGraph;

/** The cover's button carries the one action that fits the folio's state. */
@RunWith(RobolectricTestRunner.class)
public class CoverViewTest {

  /** Takes the key a folio hands its state-changing operation, as the app's operations do. */
  private static class KeyHolder extends Operation<Void> {
    KeyHolder() {
      super(true);
    }

    ModificationKey key() {
      return _key;
    }
  }

  @Test
  public void eachFolioStateGetsItsAction() throws Exception {
    ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
    FolioFactory factory = graph.get(FolioFactory.class);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Inflated with no parent, so the view's own layout parameters are not applied.
    CoverView view = (CoverView) LayoutInflater.from(activity).inflate(R.layout.fragment_cover_view, null);
    Button action = (Button) view.findViewById(R.id.coverActionButton);
    View archive = view.findViewById(R.id.coverArchiveButton);
    View progress = view.findViewById(R.id.coverProgress);

    // An empty slot keeps its place but shows nothing.
    assertEquals(View.INVISIBLE, view.getVisibility());

    Folio free = factory.createFolio(descriptor("free", true, null));
    view.setFolio(free);
    assertEquals(View.VISIBLE, view.getVisibility());
    // A free folio that is not on the device offers Download, and there is nothing to archive.
    assertEquals("Download", action.getText().toString());
    assertEquals(View.GONE, archive.getVisibility());

    // A folio for sale is bought; the button shows its price.
    view.setFolio(factory.createFolio(descriptor("paid", false, "$1.99")));
    // The button's label is the descriptor's price string, unchanged.
    assertEquals("$1.99", action.getText().toString());

    // Downloaded and up to date: view it, or archive it.
    Folio installed = factory.createFolio(descriptor("installed", true, null));
    install(installed);
    view.setFolio(installed);
    assertEquals("View", action.getText().toString());
    assertEquals(View.VISIBLE, archive.getVisibility());

    // The server has a newer version than the one on the device.
    FolioDescriptor newer = new FolioDescriptor();
    newer.id = "installed";
    newer.serverVersion = 2;
    KeyHolder holder = new KeyHolder();
    // The owner is set before key() is read, since the folio hands the key to the operation that
    // owns it.
    holder.setOwner(installed);
    installed.updateWith(holder.key(), newer);
    // Completing the holder ends its hold on the folio, so the download created further down can
    // take it.
    installed.operationComplete(holder);
    // The label change arrives through the UI thread, so this polls instead of asserting at once.
    idleUntil(view, action, "Update");

    // A download on its way can be cancelled, and the progress bar shows; cancelling it brings
    // the folio back to Download.
    view.setFolio(free);
    // Creating the download is enough for the button to turn to Cancel; nothing here starts it by
    // hand.
    FolioDownload download = graph.get(OperationFactory.class).createFolioDownload(free);
    idleUntil(view, action, "Cancel");
    assertEquals(View.VISIBLE, progress.getVisibility());
    action.performClick();
    assertTrue(download.isCancelled());
    idleUntil(view, action, "Download");
    // After the cancel the progress bar is INVISIBLE, not GONE, so the layout keeps its space.
    assertEquals(View.INVISIBLE, progress.getVisibility());

    // A null folio empties the slot again.
    view.setFolio(null);
    assertEquals(View.INVISIBLE, view.getVisibility());
  }

  /** Takes the test's folios out of the database the test sandbox shares with later tests. */
  @After
  public void forgetFolios() throws Exception {
    TestHost.forgetFolios();
  }

  private static FolioDescriptor descriptor(String id, boolean isFree, String price) {
    FolioDescriptor descriptor = new FolioDescriptor();
    descriptor.id = id;
    // Product ids follow the folio id, e.g. "paid" gives "com.example.paid".
    descriptor.productId = "com.example." + id;
    descriptor.magazineTitle = "Magazine";
    descriptor.folioNumber = id;
    descriptor.isFree = isFree;
    descriptor.price = price;
    // Version 1 matches what install() records, so an installed folio starts up to date; the
    // update case raises the server version to 2.
    descriptor.serverVersion = 1;
    descriptor.targetDimensions = new TargetDimension(1024, 768);
    return descriptor;
  }

  /** Puts the folio on the device in version 1, as a finished download leaves it. */
  private static void install(Folio folio) {
    KeyHolder holder = new KeyHolder();
    holder.setOwner(folio);
    folio.setInstalledVersion(holder.key(), 1);
    folio.setInstalled(holder.key(), true);
    folio.setViewable(holder.key(), true);
    folio.operationComplete(holder);
  }

  /** Folio changes reach the view through the UI thread, some after work in the background. */
  private static void idleUntil(CoverView view, Button action, String label) throws InterruptedException {
    // At most 200 rounds with a 25 ms sleep each, so about 5 s before giving up. The looper is
    // idled first, so no sleep happens once the label is there.
    for (int i = 0; i < 200 && !label.equals(action.getText().toString()); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (!label.equals(action.getText().toString())) {
        Thread.sleep(25);
      }
    }
    // Asserted after the loop, so a timeout reports the label the button actually shows.
    assertEquals(label, action.getText().toString());
  }
}
