/*
 * Checks whether the app's packaged assets contain an HTML entry page for the banner and for the
 * library, using the injected Context's AssetManager.
 */
package com.adobe.symp15.utils;

import android.content.Context;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils
{
    private Context _context;

    @Inject
    public AssetUtils(Context context)
    {
        _context = context;
    }

    public boolean evaluateBannerAvailability()
    {
        try
        {
            // Lists only the direct entries of the banner asset folder, so an index.html nested
            // deeper is not found.
            String[] assets = _context.getAssets().list("banner");
            for (String b : assets)
            {
                if (b.equals("index.html"))
                {
                    return true;
                }
            }
        }
        catch (IOException e)
        {
            // A listing failure is logged and treated as no banner, so callers get false rather
            // than an exception.
            DpsLog.e(DpsLogCategory.WEBVIEW,
                     "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
        }

        return false;
    }

    public boolean isHtmlLibraryAvailable()
    {
        boolean result = false;
        try
        {
            String[] assets = _context.getAssets().list("library");
            result = Arrays.asList(assets).contains("index.html");
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
        }
        return result;
    }
}
