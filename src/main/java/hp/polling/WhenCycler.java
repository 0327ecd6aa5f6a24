/*
 * init hands over a promise, a resolver, an interval and a duration, and die stops the cycler.
 */
package hp.polling;

import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

public interface WhenCycler<T> {
	void init(Promise<T> p, Resolver<T> resolver,
			int intervalMillis, long durationSeconds);
	Promise<String> die();
}
