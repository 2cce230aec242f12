// Stand-in for JPush's cn.jpush.android.cache.Key: names a cached JPush value and its default.
package cn.jpush.android.cache;

public class Key<T> {
    final String name;
    final T defaultValue;

    private Key(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /** The vendor push id JPush cached for one platform number. */
    public static Key<String> ThirdPush_RegID(byte platform) {
        return new Key<>("ThirdPush_RegID" + platform, null);
    }
}
