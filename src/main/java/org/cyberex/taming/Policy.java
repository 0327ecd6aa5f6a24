package org.cyberex.taming;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Honorary grants: classes that JoeE treats as subtypes of marker types they do not implement.
 */
public class Policy {

    private Policy() {}

    // The JDK's immutable value classes.
    private static final Set<String> values = new HashSet<String>(Arrays.asList(
        "java.lang.String", "java.lang.Boolean", "java.lang.Byte", "java.lang.Character",
        "java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Float",
        "java.lang.Double", "java.math.BigInteger", "java.math.BigDecimal"));

    private static final Set<String> granted = new HashSet<String>(Arrays.asList(
        "org.cyberex.Powerless", "org.cyberex.Immutable"));

    public static boolean hasHonorary(String className, String typeName) {
        return values.contains(className) && granted.contains(typeName);
    }
}
