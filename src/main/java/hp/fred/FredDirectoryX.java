/*
 * Keeps a directory of target objects and the forwarder registered for each, as two parallel
 * ConstArrays where index i of objs maps to index i of forwarders. objectLocation resolves the
 * caller's resolver at once when the object is known; otherwise it parks the object and resolver
 * in a second pair of parallel arrays. registerObj appends both the object and its reference form
 * with the same forwarder, then processPendingMessages resolves and drops each parked resolver
 * whose object matches. Lookups compare objects through Eventual.ref equality by linear scan.
 */
package hp.fred;

import hp.scoopfs.Log;

import java.io.Serializable;

import org.cyberex.array.ConstArray;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

public class FredDirectoryX implements FredDirectory, Serializable {
    private static final long serialVersionUID = 1L;
   
    private ConstArray<FireWindow> objs;    
    private ConstArray<FredForwarder> forwarders;
    private ConstArray<FireWindow> objsWithWaitingMessages;
    private ConstArray<Resolver<FredForwarder>> waitingResolvers;
    /**
     * Used only for logging in this class.
     */
    private Eventual __;

    private FredDirectoryX(Eventual eventual) {
	// Raw generic array creation; the unchecked Resolver[0] seeds the empty waiting list.
	Resolver<FredForwarder> noResolvers[] = new Resolver[0];
	objs = ConstArray.array(new FireWindow[0]);
	forwarders = ConstArray.array(new FredForwarder[0]);
	objsWithWaitingMessages = ConstArray.array(new FireWindow[0]);
	waitingResolvers = ConstArray.array(noResolvers);
	__ = eventual;
    }

    static FredDirectory make(Eventual eventual) {
	return new FredDirectoryX(eventual);
    }

    public Promise<String> forwarderIsMoving(FredForwarder forwarder, FredForwarder target) {
	return Eventual.ref("not implemented");
    }

    public Promise<String> objectLocation(FireWindow obj, Resolver<FredForwarder> r) {
	boolean found;

        found = false;
	Log.println("objLoc requested", __);
	// Stops at the first match, so if an object appears more than once only its earliest forwarder
	// is used.
	for (int i = 0 ; (i < objs.length()) && (!found); i++) {
	    FireWindow mappedObj = objs.get(i);
	    if (Eventual.ref(obj).equals(Eventual.ref(mappedObj))) {
		r.apply(forwarders.get(i));
		found = true;
	    }
	}      	
	if (!found) {
	    // remember the resolver until the object gets registered
	    Log.println("object not found in fredfacet", __);
	    // Duplicates are kept: two lookups of the same unknown object park two entries, and both
	    // resolve on registration.
	    objsWithWaitingMessages = objsWithWaitingMessages.with(obj);
	    waitingResolvers = waitingResolvers.with(r);
	    
            // The returned string only reports status; the caller's resolver stays pending until
            // registerObj supplies a forwarder.
            return Eventual.ref("not found");
	}
	return Eventual.ref("");
    }

    private void processPendingMessages(FireWindow obj, FredForwarder forwarder) {
	// Every parked resolver for this object gets the same forwarder.
	for (int i = 0; i < objsWithWaitingMessages.length(); i++) {
	    if (Eventual.ref(obj).equals(Eventual.ref(objsWithWaitingMessages.get(i)))) {
		Log.println("freddir found message during reg");
		waitingResolvers.get(i).apply(forwarder);		
	    }
	}
	// drop the resolved waiters, iterating backwards so indices stay valid
	for (int i = objsWithWaitingMessages.length()-1; i >= 0; i--) { 
	    if (Eventual.ref(obj).equals(Eventual.ref(objsWithWaitingMessages.get(i)))) {
		waitingResolvers = waitingResolvers.without(i);
		objsWithWaitingMessages = objsWithWaitingMessages.without(i);
	    }
	}
    }

    public Promise<String> registerObj(FireWindow obj, FireWindow objRef, FredForwarder forwarder) {
	for (FireWindow obji : objs) {
	    // Only obj is checked, with plain equals; a duplicate returns early without touching any
	    // arrays or waiters.
	    if (obji.equals(obj)) {
		return Eventual.ref("already registered");
	    }
	}
	// Two entries are added per registration, both mapped to the same forwarder, so a lookup by
	// either form finds it.
	objs = objs.with(obj);
	forwarders = forwarders.with(forwarder);
	objs = objs.with(objRef);
	forwarders = forwarders.with(forwarder);

	processPendingMessages(obj, forwarder);
	processPendingMessages(objRef, forwarder);

	return Eventual.ref("");
    }

}
