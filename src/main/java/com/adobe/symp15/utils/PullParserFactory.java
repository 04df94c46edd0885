/*
 * Hands out XmlPullParser instances through one lazily created shared instance. getInstance builds
 * that instance once under the class lock, and buildParser prefers the Android platform parser,
 * falling back to the XmlPullParserFactory created in the constructor. Parser setup failures are
 * rethrown as unchecked RuntimeExceptions.
 */
package com.adobe.symp15.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory {
    private static PullParserFactory _instance = null;

    private XmlPullParserFactory _factory = null;

    private PullParserFactory() {
        try {
            _factory = XmlPullParserFactory.newInstance();
        }
        catch (final XmlPullParserException e) {
            // getInstance then throws and leaves _instance null, so the next call tries again.
            throw new RuntimeException(e);
        }
    }

    public synchronized static PullParserFactory getInstance() {
        if (_instance == null) {
            _instance = new PullParserFactory();
        }

        return _instance;
    }

    public XmlPullParser buildParser() {
        XmlPullParser parser = null;
        try {
            try {
                // An AssertionError thrown here is swallowed, which leaves parser null.
                parser = Xml.newPullParser();
            }
            catch (final AssertionError e) {
            }

            // fall back to the generic factory if the platform parser is unavailable
            if (parser == null) {
                parser = _factory.newPullParser();
            }
        }
        catch (final XmlPullParserException e) {
            throw new RuntimeException(e);
        }

        return parser;
    }
}
