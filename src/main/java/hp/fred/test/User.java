/*
 * A test user whose exercise starts a run and whose completeExercise checks the results against a
 * producer.
 */
package hp.fred.test;

import hp.fred.FireWindow;

public interface User {
	void completeExercise( FireWindow producer );
	void exercise();
}
