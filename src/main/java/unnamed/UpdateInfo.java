/*
 * Holds an available update's version code, download URL and expected SHA-256 digest.
 */
package unnamed;

public final class UpdateInfo {
    public final int versionCode;
    public final String url;
    public final String sha256;

    public UpdateInfo(int versionCode, String versionName, String url, String sha256) {
        this.versionCode = versionCode;
        this.url = url;
        this.sha256 = sha256;
    }
}
