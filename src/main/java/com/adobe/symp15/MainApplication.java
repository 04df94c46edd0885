/*
 * Application entry point that builds the Dagger object graph and exposes process-wide statics:
 * the application, its context, and the activity last registered through setCurrentActivity.
 * Fragments and activities whose constructors call getApplication().getApplicationGraph() depend
 * on onCreate having run first.
 */
package com.adobe.symp15;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.persistence.UpgradeHelper;
import com.adobe.symp15.utils.Version;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application {
    public static final Version VIEWER_VERSION = new Version(32, 4, 0);
    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);
    private static Context _context;
    private static MainApplication _application;
    private static Activity _currentActivity;
    private ObjectGraph _graph;

    public MainApplication() {
    }

    @Override
    public void onCreate() {
        // The statics are set before init, so code that runs while the graph is built or the
        // upgrade runs can already reach getApplication and getAppContext.
        _context = getApplicationContext();
        _application = this;
        init();

        super.onCreate();
    }

    protected void init() {
        // injectStatics fills the static @Inject fields of classes that the modules register. The
        // upgrade step then runs against the finished graph.
        _graph = ObjectGraph.create(getModules().toArray());
        _graph.injectStatics();
        getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
    }

    protected List<Object> getModules() {
        // Subclasses can override this to supply other modules. The default list holds only
        // ApplicationModule.
        return Arrays.<Object>asList(new ApplicationModule(this));
    }

    public static Context getAppContext() {
        return _context;
    }

    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
        _currentActivity = activity;
    }

    public static MainApplication getApplication() {
        return _application;
    }

    public static String getResourceString(int id) {
        return getAppContext().getResources().getString(id);
    }

    public ObjectGraph getApplicationGraph()
    {
        return this._graph;
    }
}
