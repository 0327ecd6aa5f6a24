package org.cyberex;

import org.cyberex.taming.Policy;

public class JoeE {

    private JoeE() {}

    /**
        Like (c instanceof d), but also honours honorary subtypes
        granted by the taming policy.
     */
    public static boolean instanceOf(Object c, Class<?> d) {

        // Null is an instance of nothing, as with instanceof.
        if(c == null) return false;

        return isSubtypeOf(c.getClass(), d);
    }

    /**
        True if c is assignable to d, or the taming policy grants c
        honorary membership in d.
     */
    public static boolean isSubtypeOf(Class<?> c, Class<?> d) {

        if(d.isAssignableFrom(c)) return true;

        // Honorary grants are looked up by class name, so assignability is checked first.
        return Policy.hasHonorary(c.getName(), d.getName());
    }

    private static ErrorHandler handler = new SystemExit();

    /**
     * Retries until the handler returns; anything it throws, even a new error, just loops.
     */
    public static Error abort(Error reason) {

        while(true) {
            try {
                return handler.handle(reason);
            } catch(Throwable e) {
                continue;
            }
        }
    }

    public static boolean isFrozen(Object x) {

        // Null counts as frozen.
        if(x == null || instanceOf(x, Selfless.class)
                    || instanceOf(x, Immutable.class))
            return true;

        return false;
    }
}
