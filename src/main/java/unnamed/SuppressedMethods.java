/*
 * Looks up the public Throwable.addSuppressed(Throwable) method by reflection, once, when the
 * class loads. The result is stored in addSuppressedMethod, which stays null if no such method
 * exists.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class SuppressedMethods {
    public static final Method addSuppressedMethod;

    static {
        Method[] methodArrMethods = Throwable.class.getMethods();
        AppHelpers.checkNotNull(methodArrMethods);
        Method found = null;
        // A match needs the right name and exactly one parameter of type Throwable itself; the
        // first such method wins and ends the loop.
        for (Method method : methodArrMethods) {
            if (AppHelpers.areEqual(method.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                AppHelpers.checkNotNullValue(parameterTypes, "getParameterTypes(...)");
                Class<?> clsOrNull = parameterTypes.length == 1 ? parameterTypes[0] : null;
                if (AppHelpers.areEqual(clsOrNull, Throwable.class)) {
                    found = method;
                    break;
                }
            }
        }
        addSuppressedMethod = found;
        // getSuppressed is searched for, but the result is not kept
        int length = methodArrMethods.length;
        // The loop ends at the first getSuppressed or at the end of the array, and its index is
        // thrown away.
        for (int i = 0; i < length && !AppHelpers.areEqual(methodArrMethods[i].getName(), "getSuppressed"); i++) {}
    }
}
