/*
 * Small test of when-callbacks on already fulfilled promises. start registers two handlers on
 * promises resolved to "first", and each handler logs through trace, which prints to standard
 * output. GoodHandler expects fulfillment and throws if rejected. BadHandler expects rejection and
 * throws a RuntimeException when fulfilled. Both promises are fulfilled with "first", so fulfill
 * is the path taken in each handler.
 */
package hp.polling.test;

import java.io.Serializable;

import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class PollWhenTest implements Serializable {
        private static final long serialVersionUID = 1L;
        private Eventual __;

        private void trace(String msg) {
                System.out.println(msg);
        }
        
        private PollWhenTest(Eventual eventual) {
                trace("PollWhenTest constructed");
                __ = eventual;
        }
        
        /**
         * The new instance is returned wrapped in a fulfilled promise.
         */
        public static Promise<PollWhenTest> make(Eventual eventual) {
                return Eventual.ref(new PollWhenTest(eventual));
        }
        
        public void start() {
                trace("PollWhenTest start");
                // Each call makes its own promise and handler, so the two registrations are
                // independent of each other.
                __.when(Eventual.ref("first"), new GoodHandler());
                __.when(Eventual.ref("first"), new BadHandler());
        }
        
        class GoodHandler extends Do<String, Void> implements Serializable
        {
                private static final long serialVersionUID = 1L;
                public Void fulfill(String arg) {
                        trace("GoodHandler recorded fulfill, " + arg);
                        return null;
                }
                public Void reject(Exception err) {
                        trace("GoodHandler was rejected with " + err);
                        throw new RuntimeException("did not expect rejection");
                }
        };
        class BadHandler extends Do<String, Void> implements Serializable
        {
                private static final long serialVersionUID = 1L;
                public Void fulfill(String arg) {
                        trace("BadHandler recorded fulfill, " + arg);
                        throw new RuntimeException("Got fulfill but expected rejection.");
                }
                public Void reject(Exception err) {
                        trace("BadHandler got expected rejection with " + err);
                        return null;
                }

        };

}
