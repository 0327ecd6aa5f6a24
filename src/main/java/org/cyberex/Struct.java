/*
 * Base for value classes whose equality is by field contents. Two objects are equal only when they
 * have exactly the same class and every non-static field is equal or both null, checking the
 * fields declared at each level from the runtime class up to Struct. hashCode depends only on the
 * class name, so all instances of one class hash alike, which stays consistent with equals.
 */
package org.cyberex;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

public abstract class Struct implements Selfless {

    protected Struct() {}

    public final boolean equals(Object other) {
        if(other == null || getClass() != other.getClass())
            return false;

        for(Class<?> caste = getClass(); caste != Struct.class;
                                    caste = caste.getSuperclass()) {

            Field[] fields = caste.getDeclaredFields();
            AccessibleObject.setAccessible(fields, true);
            // Sorting by name gives a fixed comparison order, since getDeclaredFields returns
            // fields in no set order.
            Arrays.sort(fields, new Comparator<Field>() {
                public int compare(Field a, Field b) {
                    return a.getName().compareTo(b.getName());
                }
            });

            for(Field f : fields) {
                if(Modifier.isStatic(f.getModifiers()))
                    continue;

                try {
                    Object a = f.get(this);
                    Object b = f.get(other);
                    if(a == null ? b != null : !a.equals(b))
                        return false;
                } catch(IllegalAccessException e) {
                    throw new IllegalAccessError();
                }
            }
        }
        
        return true;
    }

    public final int hashCode() {
        return getClass().getName().hashCode();
    }
}
