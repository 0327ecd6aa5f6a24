/*
 * Runs a Runnable once after a given delay in milliseconds.
 */
package hp.polling;

public interface Timer {
	public void runAfter(long milliseconds, Runnable r);
}
