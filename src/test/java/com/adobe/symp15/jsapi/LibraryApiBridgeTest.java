/*
 * Drives LibraryApiMediator as a library page's bridge script does: the test passes JSON events to
 * mediator.out, and PageWebView records every URL the native side loads. Each recorded URL is a
 * javascript: call to the bridge's input with a JSON array of messages and a target such as
 * _initialize or _update. The helpers parse those URLs back into message arrays and pick the
 * message whose path names a service or a transaction. They poll with TestHost.idleUntil until a
 * matching message has arrived. A stub server started before each test serves the catalogue; after
 * each test it is stopped and the library's folios are removed.
 */
package com.adobe.symp15.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.adobe.symp15.TestHost;
import com.adobe.symp15.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A library page's traffic, driven through LibraryApiMediator.out as the page's bridge script
 * sends it, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryApiBridgeTest {

  /**
   * The bridge location handed over in BridgeInitialized; messages() only accepts URLs that begin
   * with "javascript:", this name and ".input(".
   */
  private static final String BRIDGE = "window._adobedps_event_bridge";

  /** Keeps every message the native side sends to the page. */
  private static class PageWebView extends WebView {
    /**
     * Filled by loadUrl; each helper iterates over a copy of it taken on every poll.
     */
    final List<String> inputs = new ArrayList<String>();

    PageWebView(Context context) {
      super(context);
    }

    @Override
    public void loadUrl(String url) {
      // The URL is recorded before the WebView receives it.
      inputs.add(url);
      super.loadUrl(url);
    }
  }

  private StubServer _server;

  @Before
  public void startServer() throws Exception {
    // A fresh stub server for each test.
    _server = TestHost.startStubServer();
  }

  /** Stops the server and takes the library's folios out of the database the sandbox shares with later tests. */
  @After
  public void stopServer() throws Exception {
    _server.stop();
    TestHost.forgetFolios();
  }

  @Test
  public void theLibraryServiceSendsFolioJsonAndItsChanges() throws Exception {
    // The device: a mounted card with room for folios.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    TestHost.mountStorage(activity);
    PageWebView page = new PageWebView(activity);
    LibraryApiMediator mediator = new LibraryApiMediator(page);

    // The two events, in this order, name the bridge's location and then announce API version 2.0
    // and the page id; the services answer them with their _initialize messages.
    mediator.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"" + BRIDGE + "\"}}");
    mediator.out("{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"page\"}}");

    // Every service answers the init; the library service with the folios the library holds
    // (none of the catalogue's yet).
    JSONArray init = waitForInput(page, "_initialize", "libraryService");
    // The library service's init carries its folios under update.folioMap.
    JSONArray initFolios = findPath(init, "libraryService").getJSONObject("update").getJSONArray("folioMap");
    // None of the folios present at init may be the catalogue's "sample", since it should arrive
    // only after the refresh.
    for (int f = 0; f < initFolios.length(); f++) {
      assertFalse("sample".equals(initFolios.getJSONObject(f).getString("id")));
    }
    assertNotNull(findPath(init, "transactionManager"));

    // The page refreshes the library: the catalogue's folios arrive as folio JSON.
    sendActions(mediator,
        "{\"action\":\"add\",\"path\":\"transactionManager._allTransactions\","
            + "\"data\":{\"type\":\"LibraryUpdateTransaction\",\"id\":\"page-1\"}}",
        "{\"action\":\"call\",\"path\":\"transactionManager._allTransactions['page-1']\","
            + "\"data\":{\"method\":\"start\"}}");
    // A one-element array carries the match out of the lambda.
    final JSONObject[] found = new JSONObject[1];
    // Each poll rescans every folioMap update received so far for an add array holding the folio
    // with id "sample".
    TestHost.idleUntil(() -> {
      for (JSONObject update : updates(page, "libraryService.folioMap")) {
        JSONArray folios = update.optJSONArray("add");
        // Updates with no add array are skipped by the null check.
        for (int f = 0; folios != null && f < folios.length(); f++) {
          if ("sample".equals(folios.getJSONObject(f).getString("id"))) {
            found[0] = folios.getJSONObject(f);
          }
        }
      }
      return found[0] != null;
    });
    JSONObject added = found[0];
    assertNotNull("no folio JSON for the catalogue's folio", added);
    assertEquals("Sample Magazine", added.getString("magazineTitle"));
    assertEquals("Issue 1", added.getString("folioNumber"));
    assertTrue(added.getBoolean("isFree"));
    assertFalse(added.getBoolean("isInstalled"));

    // When the refresh ends, its transaction is announced removed: a message on _allTransactions
    // whose own remove key holds "page-1".
    waitFor(page, "transactionManager._allTransactions", "remove", "page-1");

    // Downloading it: the folio's own changes go to folioMap['sample'], the download's progress
    // to its transaction, until it is removed and the folio is on the device.
    sendActions(mediator,
        "{\"action\":\"add\",\"path\":\"transactionManager._allTransactions\","
            + "\"data\":{\"type\":\"DownloadTransaction\",\"id\":\"page-2\",\"folio\":\"sample\"}}",
        "{\"action\":\"call\",\"path\":\"transactionManager._allTransactions['page-2']\","
            + "\"data\":{\"method\":\"start\"}}");
    // The folio reports the download as its state-changing operation, and while that lasts
    // canDownload is false.
    JSONObject started = waitForUpdate(page, "libraryService.folioMap['sample']", "currentStateChangingOperation", "page-2");
    assertFalse(started.getBoolean("canDownload"));
    // A null value accepts any progress update.
    waitForUpdate(page, "transactionManager._allTransactions['page-2']", "progress", null);
    waitFor(page, "transactionManager._allTransactions", "remove", "page-2");
    // Boolean.TRUE is compared with equals against what JSONObject.get returns, which is a Boolean
    // for a JSON true.
    waitForUpdate(page, "libraryService.folioMap['sample']", "isInstalled", Boolean.TRUE);
  }

  @Test
  public void aFolioInfoTransactionReportsTheFolioOfItsProductId() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    PageWebView page = new PageWebView(activity);
    LibraryApiMediator mediator = new LibraryApiMediator(page);
    mediator.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"" + BRIDGE + "\"}}");
    mediator.out("{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"page\"}}");
    // This test mounts no storage and waits only for the transaction manager's init.
    waitForInput(page, "_initialize", "transactionManager");

    // The page asks for the paid folio by its product id: the transaction completes with the
    // folio's id, then is removed.
    sendActions(mediator,
        "{\"action\":\"add\",\"path\":\"transactionManager._allTransactions\","
            + "\"data\":{\"type\":\"FolioInfoTransaction\",\"id\":\"page-1\",\"productId\":\"com.example.viewer.sample.paid\"}}",
        "{\"action\":\"call\",\"path\":\"transactionManager._allTransactions['page-1']\","
            + "\"data\":{\"method\":\"start\"}}");
    // Waits for the transaction update carrying a folios property, whatever its value; the state
    // and the folio ids are then checked.
    JSONObject done = waitForUpdate(page, "transactionManager._allTransactions['page-1']", "folios", null);
    assertEquals(400, done.getInt("state"));
    assertEquals(1, done.getJSONArray("folios").length());
    // The stub catalogue maps this product id to the folio "sample-paid".
    assertEquals("sample-paid", done.getJSONArray("folios").getString(0));
    waitFor(page, "transactionManager._allTransactions", "remove", "page-1");
  }

  /** Waits for a message on the path whose key has the value (any value for null). */
  private static JSONObject waitFor(PageWebView page, String path, String key, Object value) throws Exception {
    final JSONObject[] found = new JSONObject[1];
    TestHost.idleUntil(() -> {
      for (JSONObject message : updates(page, path)) {
        // Unlike waitForUpdate, the key is looked up on the message itself, which is where a
        // remove is carried.
        if (message.has(key) && (value == null || value.equals(message.get(key)))) {
          found[0] = message;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  /** Waits for an update on the path whose changed properties hold the key with the value. */
  private static JSONObject waitForUpdate(PageWebView page, String path, String key, Object value) throws Exception {
    final JSONObject[] found = new JSONObject[1];
    TestHost.idleUntil(() -> {
      for (JSONObject message : updates(page, path)) {
        JSONObject update = message.optJSONObject("update");
        // The key is looked up in the message's update object, and values are compared with
        // equals, so the expected value must have the Java type JSONObject.get returns, such as
        // String or Boolean.
        if (update != null && update.has(key) && (value == null || value.equals(update.get(key)))) {
          found[0] = update;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  private static void sendActions(LibraryApiMediator mediator, String... actions) {
    StringBuilder list = new StringBuilder();
    for (String action : actions) {
      // Joining with commas puts all the actions into one array, so a transaction's add and its
      // start call arrive in one event, in order.
      list.append(list.length() == 0 ? "" : ",").append(action);
    }
    mediator.out("{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[" + list + "]}}");
  }

  /** The messages of a javascript: call <bridge>.input(messages, 'target'). */
  private static JSONArray messages(String url, String target) throws Exception {
    String prefix = "javascript:" + BRIDGE + ".input(";
    String suffix = ",'" + target + "')";
    // Any other call, or the same call with another target, gives null, and callers skip it.
    if (!url.startsWith(prefix) || !url.endsWith(suffix)) {
      return null;
    }
    // For example "javascript:window._adobedps_event_bridge.input([{...}],'_update')" yields the
    // array [{...}].
    return new JSONArray(url.substring(prefix.length(), url.length() - suffix.length()));
  }

  private static JSONArray waitForInput(PageWebView page, String target, String path) throws Exception {
    final JSONArray[] found = new JSONArray[1];
    TestHost.idleUntil(() -> {
      for (String url : new ArrayList<String>(page.inputs)) {
        JSONArray messages = messages(url, target);
        if (messages != null && findPath(messages, path) != null) {
          found[0] = messages;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  private static List<JSONObject> updates(PageWebView page, String path) throws Exception {
    List<JSONObject> found = new ArrayList<JSONObject>();
    // Every _update call is scanned in the order it was recorded, and from each call only its
    // first message on the path is kept.
    for (String url : new ArrayList<String>(page.inputs)) {
      JSONArray messages = messages(url, "_update");
      JSONObject message = messages == null ? null : findPath(messages, path);
      if (message != null) {
        found.add(message);
      }
    }
    return found;
  }

  private static JSONObject findPath(JSONArray messages, String path) throws Exception {
    for (int i = 0; i < messages.length(); i++) {
      // optString doesn't throw when a message has no path.
      if (path.equals(messages.getJSONObject(i).optString("path"))) {
        return messages.getJSONObject(i);
      }
    }
    return null;
  }
}
