/*
 * Declares a direct two-int compute, a compute from a NumberProducer into a resolver, and init
 * with a ServerMgr.
 */
package hp.fred.test;

import hp.fred.IntRec;
import hp.fred.ServerMgr;

import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

public interface Compute {
	
    public Promise<Integer> compute(int x, int y);
    
	public void init(ServerMgr serverMgr);
	
    public void computeFrom(NumberProducer producer,
                            Resolver<IntRec> answerHolder);
}
