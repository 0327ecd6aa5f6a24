/*
 * Combines several promises into one promise for an array of their results, which resolves once
 * every input has settled. Each input gets its own DoAnswer, which writes into a shared answers
 * array at its own index and adds one to a shared counter. The handler that brings the count up to
 * the array length resolves the combined promise.
 */
package hp.polling;

import java.io.Serializable;

import org.cyberex.array.ConstArray;
import org.ref_send.promise.Channel;
import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class AllDone implements Serializable {
	private static final long serialVersionUID = 1L;
	private Eventual __;
	
	public AllDone(Eventual __) {
		this.__ = __;
		
	}

	public Promise<ConstArray<Serializable>> waitFor(ConstArray<Promise<Serializable>> promises) {
		final Channel<ConstArray<Serializable>> pr = __.defer();
		final Serializable[] answers = new Serializable[promises.length()];
		final int[] answersCount = new int[1];
		for (int i=0; i < promises.length(); i++) {
			final class DoAnswer extends Do<Serializable, Void> implements Serializable {
				private static final long serialVersionUID = 1L;

				private int i;
				DoAnswer(int i) {
					this.i = i;
				}
				private void assign(Serializable val) {
					answers[i] = val;
					answersCount[0]++;
					if (answersCount[0] == answers.length) {
						pr.resolver.apply( ConstArray.array(answers) );
					}
				}
				public Void fulfill(Serializable arg) throws Exception {
					assign(arg);
					return null;
				}
				public Void reject(Exception err) {
					// A rejected input still counts toward completion and leaves null in its slot.
					assign(null);
					return null;
				}
				
			};
			__.when( promises.get(i), new DoAnswer(i));
		}
		// With an empty input the loop adds no handler, so this promise is never resolved.
		return pr.promise;
	}

}
