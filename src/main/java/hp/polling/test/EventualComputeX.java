/*
 * Test object that produces "Hello" after a delayed countdown. doEventualHello spawns a second
 * instance and starts the countdown by sending queueHello(10) to itself, then returns answerChan's
 * promise. When the countdown reaches zero, WhenAnswer routes the spawned instance's doHello
 * result into answerChan.
 */
package hp.polling.test;

import hp.scoopfs.Log;

import java.io.Serializable;

import org.ref_send.promise.Channel;
import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class EventualComputeX implements Serializable, EventualCompute {

        
        private static final long serialVersionUID = 1L;
        Eventual __;
        EventualCompute further;
        /**
         * Created once per instance in the constructor. WhenAnswer applies its resolver, and
         * doEventualHello returns its promise.
         */
        Channel<String> answerChan;
        class WhenAnswer extends Do<String, Void> implements Serializable {
                private static final long serialVersionUID = 1L;

                public Void fulfill(String arg){
                        answerChan.resolver.apply(arg);
                        return null;
                };
        }

        int countdown;
        public static EventualCompute make(Eventual __) {
                return new EventualComputeX(__);
        }

        private EventualComputeX(Eventual __) {
                Log.println("into constructor for eventualcomputex");
                this.__ = __;
                answerChan = __.defer();
        }

        @Override
        public Promise<String> doHello() {
                Log.println("into immediate dohello");
                return Eventual.ref("Hello");
        }

        @Override
        public Promise<String> doEventualHello() {
                Log.println("into geteventualhello");
                further = (EventualCompute) __.spawn(null, EventualComputeX.class).top;
                __.__((EventualCompute) this).queueHello(10);
                return answerChan.promise;
        }

        /**
         * Each step is a new eventual send, not a loop. Starting from 10 the calls run 10, 9, … 1,
         * 0, which is eleven calls that each sleep about a second; the call at 0 fetches the
         * answer. An interrupted sleep is ignored and the step goes on.
         */
        public void queueHello(int countdown) {
                try {
                        Thread.sleep(1000);
                } catch (Exception done){}
                if (countdown <= 0) {
                        __.when(further.doHello(), new WhenAnswer());
                } else {
                        Log.println("countingdown: "+countdown);
                        __.__((EventualCompute) this).queueHello(countdown-1);
                }
        }
				
}
