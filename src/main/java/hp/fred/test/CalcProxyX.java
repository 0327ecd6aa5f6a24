/*
 * Forwards Compute calls to a remote calculator window through whichever ServerMgr the finder
 * returns. compute packs both ints as IntRec arguments, sends "compute", and turns the IntRec
 * reply back into an Integer through a second deferred promise. computeFrom wraps the caller's
 * resolver in an XingResolverX registered with the manager and sends it along with the producer.
 */
package hp.fred.test;

import hp.fred.FireWindow;
import hp.fred.IntRec;
import hp.fred.ServerMgr;
import hp.fred.XingResolverX;
import hp.polling.Getter;

import java.io.Serializable;

import org.cyberex.array.ConstArray;
import org.ref_send.promise.Channel;
import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

/**
 * A Compute that holds the target as a FireWindow plus a Getter for finding a ServerMgr, instead
 * of a direct Compute reference.
 */
public class CalcProxyX implements Compute,
									 Serializable {
	
    private final static long serialVersionUID=1L;
											 										               
	private FireWindow
	    realCalc;
	private Getter<ServerMgr>
		finder;
	private Eventual __;
		
	public static Compute make(FireWindow
	                                    realCalc,
	                           Getter<ServerMgr>
	                                    finder,
	                           Eventual eventual) {
		return new CalcProxyX(realCalc, finder, eventual);
	}
	
	private CalcProxyX(FireWindow
	                        realCalc,
	                   Getter<ServerMgr>
	                        finder,
	                   Eventual eventual) {
		this.realCalc = realCalc;
		this.finder = finder;
		this.__ = eventual;
	}
					
    public Promise<Integer> compute(int x,
                                    int y) {
		// answer receives the raw Serializable reply, and result is what the caller sees once
		// HandleAnswerReturn unwraps it. Example: compute(3, 4) sends IntRec 3 and IntRec 4, and
		// result resolves to 12 when IntRec 12 comes back.
		Channel<Serializable> answer = __.defer();
		Channel<Integer> result = __.defer();
		Serializable[] args = { new IntRec(x), new IntRec(y) };
		finder.getVal().send(realCalc, "compute", ConstArray.array(args), answer.resolver);
		__.when(answer.promise, new HandleAnswerReturn(result.resolver));
		return result.promise;
	}

    public void computeFrom(NumberProducer producer,
                            Resolver<IntRec> realResolver) {
		ServerMgr mgr = finder.getVal();
		XingResolverX<IntRec> farResolver = new XingResolverX<IntRec>(realResolver, IntRec.class, true, mgr, __);
		Serializable[] args = { (Serializable) producer, farResolver };
		// No answer resolver is passed, so no reply is routed here. The result arrives when the
		// far side sends "fulfill" to farResolver.
		mgr.send(realCalc, "computeFrom", ConstArray.array(args), null);
	}
	
	/**
	 * Does nothing, because the manager is fetched from finder on each call.
	 */
	public void init(ServerMgr serverMgr) {
		
	}
	
	class HandleAnswerReturn extends Do<Serializable,Void>
                                      implements Serializable {
                                      	
		private final static long serialVersionUID=1L;
		private Resolver<Integer>
			finalStageResolver;
				
		HandleAnswerReturn(Resolver<Integer>
		                        finalStageResolver) {
			this.finalStageResolver = finalStageResolver;
		}
				
		public Void fulfill(Serializable answer)
			throws Exception {
			finalStageResolver.apply(((IntRec) answer).val);
			return null;
		}			  
			
		public Void reject(Exception reason) {
			finalStageResolver.reject(reason);
			return null;
		}			  
			  
	}
										
}
