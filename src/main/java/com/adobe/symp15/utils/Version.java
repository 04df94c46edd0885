package com.adobe.symp15.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Represents a version and support for comparing two versions.
 */
public class Version
    implements Serializable, Comparable<Version>
{
    private static final long serialVersionUID = 1L;

    private static final Pattern _versionParsePattern = Pattern.compile("\\.");

    private int _major;
    private int _minor;
    private int _revision;


    /**
     * Creates a version with an all zeroes value.
     */
    public Version()
    {
        this(0, 0, 0);
    }


    /**
     * Creates a version with the specified version.
     * 
     * @param major The major revision.
     * @param minor The minor revision.
     */
    public Version(int major, int minor)
    {
        this(major, minor, 0);
    }


    /**
     * Creates a version with the specified version.
     * 
     * @param major    The major revision.
     * @param minor    The minor revision.
     * @param revision The patch revision.
     */
    public Version(int major, int minor, int revision)
    {
        _major = major;
        _minor = minor;
        _revision = revision;
    }


    /**
     * Gets the major revision number.
     * 
     * @return The major revision.
     */
    public int getMajor()
    {
        return _major;
    }


    /**
     * Gets the minor revision number.
     * 
     * @return The minor revision.
     */
    public int getMinor()
    {
        return _minor;
    }


    /**
     * Gets the revision number.
     * 
     * @return The revision.
     */
    public int getRevision()
    {
        return _revision;
    }


    @Override
    public boolean equals(Object o)
    {
        boolean equals = false;
        if (o instanceof Version)
        {
            Version version = (Version)o;
            // Ignores the subclass, so a subclass instance can equal a plain Version.
            equals = (version == this) || ((_major == version._major) && (_minor == version._minor) && (_revision == version._revision));
        }

        return equals;
    }


    @Override
    public int hashCode()
    {
        int result = _major;
        // This is kept consistent with equals. For example, 1.2.3 hashes to (1*37+2)*37+3 = 1446.
        result = 37*result + _minor;
        result = 37*result + _revision;
        return result;
    }


    /**
     * Gets a string that represents this object.
     * 
     * @return The string.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String toString()
    {
        // Always shows three parts, for example "1.5.0", which fromString parses back to an equal
        // version.
        return String.format("%d.%d.%d", _major, _minor, _revision);
    }


    /**
     * Returns a string that represents this object, with all trailing zeroes removed.
     * For example, "1.5.0" becomes just "1.5". Note that this is useful only for UI display.
     * The major version by itself is never stripped.
     * 
     * @return The compact string.
     */
    public String toCompactString()
    {
        String result = String.valueOf(_major);

        if ((_minor != 0) || (_revision != 0))
        {
            result += "." + _minor;

            // "1.0.0" already became "1" through the check above
            if (_revision != 0)
            {
                result += "." + _revision;
            }
        }

        return result;
    }


    /**
     * Parses a string that represents a version and returns it.
     * 
     * @param string The string.
     * @return The parsed version, or (0, 0, 0) if none could be parsed.
     */
    public static Version fromString(String string)
    {
        Version version = new Version();
        // Dots separate the parts. Extra parts after the third are ignored.
        String[] values = _versionParsePattern.split(string);

        try
        {
            if (values.length > 0)
            {
                version._major = Integer.parseInt(values[0]);
                if (values.length > 1)
                {
                    version._minor = Integer.parseInt(values[1]);
                    if (values.length > 2)
                    {
                        version._revision = Integer.parseInt(values[2]);
                    }
                }
            }
        }
        catch (NumberFormatException e)
        {
        }

        return version;
    }


    @Override
    public int compareTo(Version another)
    {
        if (_major != another._major)
        {
            // Having greater major revision is more important than any item that follows
            return _major - another._major;
        }
        else if (_minor != another._minor)
        {
            // Having greater minor revision is more important than any item that follows
            return _minor - another._minor;
        }
        else
        {
            // Simple comparison of revisions
            return _revision - another._revision;
        }
    }


    private void writeObject(ObjectOutputStream stream)
        throws IOException
    {
        // The stream format is a long followed by three ints. Reads must consume the same layout
        // in the same order.
        stream.writeLong(serialVersionUID);
        stream.writeInt(_major);
        stream.writeInt(_minor);
        stream.writeInt(_revision);
    }


    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
    {
        // The stored id is read and discarded, so streams with any id still load.
        stream.readLong();
        _major = stream.readInt();
        _minor = stream.readInt();
        _revision = stream.readInt();
    }
}
