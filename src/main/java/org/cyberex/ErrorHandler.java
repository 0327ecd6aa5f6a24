/*
 * Powerless callback that takes an Error and returns the Error to report.
 */
package org.cyberex;

public interface ErrorHandler extends Powerless {

    public Error handle(Error given);

}
