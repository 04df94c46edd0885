/*
 * Parses, resolves, classifies and validates URIs with android.net.Uri, and converts them to
 * java.net.URI or File. Also joins path strings and looks up MIME types. The file checks all go
 * through isFileUri and fileFromUri, so an absolute file: URI is the only form that turns into a
 * File.
 */
package com.adobe.symp15.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URISyntaxException;

public final class UriUtils
{
    /** 
     * Convert a string to an Android Uri
     * 
     * @param uri Uri as a string
     * @return android.net.Uri created parsing the string
     */
    public static final Uri stringToAndroidUri(String uri)
    {
        return Uri.parse(uri);
    }

    /** 
     * Convert a string to a java.net.URI
     * 
     * @param uri Uri as a string
     * @return java.net.URI created parsing the string
     */
    public static final java.net.URI stringToJavaUri(String uri)
        throws URISyntaxException
    {
        // Parses leniently with android.net.Uri first. The decoded parts are then rebuilt through
        // the multi-argument java.net.URI constructors, which quote characters the single-string
        // constructor would reject.
        Uri parsedUri = stringToAndroidUri(uri);
        String scheme = parsedUri.getScheme();
        String fragment = parsedUri.getFragment();
        java.net.URI javaUri;
        // Opaque URIs such as mailto:x have no authority or path and keep only their
        // scheme-specific part.
        if (parsedUri.isOpaque())
            javaUri = new java.net.URI(scheme, parsedUri.getSchemeSpecificPart(), fragment);
        else
            javaUri = new java.net.URI(scheme, parsedUri.getAuthority(), parsedUri.getPath(), parsedUri.getQuery(), fragment);
        return javaUri;
    }

    /**
     * Resolve ref against uri
     * 
     * @param uri The reference absolute uri
     * @param ref Additional ref
     * @return URI with resolved ref
     */
    public static final Uri resolveUri(Uri uri, String ref)
    {
        Uri newUri = stringToAndroidUri(ref);

        // A ref with a scheme is absolute and returned as parsed, ignoring the base.
        if (!newUri.isAbsolute())
        {
            Uri.Builder builder = uri.buildUpon();

            // newUri.getPath() would decode the path
            builder.appendEncodedPath(newUri.getEncodedPath());

            String newFragment = newUri.getEncodedFragment();

            // On a file base, a ref with no fragment, or with one that does not match the pdf page
            // pattern (such as "doc.pdf#3"), is appended whole. Any query or fragment text then
            // ends up in the path.
            if (uri.getScheme().equalsIgnoreCase("file") &&
                (newFragment == null || !ref.matches("^.*.[pP][dD][fF]#[0-9]+$")))
            {
                // file uris append the raw ref, unless it is a pdf page fragment
                newUri = Uri.withAppendedPath(uri, ref);
            }
            else
            {
                // The ref's fragment and query replace the base's, while the base's query stays
                // when the ref has none.
                if (newFragment != null)
                {
                    builder.encodedFragment(newFragment);
                }

                String newQuery = newUri.getEncodedQuery();
                if (newQuery != null)
                {
                    builder.encodedQuery(newQuery);
                }

                newUri = builder.build();
            }
        }
        return newUri;
    }

    public static File fileFromUri(Uri uri)
    {
        if (uri == null)
        {
            throw new NullPointerException("URI must not be null.");
        }

        // A file: scheme already makes a URI absolute, so the isRelative check mainly rejects a
        // scheme-less string such as "/tmp/x".
        if (uri.isRelative() || !isFileUri(uri))
        {
            throw new IllegalArgumentException("The URI must be an absolute file URI.");
        }

        // getPath is decoded, so "%20" in the URI becomes a space in the file name.
        return new File(uri.getPath());
    }

    public static boolean isFileUri(Uri uri)
    {
        // Case-insensitive, and a null scheme gives false rather than throwing.
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isHttpUri(Uri uri)
    {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils)
    {
        // A file URI is resolvable only if the file exists, and http(s) only when online; any
        // other scheme, such as content:, is assumed resolvable.
        if (isFileUri(uri))
            return fileFromUri(uri).exists();
        else if (!isHttpUri(uri) || networkUtils.isOnline())
            return true;
        return false;
    }

    public static boolean isUriValid(String uriStr)
    {
        boolean isValid = false;

        // Valid means non-empty with a scheme, so "x:y" passes and "foo/bar" fails.
        if(!Strings.isNullOrEmpty(uriStr))
        {
            Uri uri = UriUtils.stringToAndroidUri(uriStr);
            if(uri != null && uri.getScheme() != null)
                isValid = true;
        }

        return isValid;
    }

    public static boolean isFileUriValid(String uriStr)
    {
        boolean isValid = false;

        if(!Strings.isNullOrEmpty(uriStr))
        {
            try
            {
                // throws if uriStr is not an absolute file uri
                File file = UriUtils.fileFromUri(UriUtils.stringToAndroidUri(uriStr));
                if(file != null)
                    isValid = true;
            }
            catch (Exception e)
            {
                // do nothing
            }
        }

        return isValid;
    }

    public static String combinePathParts(String basePart, String pathPart)
    {
        // Joins with exactly one slash: "a/"+"b", "a"+"/b", "a/"+"/b" and "a"+"b" all give "a/b".
        // Only one leading slash is dropped, so "a/"+"//b" gives "a//b".
        if((basePart.endsWith("/") && !pathPart.startsWith("/")) ||
           (!basePart.endsWith("/") && pathPart.startsWith("/")))
        {
            return basePart + pathPart;
        }
        else if(basePart.endsWith("/") && pathPart.startsWith("/"))
        {
            return basePart + pathPart.substring(1);
        }

        //neither part has a slash
        return basePart + "/" + pathPart;
    }

    public static String getMimeType(Uri uri)
    {
        String type = null;
        // The extension is taken from the full URI string. The result is null when the extension
        // is missing or not known to the platform map.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension != null)
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
