package com.adobe.symp15.image;

import android.graphics.Bitmap;

import com.adobe.symp15.foliomodel.Dimension;

// Class used by BitmapPool to index bitmap Dimension and Config
public class BitmapPoolKey
{
    private final Dimension _dimension;
    private final Bitmap.Config _config;

    public BitmapPoolKey(Dimension dimension, Bitmap.Config config)
    {
        _dimension = dimension;
        _config = config;
    }

    public Dimension getDimension()
    {
        return _dimension;
    }

    public Bitmap.Config getConfig()
    {
        return _config;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;

        if ((obj instanceof BitmapPoolKey))
        {
            BitmapPoolKey key  = (BitmapPoolKey) obj;
            // Config is compared by identity, which is correct for enum constants. Dimension must
            // implement equals, or no pool lookup will match.
            result = (key == this) || ((_config == key._config) && _dimension.equals(key._dimension));
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // ARGB_8888 keys share one constant bucket; other configs are hashed by their dimension.
        return (_config == Bitmap.Config.ARGB_8888) ? 74 * 74 : _dimension.hashCode() + 1369 * 2;
    }
};
