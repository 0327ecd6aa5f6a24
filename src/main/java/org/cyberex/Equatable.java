/*
 * Marker interface with no members, implemented here by Token.
 */
package org.cyberex;

public interface Equatable { }
