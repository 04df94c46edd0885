package com.adobe.symp15.folioview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.content.RendererFactory;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.foliomodel.parser.FolioReaderException;
import com.adobe.symp15.foliomodel.parser.FolioXmlReader;
import com.adobe.symp15.folioview.controller.FolioViewController;
import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.folioview.controller.HudViewController;
import com.adobe.symp15.folioview.controller.NavigationController;
import com.adobe.symp15.folioview.controller.ViewControllerFactory;
import com.adobe.symp15.folioview.gesture.FolioViewGestureDetector;
import com.adobe.symp15.folioview.gesture.FolioViewGestureListener;
import com.adobe.symp15.folioview.model.FolioViewModel;
import com.adobe.symp15.folioview.view.FolioDrawerLayout;
import com.adobe.symp15.folioview.view.FolioView;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.library.operation.FolioParse;
import com.adobe.symp15.library.operation.Operation;
import com.adobe.symp15.library.operation.OperationFactory;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.FolioFactory;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.DpsActivity;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * Shows one folio: the folio view with the table of contents drawer, and the action bar (HUD)
 * that a tap shows and hides. The folio comes from the library by its id (extra "folioId"), or is
 * read from an unpacked folio folder (extra "folio_dir", a file Uri). While it is open its
 * articles are parsed in the background, nearest to the reading position first.
 * <p>
 * A rotation recreates the activity: the folio view is laid out only once.
 */
public class FolioActivity extends DpsActivity
{
    private static final int MENU_ITEM_TOC = 1;
    private static final int MENU_ITEM_BACK = 2;

    /**
     * Folio activities alive; the renderers and bitmaps they share are released when the last one
     * goes.
     */
    private static int _liveActivities = 0;

    @Inject
    LibraryModel _libraryModel;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    NavigationController _navController;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    FolioViewGestureDetector _gestureDetector;
    @Inject
    FolioViewGestureListener _gestureListener;

    private Folio _folio = null;
    private HudViewController _hudViewController = null;
    private FolioViewController _folioViewController = null;
    private FolioView _folioView = null;
    private FolioParse _folioParse = null;

