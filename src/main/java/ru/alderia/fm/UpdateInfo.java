/*
 * One signed update manifest. The server answers with a JSON envelope {"manifest": base64 of the
 * manifest's JSON bytes, "signature": base64 of a SHA256withECDSA signature over those bytes}.
 * The manifest holds code, version, url, size, sha256 (lowercase hex) and minSdk. verify checks
 * the signature with the bundled public key before any field is read, then checks every field.
 */
package ru.alderia.fm;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

final class UpdateInfo {
    final long code;
    final String version;
    final String url;
    final long size;
    final String sha256;
    final int minSdk;

    private UpdateInfo(JSONObject manifest) throws JSONException {
        code = manifest.getLong("code");
        version = manifest.getString("version");
        url = manifest.getString("url");
        size = manifest.getLong("size");
        sha256 = manifest.getString("sha256");
        minSdk = manifest.getInt("minSdk");
        if (code < 1 || version.isEmpty() || !url.matches("https?://.+") || size < 1
                || !sha256.matches("[0-9a-f]{64}") || minSdk < 1) {
            throw new IllegalArgumentException("Invalid update manifest");
        }
    }

    /** Reads a PEM "PUBLIC KEY" (X.509 SubjectPublicKeyInfo) holding an EC key. */
    static PublicKey publicKey(String pem) throws Exception {
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
    }

    static UpdateInfo verify(String response, PublicKey key) throws Exception {
        JSONObject envelope = new JSONObject(response);
        byte[] manifest = Base64.getDecoder().decode(envelope.getString("manifest"));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(key);
        signature.update(manifest);
        if (!signature.verify(Base64.getDecoder().decode(envelope.getString("signature")))) {
            throw new SecurityException("Bad update signature");
        }
        return new UpdateInfo(new JSONObject(new String(manifest, StandardCharsets.UTF_8)));
    }
}
