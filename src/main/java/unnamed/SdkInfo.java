/*
 * Reads the Android SDK level by reflection once, when the class loads. sdkVersion stays null if
 * the Build class is absent, the field is not an Integer, or the value is not positive.
 */
package unnamed;

public abstract class SdkInfo {
    public static final Integer sdkVersion;

    static {
        Integer num = null;
        Integer num2 = null;
        try {
            Object obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            if (obj instanceof Integer) {
                num2 = (Integer) obj;
            }
        } catch (Throwable unused) {
        }
        if (num2 != null && num2.intValue() > 0) {
            num = num2;
        }
        sdkVersion = num;
    }
}
