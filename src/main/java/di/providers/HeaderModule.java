package di.providers;

import com.google.firebase.FirebaseApp;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds the request headers and the qa.g_2.b_2 stub from app info held in appInfo.
 */
public class HeaderModule {

    public final FirebaseApp appInfo;

    public HeaderModule(
            FirebaseApp appInfo) {
        this.appInfo = appInfo;
    }

    // Returns the SHA-1 hash of the package's first signing certificate, or null if unavailable
    public static String getSigningCertificateHash(PackageManager pm, String packageName) {
        // Only the first signature is ever hashed; any further signatures are ignored.
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields null rather than an exception, so callers must handle a
            // missing hash.
            return null;
        }

        if (packageInfo == null
                || packageInfo.signatures == null
                || packageInfo.signatures.length == 0
                || packageInfo.signatures[0] == null) {
            return null;
        }
        return sha1Hex(packageInfo.signatures[0]);
    }

    public static String sha1Hex(Signature signature) {
        byte[] hash = signature.toByteArray();

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(hash);
            return BaseEncoding.a().n().f(digest);
        } catch (NoSuchAlgorithmException e) {
            // With no SHA1 digest available the hash is null, and createHeaders then omits the
            // certificate header.
            return null;
        }
    }

    public nc.f0_2 createHeaders() {
        nc.f0_2.g_2 apiKeyKey = nc.f0_2.g_2.e("X-Goog-Api-Key", nc.f0_2.d);
        nc.f0_2.g_2 androidPackageNameKey = nc.f0_2.g_2.e("X-Android-Package", nc.f0_2.d);
        nc.f0_2.g_2 androidCertificateKey = nc.f0_2.g_2.e("X-Android-Cert", nc.f0_2.d);

        nc.f0_2 metadata = new nc.f0_2();

        // The same package name goes into the header and into the certificate lookup, so the two
        // always describe one package.
        final String packageName = appInfo.j().getPackageName();
        // The value from appInfo.n().b() is sent under X-Goog-Api-Key.
        metadata.o(apiKeyKey, appInfo.n().b());
        metadata.o(androidPackageNameKey, packageName);

        PackageManager packageManager = appInfo.j().getPackageManager();

        String androidCertificate = getSigningCertificateHash(packageManager, packageName);
        // The certificate header is optional: when no hash can be computed, only the API key and
        // package headers are sent.
        if (androidCertificate != null)
            metadata.o(androidCertificateKey, androidCertificate);

        return metadata;
    }

    public qa.g_2.b_2 createStub(nc.b_2 channel, nc.f0_2 headers) {
        // The headers are attached here, so every stub built by this method carries them.
        return qa.g_2.b(nc.g_2.b(channel, uc.e_2.a(headers)));
    }
}
