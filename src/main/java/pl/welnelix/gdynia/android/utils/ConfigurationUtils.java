/*
 * Decides once per process whether the app is a development build from its signing signatures, and
 * caches the answer in a static field. A build counts as development when it has no signatures,
 * when a signature's hashCode equals a fixed constant, or when a certificate's subject equals
 * DEBUG_DN. Otherwise, and when the package cannot be found, it does not.
 */
package pl.welnelix.gdynia.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils {
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    private static Boolean _isDevelopmentBuild = null;

    public static boolean isDevelopmentBuild(Context context) {
        // Only the first call does the work; later calls return the cached answer and ignore the
        // Context passed in.
        if (_isDevelopmentBuild == null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                Signature signatures[] = packageInfo.signatures;
                if (signatures == null || signatures.length == 0) {
                    _isDevelopmentBuild = true;
                    return _isDevelopmentBuild;
                }

                for (Signature curSignature : signatures) {
                    if (curSignature.hashCode() == 348984625) {
                        _isDevelopmentBuild = true;
                        return _isDevelopmentBuild;
                    }
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        // Each signature's bytes are parsed as an X.509 certificate; one that
                        // fails to parse is skipped and the loop goes on to the next signature.
                        ByteArrayInputStream stream = new ByteArrayInputStream(curSignature.toByteArray());
                        X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);

                        if (cert.getSubjectX500Principal().equals(DEBUG_DN)) {
                            _isDevelopmentBuild = true;
                            return _isDevelopmentBuild;
                        }
                    } catch (CertificateException e) {
                        // Swallow as we don't want this to get in the way.
                    }
                }
                _isDevelopmentBuild = false;
            } catch (PackageManager.NameNotFoundException e) {
                // Swallow as we don't want this to get in the way.
                _isDevelopmentBuild = false;
            }
        }
        return _isDevelopmentBuild;
    }
}
