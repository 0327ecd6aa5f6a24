/*
 * Marker interface; JoeE.isFrozen counts any instance as frozen.
 */
package org.cyberex;

public interface Immutable { }
