/*
 * Acceptor handed out for entity sends: it keeps the target, the answer resolver and the
 * directory, and does no work until accept is called. Each accept asks the directory for the
 * target's forwarder through a fresh deferred channel, then calls accept on that forwarder through
 * an eventual reference, with an empty message, null args and a getter wrapping the entity.
 */
package hp.fred;

import hp.scoopfs.Log;

import java.io.Serializable;

import org.cyberex.array.ByteArray;
import org.ref_send.promise.Channel;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Resolver;

public class FredForwarderEntitiesAcceptorX implements EntitiesAcceptor, Serializable {
    private static final long serialVersionUID = 1L;
 
    FireWindow target;    
    FredDirectory freddir;
    Eventual __;
    Resolver<Serializable> resolver;

    private FredForwarderEntitiesAcceptorX(FireWindow target, Resolver<Serializable> resolver, FredDirectory freddir, Eventual eventual) {
        this.target = target;
	this.freddir = freddir;
        __ = eventual;
	this.resolver = resolver;
    }

    static public EntitiesAcceptor make(FireWindow target, Resolver<Serializable> resolver, FredDirectory freddir, Eventual eventual) {
        return new FredForwarderEntitiesAcceptorX(target, resolver, freddir, eventual);
    }

    public void accept(ByteArray entity) {
	/* looks up the target's forwarder and hands it the entity through a getter */
	Log.println("FredForwarderEntityAcceptor accepting ent");
	final FredForwarder nextForwarder;
	final Channel<FredForwarder> nextForwarderChan;

	nextForwarderChan = __.defer();
	freddir.objectLocation(target, nextForwarderChan.resolver);
	// The cast gives an eventual reference to the pending location, so the accept below can be
	// issued before the directory resolves it.
	nextForwarder = Eventual.cast(FredForwarder.class, nextForwarderChan.promise);	
	// Each call to accept delivers one entity; calling it twice does two lookups and two accepts
	// with the same answer resolver.
	nextForwarder.accept(target, "", null , EntityGetterX.make(entity), resolver);
    }
}
