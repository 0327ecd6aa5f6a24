/*
 * Redeclares hashCode as a required method; JoeE.isFrozen counts instances as frozen.
 */
package org.cyberex;

public interface Selfless {

    public int hashCode();

}