    /**
     * A tap that nothing on the page takes shows or hides the HUD.
     */
    private final Runnable _toggleHudRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (_hudViewController.hudIsVisible())
            {
                _hudViewController.hideHud();
            }
            else
            {
                _hudViewController.showHud();
            }
        }
    };

    private final Runnable _invalidateOptionsMenuRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            invalidateOptionsMenu();
        }
    };

    /**
     * The back item is enabled only while there is a reading position to go back to.
     */
    private final Signal.Handler<Void> _backStackChangedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            // The menu is invalidated on the UI thread, whatever thread sends the signal.
            _threadUtils.runOnUiThread(_invalidateOptionsMenuRunnable);
        }
    };

    public FolioActivity()
    {
        // Injected at construction, so every field below is set before onCreate runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A "folio_dir" extra takes precedence over "folioId".
        _folio = getFolio(getIntent());
        if (_folio == null)
        {
            finish();
            return;
        }
        // Counted only once a folio was found; onDestroy decrements only when the controllers
        // exist, which keeps the count balanced when finish() returned early.
        _liveActivities++;

        // The view model and the navigation controller must know the folio before any view is
        // made (the ToC reads it when it is inflated).
        _folioViewModel.setCurrentFolio(_folio);
        _navController.setCurrentFolio(_folio);

        _deviceUtils.setRequestedOrientation(this, _folioViewModel.getOrientationToRequest(), true);
        _folioViewModel.setCurrentOrientation(_folioViewUtils.getCurrentFolioOrientation(_folio));

        // The HUD requests the action bar window feature, which must come before the content.
        _hudViewController = _controllerFactory.createHudViewController(this, _folio);

        _folioViewController = _controllerFactory.createFolioController(_folio, this);
        setContentView(_folioViewController.getView());

        _folioView = (FolioView) findViewById(R.id.reader_activity_folio_view);
        _folioView.setGestureDetector(_gestureDetector, _gestureListener);
        _gestureListener.setRootView(_folioView, _toggleHudRunnable);

        _navController.getNewPositionSavedSignal().add(_backStackChangedHandler);
        _navController.getNavigatedBackSignal().add(_backStackChangedHandler);

        startFolioParse();

        // Started last, once the views exist; stopped in onDestroy.
        _hudViewController.startHudTimer();
    }

    /**
     * The folio the intent names, or null (logged) if there is none.
     */
    private Folio getFolio(Intent intent)
    {
        Uri folioDir = intent.getParcelableExtra("folio_dir");
        if (folioDir != null)
        {
            try
            {
                // The Uri's path is read as a local folder.
                return _folioFactory.createFolio(_folioXmlReader.readFolio(new File(folioDir.getPath())));
            }
            catch (FolioReaderException e)
            {
                DpsLog.e(DpsLogCategory.ACTIVITY, e, "Unable to read the folio in %s", folioDir);
                return null;
            }
        }

        String folioId = intent.getStringExtra("folioId");
        // A missing id and an unknown id both give null.
        Folio folio = (folioId == null) ? null : _libraryModel.getFolios().get(folioId);
        if (folio == null)
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "No folio with id %s to open", folioId);
        }
        return folio;
    }

    /**
     * Parses the articles lazily, starting at the current article.
     */
    private void startFolioParse()
    {
        // Parsing starts at the folio's focus article, so the article being read is parsed first.
        _folioParse = _operationFactory.createFolioParse(_folio, _folio.getScrollPosition().getFocusIndex());
        try
        {
            _folioParse.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
            // A second start is only logged; the parse already running continues.
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Folio parse was already started");
        }
    }

    /**
     * Brought to the front for another folio, or for a reset: the views are built anew.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        String folioId = intent.getStringExtra("folioId");
        // A "folio_dir" extra always counts as another folio, because its path is not compared. An
        // id counts only if it differs from the open folio's id.
        boolean otherFolio = intent.hasExtra("folio_dir") || (folioId != null && (_folio == null || !folioId.equals(_folio.getId())));
        if (otherFolio || intent.getBooleanExtra("isResetActivity", false))
        {
            // Set before recreate() so that onCreate reads the new intent.
            setIntent(intent);
            recreate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, MENU_ITEM_TOC, Menu.NONE, R.string.table_of_contents).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_ITEM_BACK, Menu.NONE, R.string.navigate_back).setIcon(R.drawable.navigate_back).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem backItem = menu.findItem(MENU_ITEM_BACK);
        // _folio is null if onCreate finished without a folio.
        if (backItem != null && _folio != null)
        {
            // Refreshed through invalidateOptionsMenu whenever a position is saved or navigation
            // goes back.
            backItem.setEnabled(_navController.canGoToPreviousReadingPosition());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                _navController.gotoLibrary();
                return true;
            case MENU_ITEM_TOC:
                ((FolioDrawerLayout) _folioViewController.getView()).openDrawer(Gravity.LEFT);
                return true;
            case MENU_ITEM_BACK:
                _navController.goToLastSavedPosition();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The folio controller listens for this activity's destroyed signal, which super sends; it
        // is torn down after that.
        super.onDestroy();

        // Null only when onCreate ended early, when nothing below was set up or counted.
        if (_folioViewController != null)
        {
            _navController.getNewPositionSavedSignal().remove(_backStackChangedHandler);
            _navController.getNavigatedBackSignal().remove(_backStackChangedHandler);
            _gestureListener.releaseRootView(_folioView);
            _hudViewController.stopHudTimer();

            // The background parse is stopped before the views it may feed are torn down.
            _folioParse.cancel();
            _folioViewController.onDestroy();

            _liveActivities--;
            // For example, with two folio activities alive the count goes from 2 to 1 and the
            // shared resources stay.
            if (_liveActivities == 0)
            {
                _rendererFactory.releaseResources();
                _bitmapFactory.releaseResources(false);
            }
        }
    }
}
