/*
 * Runtime-retained marker annotation allowed only on packages, as in both package-info files.
 */
package org.cyberex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.RUNTIME)
public @interface IsJoeE {}
