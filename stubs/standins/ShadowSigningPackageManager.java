/*
 * Stand-in for Android's reading of an APK's signers, under Robolectric (whose
 * getPackageArchiveInfo returns null when signing certificates are asked for): it reads the
 * package as Robolectric does, then verifies the APK's v1 JAR signature with java.util.jar and
 * reports its signers, so that the app runs its own checks on real signers.
 */
package standins;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSigningPackageManager extends ShadowApplicationPackageManager {
    private static final int SIGNERS = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

    @Override
    @Implementation
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNERS);
        if (info == null || (flags & SIGNERS) == 0) return info;
        Certificate[] certificates = jarSigners(path);
        if (certificates == null) return null;
        try {
            Signature[] signers = new Signature[certificates.length];
            for (int i = 0; i < certificates.length; i++) signers[i] = new Signature(certificates[i].getEncoded());
            info.signingInfo = new SigningInfo();
            ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(signers);
            info.signatures = signers;
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** The certificates that sign every entry, or null when an entry is unsigned or signed otherwise. */
    static Certificate[] jarSigners(String path) {
        try (JarFile jar = new JarFile(path, true)) {
            Certificate[] common = null;
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading the entry to its end is what makes JarFile check its digest.
                try (InputStream in = jar.getInputStream(entry)) { while (in.read(buffer) != -1) { } }
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null || signers.length != 1) return null;
                Certificate[] chain = signers[0].getSignerCertPath().getCertificates().toArray(new Certificate[0]);
                Certificate[] leaf = {chain[0]};
                if (common != null && !Arrays.equals(common, leaf)) return null;
                common = leaf;
            }
            return common;
        } catch (Exception invalid) {
            return null;
        }
    }
}
