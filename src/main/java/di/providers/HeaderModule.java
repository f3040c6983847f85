/*
 * Assembles gRPC request metadata from the FirebaseApp's options and the app package, then binds
 * it to an in-app messaging blocking stub. createHeaders reads the API key and the package name,
 * and adds an uppercase hex SHA-1 of the first signing certificate when one can be read.
 * createStub attaches those headers to every call made through the stub.
 */
package di.providers;

import com.google.firebase.FirebaseApp;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import com.google.internal.firebase.inappmessaging.v1.sdkserving.InAppMessagingSdkServingGrpc;
import io.grpc.Channel;
import io.grpc.ClientInterceptors;
import io.grpc.Metadata;
import io.grpc.stub.MetadataUtils;

/**
 * Builds the request headers and the InAppMessagingSdkServingBlockingStub from app info held in appInfo.
 */
public class HeaderModule {

    public final FirebaseApp appInfo;

    public HeaderModule(
            FirebaseApp appInfo) {
        this.appInfo = appInfo;
    }

    // Returns the SHA-1 hash of the package's first signing certificate, or null if unavailable
    public static String getSigningCertificateHash(PackageManager pm, String packageName) {
        // GET_SIGNATURES fills PackageInfo.signatures; only the first entry is hashed, and an
        // unknown package or an empty array yields null.
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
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
            // SHA-1 gives 20 bytes, encoded as 40 uppercase hex characters; null is returned only
            // when the runtime lacks the algorithm.
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(hash);
            return BaseEncoding.base16().upperCase().encode(digest);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public Metadata createHeaders() {
        Metadata.Key<String> apiKeyKey = Metadata.Key.of("X-Goog-Api-Key", Metadata.ASCII_STRING_MARSHALLER);
        Metadata.Key<String> androidPackageNameKey = Metadata.Key.of("X-Android-Package", Metadata.ASCII_STRING_MARSHALLER);
        Metadata.Key<String> androidCertificateKey = Metadata.Key.of("X-Android-Cert", Metadata.ASCII_STRING_MARSHALLER);

        Metadata metadata = new Metadata();

        final String packageName = appInfo.getApplicationContext().getPackageName();
        // The value from appInfo.getOptions().getApiKey() is sent under X-Goog-Api-Key.
        metadata.put(apiKeyKey, appInfo.getOptions().getApiKey());
        metadata.put(androidPackageNameKey, packageName);

        PackageManager packageManager = appInfo.getApplicationContext().getPackageManager();

        String androidCertificate = getSigningCertificateHash(packageManager, packageName);
        // When no hash could be made, the certificate header is left out instead of being sent
        // empty, and the other two headers are still returned.
        if (androidCertificate != null)
            metadata.put(androidCertificateKey, androidCertificate);

        return metadata;
    }

    public InAppMessagingSdkServingGrpc.InAppMessagingSdkServingBlockingStub createStub(Channel channel, Metadata headers) {
        // The interceptor adds the given headers to every call on the returned stub, whose calls
        // block the caller until a response arrives.
        return InAppMessagingSdkServingGrpc.newBlockingStub(ClientInterceptors.intercept(channel, MetadataUtils.newAttachHeadersInterceptor(headers)));
    }
}
