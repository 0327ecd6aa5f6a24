/*
 * Serializable class with no fields that is both Immutable and Equatable.
 */
package org.cyberex;

import java.io.Serializable;

public class Token implements Immutable, Equatable, Serializable {

    static final long serialVersionUID = 1;
}
