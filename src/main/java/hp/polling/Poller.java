/*
 * start sets a poller going, and each of the two send methods asks one polling question.
 */
package hp.polling;

import org.ref_send.promise.Promise;
import org.ref_send.promise.Receiver;

public interface Poller {

	Promise<String> start(long intervalMilliseconds, Pollable polledService, PollUser pollUser, PollerSpawner peerSpawn, Receiver selfDestructor);

	void sendIsReadyQuestion();
	void sendPollingFinishedQuestion();

}
