package com.adobe.symp15.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser
{
    // Shared by all callers; SimpleDateFormat is not thread-safe.
    private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
        @Override
        public Date parse(String string, ParsePosition position) {
            // A trailing 'Z' (UTC) is replaced with "GMT" so it parses as a timezone.
            if (string.endsWith("Z")) {
                // Example: "2015-03-01T10:00:00Z" becomes "...T10:00:00GMT", which the Z pattern
                // accepts as a general time zone.
                return super.parse( string.substring(0, string.length() - 1) + "GMT", position );
            }
            // Otherwise strip the colon from a trailing offset such as +01:00.
            else {
                // Example: "+01:00" becomes "+0100". The lookahead only matches a colon followed
                // by exactly two final digits.
                return super.parse( string.replaceFirst(":(?=[0-9]{2}$)", ""), position );
            }
        }
    };

    protected static XmlPullParser createParser(InputStream response) throws XmlPullParserException
    {
        // Namespace processing is turned off, so elements are read by their plain names.
        final XmlPullParser parser = PullParserFactory.getInstance().buildParser();
        // The parser must be set before input is given; features cannot be changed once parsing
        // starts.
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);

        // A null encoding lets the parser detect the encoding from the XML declaration.
        parser.setInput(response, null);

        return parser;
    }

    /**
     * Reads the text value of a tag into a string
     * @return the text of the tag or null if there is no text
     */
    protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String text = null;
        // The parser is expected to sit on a START_TAG. An empty element goes straight to END_TAG
        // and yields null, leaving the parser on it.
        int tag = parser.next();
        if (tag == XmlPullParser.TEXT)
        {
            text = parser.getText();
            // After text the parser stops on the closing tag. Callers rely on both paths ending on
            // END_TAG.
            parser.nextTag(); // move to next END_TAG
        }
        return text;
    }

    protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String text = readXmlText (parser);
        return (text == null ? "" : text);
    }

    /**
     * Reads the text value of a tag into a signed int
     * @return int value, or 0 if there is no text
     */
    protected static int readTextAsInt(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String text = readXmlText (parser);
        return ( convertToInt (text) );
    }

    protected static boolean readTextAsBoolean(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String text = readXmlText (parser);
        return ( convertToBoolean (text) );
    }

    protected static boolean readTextAsBoolean(XmlPullParser parser, boolean defaultResult) throws XmlPullParserException, IOException
    {
        String text = readXmlText (parser);
        return ( convertToBoolean (text, defaultResult) );
    }

    /**
     * Scans until the associated XmlPullParser's END_TAG for the corresponding
     * tag - assumes the START_TAG has already been consumed.
     */
    protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // This starts at depth one for the consumed start tag and stops on its matching END_TAG.
        // Malformed input ends with a parser exception at end of document.
        int depth = 1;

        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     *  Convert string to long
     *  @return default value if string is null
     */
    public static long convertToLong (String value, long defaultValue)
    {
        if (value != null)
            return Long.parseLong(value);
        else
            return defaultValue;
    }

    /**
     *  Convert string to int
     *  @return default value if string is null
     */
    public static int convertToInt (String value, int defaultValue)
    {
        if (value != null)
            return Integer.parseInt(value);
        else
            return defaultValue;
    }

    /**
     *  Convert string to int
     *  @return zero if string is null
     */
    public static int convertToInt (String value)
    {
        return (convertToInt (value, 0));
    }

    public static boolean convertToBoolean (String value)
    {
        return (convertToBoolean (value, false));
    }

    public static boolean convertToBoolean (String value, boolean defaultValue)
    {
        if (value != null)
            return value.equals("true");
        else
            return defaultValue;
    }

    public static Date parseDateString(String dateString) throws ParseException {
        // Null or empty input gives null. Text that does not match the pattern throws
        // ParseException. Callers from several threads must synchronize, because the formatter is
        // shared.
        return dateString != null && !dateString.isEmpty() ? _dateParser.parse(dateString) : null;
    }
}
