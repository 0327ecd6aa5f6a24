package hp.fred.test;

import hp.fred.FireWindow;
import hp.fred.IntRec;
import hp.fred.ServerMgr;

import java.io.Serializable;

import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

import unnamed.LocGet;

/**
 * A Compute that holds the target as a FireWindow plus a LocGet for finding a ServerMgr, instead
 * of a direct Compute reference.
 */
public class CalcProxyX implements Compute,
									 Serializable {
	
    private final static long serialVersionUID=1L;
											 										               
	private FireWindow
	    realCalc;
	private LocGet<ServerMgr>
		finder;
	private Eventual __;
		
	public static Compute make(FireWindow
	                                    realCalc,
	                           LocGet<ServerMgr>
	                                    finder,
	                           Eventual eventual) {
		throw new Error("Unresolved compilation problem: \n\tLocGet cannot be resolved to a type\n");
	}
	
	private CalcProxyX(FireWindow
	                        realCalc,
	                   LocGet<ServerMgr>
	                        finder,
	                   Eventual eventual) {
		throw new Error("Unresolved compilation problems: \n\tThe import hp.locator cannot be resolved\n\tLocGet cannot be resolved to a type\n\tLocGet cannot be resolved to a type\n\tLocGet<ServerMgr> cannot be resolved to a type\n\tLocGet cannot be resolved to a type\n\tThe method run(Integer) is undefined for the type Resolver<Integer>\n\tLocGet<ServerMgr> cannot be resolved to a type\n\tLocGet<ServerMgr> cannot be resolved to a type\n\tLocGet<ServerMgr> cannot be resolved to a type\n");
	}
					
    public Promise<Integer> compute(int x,
                                    int y) {
		throw new Error("Unresolved compilation problem: \n\tLocGet<ServerMgr> cannot be resolved to a type\n");
	}

    public void computeFrom(NumberProducer pro,
                            Resolver<IntRec> realResolver) {
		throw new Error("Unresolved compilation problems: \n\tLocGet<ServerMgr> cannot be resolved to a type\n\tLocGet<ServerMgr> cannot be resolved to a type\n");
	}
	
	public void init(ServerMgr serverMgr) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Handles a Serializable answer and passes it on to an Integer resolver.
	 */
	class HandleAnswerReturn extends Do<Serializable,Void>
                                      implements Serializable {
                                      	
		private final static long serialVersionUID=1L;
		private Resolver<Integer>
			finalStageResolver;
				
		HandleAnswerReturn(Resolver<Integer>
		                        finalStageResolver) {
			throw new Error("Unresolved compilation problems: \n\tThe import hp.locator cannot be resolved\n\tLocGet cannot be resolved to a type\n\tLocGet cannot be resolved to a type\n\tLocGet<ServerMgr> cannot be resolved to a type\n\tLocGet cannot be resolved to a type\n\tThe method run(Integer) is undefined for the type Resolver<Integer>\n\tLocGet<ServerMgr> cannot be resolved to a type\n\tLocGet<ServerMgr> cannot be resolved to a type\n\tLocGet<ServerMgr> cannot be resolved to a type\n");
		}
				
		public Void fulfill(Serializable answer)
			throws Exception {
			throw new Error("Unresolved compilation problem: \n\tThe method run(Integer) is undefined for the type Resolver<Integer>\n");
		}			  
			
		public Void reject(Exception reason) {
			throw new Error("Unresolved compilation problem: \n");
		}			  
			  
	}
										
}
