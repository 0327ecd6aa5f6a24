// Stand-in for the web-key host's org.ref_send API (see README, stubs/): marks a record's constructor.
package org.ref_send;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.CONSTRUCTOR)
public @interface deserializer {
}
