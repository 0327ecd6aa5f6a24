/*
 * Interface for getting "Hello" either immediately or after a countdown.
 */
package hp.polling.test;

import org.ref_send.promise.Promise;

public interface EventualCompute {
        Promise<String> doEventualHello();
        Promise<String> doHello();
        void queueHello(int num);

}
