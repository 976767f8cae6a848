package net.bellavo.kapt.util;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

public class IntrospectUtils {

    /**
     * @return the key under which the annotation processor records the method: {@code name(type,type,...)}
     * with canonical type names and no generic arguments
     */
    public static String signature(final Method method) {
        // Parameter types are erased, so find(long id, Map<String,Integer> filter) gives
        // find(long,java.util.Map), and arrays read java.lang.String[].
        return Arrays.stream(method.getParameterTypes())
                .map(Class::getCanonicalName)
                .collect(Collectors.joining(",", method.getName() + "(", ")"));
    }
}
