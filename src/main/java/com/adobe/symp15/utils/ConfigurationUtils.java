package com.adobe.symp15.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Class to check if application can run debug or release code, based on if it's signed with adb debug or otherwise
 */
public class ConfigurationUtils {

    //########## Constants
    // The debug hash - this is what the hash value of the certificate signing the package *should* be for it to run as a debug build
    private static final int    kAndroidDebugHash   = 348984625;
    // The debug certificate distinguished name that the package could be signed with instead if the hash value is out of date (see kAndroidDebugHash)
    private static final X500Principal  DEBUG_DN = new X500Principal( "CN=Android Debug,O=Android,C=US" );

    /**
     * Cached value of whether this is a development build.
     */
    private static Boolean _isDevelopmentBuild = null;

    /**
     * Determines whether the app is signed as a development build.
     *
     * @param  context Context
     * @return boolean true: Development build; false: Production build
     */
    public static boolean isDevelopmentBuild(final Context context) {
        // The result is cached for the whole process, so the package is only inspected once; this
        // check-then-set is not synchronized.
        if (_isDevelopmentBuild != null) {
            return _isDevelopmentBuild;
        }

        try
        {
            final PackageManager packageManager = context.getPackageManager();
            final String packageName = context.getPackageName();
            // using the GET_SIGNATURES flag since we're looking for the debugger signature
            final int flags = PackageManager.GET_SIGNATURES;
            // GET_SIGNATURES makes packageInfo.signatures filled in; without the flag it would be
            // null and every build would count as development.
            final PackageInfo packageInfo = packageManager.getPackageInfo( packageName, flags );
            final Signature[] signatures = packageInfo.signatures;

            // check to see if something else is wrong - no debug info packaged ?
            if ( null == signatures || signatures.length == 0  )
            {
                // No signatures at all counts as a development build.
                _isDevelopmentBuild = true;
                return _isDevelopmentBuild;
            }

            // test first for debug signature
            for ( final Signature signature : signatures )
            {
                // check against debug hash value ? ( faster )
                if ( signature.hashCode() == kAndroidDebugHash )
                {
                    _isDevelopmentBuild = true;
                    return _isDevelopmentBuild;
                }

                // check against debug DistinguishedName
                try
                {
                    // Each signature is parsed as an X.509 certificate so its subject can be
                    // compared with DEBUG_DN.
                    final CertificateFactory certFactory = CertificateFactory.getInstance( "X.509" );
                    final ByteArrayInputStream stream = new ByteArrayInputStream( signature.toByteArray() );
                    final X509Certificate cert = (X509Certificate) certFactory.generateCertificate( stream );

                    // check certificate subject property - should it be a debug certificate ?
                    final X500Principal principal = cert.getSubjectX500Principal();
                    if ( principal.equals( DEBUG_DN ) )
                    {
                        _isDevelopmentBuild = true;
                        return _isDevelopmentBuild;
                    }
                }
                catch ( final CertificateException exception )
                {
                }
            }
            // we're here - valid signature blocks, no debug certificate, so it's re-signed for release
            _isDevelopmentBuild = false;
        }
        catch (final PackageManager.NameNotFoundException exception )
        {
            // failed to read the signatures - assume release
            _isDevelopmentBuild = false;
        }

        return _isDevelopmentBuild;
    }

}
