/*
 * Resolver that forwards each outcome as a message: apply sends fulfill and reject sends reject to
 * the far resolver through the server manager, passing the value or exception as the single
 * argument and no answer resolver. progress and resolve only log.
 */
package hp.fred;

import hp.scoopfs.Log;

import java.io.Serializable;

import org.cyberex.array.ConstArray;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

//serializable proxy to resolver
public class ResolverProxyX<T> implements Resolver<T>, Serializable {
    private static final long serialVersionUID = 1L;
    private FireWindow farResolver;
    private ServerMgr mgr;
    private Eventual __;

    public ResolverProxyX (FireWindow farResolver, ServerMgr mgr, Eventual __) {
	/* forwards resolutions through the server manager to the far resolver */
	this.farResolver = farResolver;
	this.mgr = mgr;
	this.__ = __;
    }

    public void apply(T referent) {
	Serializable sargs[] = new Serializable[1];
	// The cast throws ClassCastException when the referent isn't Serializable, before anything is
	// sent.
	sargs[0] = (Serializable) referent;
	mgr.send(farResolver, "fulfill", ConstArray.array(sargs), null);
    }
    
    public void reject(Exception reason) {
	Serializable sargs[] = new Serializable[1];
	sargs[0] = reason;
	mgr.send(farResolver, "reject", ConstArray.array(sargs), null);
    }

    public void progress() {
	Log.println("resolverproxyx no implementation of progress()");
    }

    public void resolve(Promise<T> promise) {
	Log.println("resolverproxyx no implementation of resolve");
    }
}
