/*
 * Stands in for a Resolver that remote peers reach through a ServerMgr. It registers itself as a
 * FireWindow and turns incoming "fulfill" and "reject" messages into apply and reject on the
 * wrapped resolver. progress and resolve only log, and entities are declined with a text answer.
 */
package hp.fred;

import hp.scoopfs.Log;

import java.io.Serializable;

import org.cyberex.array.ByteArray;
import org.cyberex.array.ConstArray;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

public class XingResolverX<T> implements java.io.Serializable,
										 FireWindow,
										 Resolver<T> {
										 	
    private final static long serialVersionUID=1L;

	private Resolver<T> originalResolver;
	private Eventual __;
	private Class<T> caster;
	private boolean isRec;
	
	public XingResolverX(Resolver<T> realResolver,
	                     Class<T> caster,
	                     boolean isRec,
	                     ServerMgr svrMgr,
	                     Eventual eventual) {
		originalResolver = realResolver;
		// Registration happens before the remaining fields are set. The description is built from
		// the caster class, and the returned promise is not kept.
		svrMgr.registerObj(this,
		                   eventual.__(this),
		                   "XingResolver"+caster);
		this.__ = eventual;
		this.caster = caster;
		this.isRec = isRec;
	}
	  
	public Promise<Serializable> doit(String message,
	                                  ConstArray<Serializable> args) {
									  
		// With isRec set, the first argument is cast directly to T. Otherwise it is wrapped with
		// Eventual.ref and turned into a T through Eventual.cast. Any other message rejects the
		// wrapped resolver.
		if (message.equals("fulfill")) {
		    Log.println("xing resolver fulfilling");
			T resolution = null;
			if (this.isRec)
				resolution = (T) args.get(0);
			else {
			    Promise<T> pRes = Eventual.ref(args.get(0));
			    System.out.println("xingresolver doit hit cast case that may not work");
			    resolution = Eventual.cast(caster,pRes);
			}
			apply(resolution);
		}
		else if (message.equals("reject")) {
			Log.println("xing resolver rejecting");
			Exception reason =
			    (Exception) args.get(0);
			reject(reason);
		}
		else {
			reject(new Exception("bad msg to resolverx"));
		}
		// Returns null for every message, so senders get no answer promise.
		return null; 
	}
	
	public Promise<Serializable> doEntity(ByteArray entity) {
		Log.println("xingresolver: no entity support");
	    return Eventual.ref(
	                        "xingresolver does not support entities");
	}	
	
	public void apply(T referent) {
	    originalResolver.apply(referent);
	}
	
	public void reject(Exception reason) {
	    originalResolver.reject(reason);
	}
	
	public void progress() {
	    Log.println("progress not supported in fred ResolverX");
	}
	
	public void resolve(Promise<T> promise) {
		Log.println("resolve not supported in fred ResolverX");
	}
	
}
