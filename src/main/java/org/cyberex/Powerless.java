/*
 * Marker interface extending Immutable, so instances also count as frozen.
 */
package org.cyberex;

public interface Powerless extends Immutable { }
