/*
 * Multiplies two integers, either when called directly or when reached through a ServerMgr as a
 * FireWindow. init registers the object with the manager. doit answers "compute" with an IntRec
 * product, and "computeFrom" by wrapping the given windows in producer and resolver proxies.
 * computeFrom asks its producer twice and multiplies the two answers.
 */
package hp.fred.test;

import hp.fred.FireWindow;
import hp.fred.IntRec;
import hp.fred.ResolverProxyX;
import hp.fred.ServerMgr;

import java.io.Serializable;

import org.cyberex.array.ByteArray;
import org.cyberex.array.ConstArray;
import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

public class CalcAreaX implements java.io.Serializable,
								  FireWindow,
								  Compute {
											   	
	public static Compute make(Eventual eventual) {
		return new CalcAreaX(eventual);
	}
	
	private CalcAreaX(Eventual eventual) {
		__ = eventual;
	}
	
	private Eventual __;
	private ServerMgr mgr;
	
    public Promise<Integer> compute(int x,
                                    int y) {
		return Eventual.ref(x * y);
    }		
																		
    public void init(ServerMgr serverMgr) {
		mgr = serverMgr;
		// init must run before any "computeFrom" message, because the proxies built there use mgr.
		mgr.registerObj(this, __.__(this), "calcareax");
	}
	
	public Promise<Serializable> doit(String message,
	                                  ConstArray<Serializable> args,
	                                  ByteArray optEntity) {
		return doit(message, args);
	}
	
	/**
	 * Unknown messages return null instead of a promise. Example: "compute" with IntRec 3 and
	 * IntRec 4 answers IntRec 12.
	 */
	public Promise<Serializable> doit(String message,
	                                  ConstArray<Serializable> args) {
		if (message.equals("compute")) {
			int x = ((IntRec) args.get(0)).val;
			int y = ((IntRec) args.get(1)).val;
			return Eventual.ref(new IntRec(x * y));
		}
		if (message.equals("computeFrom")) {
			computeFrom(new ProducerProxyX((FireWindow) args.get(0), mgr, __),
			            new ResolverProxyX<IntRec>((FireWindow) args.get(1), mgr, __));
			return Eventual.ref("");
		}
		return null;
	}
	
	public Promise<Serializable> doEntity(ByteArray entity) {
		return Eventual.ref("calcareax does not support entities");
	}
	
	public void computeFrom(NumberProducer producer,
	                        Resolver<IntRec> answerHolder) {
		Promise<Integer> xVow = producer.get();
		Promise<Integer> yVow = producer.get();
		// Only the second answer is awaited. HandleYAnswer reads the first with call(), so x must
		// be resolved by then.
		__.when(yVow, new HandleYAnswer(xVow, answerHolder));
	}
	
	class HandleYAnswer extends Do<Integer,Void>
							implements java.io.Serializable {
	    private final static long serialVersionUID=1L;	
		Promise<Integer> xVow;
		Resolver<IntRec> clientResolver;
		
		HandleYAnswer(Promise<Integer> xVow,
		              Resolver<IntRec> clientResolver) {
			this.xVow = xVow;
			this.clientResolver = clientResolver;
		}
	    
	    public Void fulfill(Integer y) throws Exception {
			Integer x = xVow.call();
			clientResolver.apply(new IntRec(x * y));
			return null;
	    }
	    
	    public Void reject(Exception reason) {
			clientResolver.reject(reason);
			return null;
	    }
	    
	}
	
}
