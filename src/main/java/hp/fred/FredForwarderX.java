/*
 * Forwarder that queues Communication records for a poller and relays outgoing messages and
 * entities through a directory. Its comms field holds a promise of the pending array: accept and
 * the answer handlers append to it, getIsReady reports whether it is non-empty, and collect swaps
 * in an empty array and returns the old one. The directory arrives late: the constructor makes a
 * deferred channel whose promise stands in as fredDir, and init resolves it, so directory calls
 * made before init go through the pending promise. Answers to relayed messages come back as
 * resolution comms aimed at the caller's answer resolver.
 */
package hp.fred;

import hp.polling.Pollable;
import hp.scoopfs.Log;

import java.io.Serializable;

import org.cyberex.array.ConstArray;
import org.ref_send.promise.Channel;
import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

public class FredForwarderX implements Serializable, Pollable, FredForwarder  {
    private static final long serialVersionUID = 1L;

   /**
    * Turns the outcome of a relayed answer into a resolution comm queued on this forwarder, so it
    * leaves with the next collect batch.
    */
   class HandleAnswerReturn extends Do<Serializable,Void> implements Serializable {
	private static final long serialVersionUID = 1L;
        private Resolver<Serializable> behindFirewallAnswerReturn;
	
	HandleAnswerReturn(Resolver<Serializable> answerReturn) {
	    behindFirewallAnswerReturn = answerReturn;
	}

	@Override
	    public Void fulfill(Serializable a) throws Exception {
	    final Communication comm;
	    Log.println("resolving promised answer in server forwarder");
	    // Message false and resolution true make isMoveAlert false; isFulfilled true carries the
	    // answer as the fulfillment.
	    comm = new Communication(false, true, null, null/*EntityGetter*/, null, null, null, behindFirewallAnswerReturn, true, a, null);
	    addComm(comm);
	    return null;
	}        
	@Override
	    public Void reject(final Exception reason) {
	    // queues the rejection as a communication for behindFirewallAnswerReturn
	    final Communication comm;
	    Log.println("answer return reject in serverforwarder "+reason);
	    // The reason travels only in string form, through reason + "".
	    comm = new Communication(false, true, null, null/*EntityGetter*/, null, null, null, behindFirewallAnswerReturn, false, null, reason + "");
	    addComm(comm);
	    return null;
	}
    }

    /**
     * Always built with Eventual.ref and read back with Eventual.near.
     */
    private Promise<ConstArray<Communication>> comms;
    private Eventual __;
    Resolver<FredDirectory> dirResolver;
    FredDirectory fredDir;
    public Promise<String> init(FredDirectory fredDir) {
	Log.println("init in serverforwarder");
	// Resolving the channel turns fredDir from a pending promise into the real directory.
	this.dirResolver.apply(fredDir);
	return Eventual.ref("");
    }

    private FredForwarderX(Eventual eventual) {
	comms = Eventual.ref(ConstArray.array(new Communication[0]));
	__ = eventual;
	// fredDir refers to this channel's promise until init resolves it.
	Channel<FredDirectory> pair = eventual.defer();
	dirResolver = pair.resolver;
	fredDir = Eventual.cast(FredDirectory.class, pair.promise);
    }

    static public FredForwarder make(Eventual eventual) {
	return new FredForwarderX(eventual);
    }

    private void trace(String s) {
	Log.println("fredforwarder: "+s);
    }

    /**
     * Builds a new array with comm appended and wraps it again, so comms stay in arrival order.
     */
    private void addComm(Communication comm) {
	// not synchronized
	comms = Eventual.ref(Eventual.near(comms).with(comm));	
    }
    public Promise<String> accept(FireWindow target, String message, ConstArray<Serializable> args, EntityGetter getter, Resolver<Serializable> answerReturn) {	
	final Communication comm;
	
	// A message comm; the getter is null for plain sends and an EntityGetterX for entity sends.
	comm = new Communication(true, false, null, getter, target, message, args, answerReturn, false, null, null);
	addComm(comm);
	trace("accepting msg: "+ message + " getter: "+getter);
	// the accepted comm is only queued on this forwarder's comms
	return Eventual.ref("");
    }

    public Promise<ConstArray<Communication>> collect() {	
	// take the pending comms and reset before nearing them below
	Promise<ConstArray<Communication>> a = comms;
	comms = Eventual.ref(ConstArray.array(new Communication[0]));    
	/*a failure while nearing the comms only gets traced*/
	try {
	    trace("collecting:"+Eventual.near(a).length());
	} catch (Exception err) {
	    trace("collecting err nearing comms");
	}
	// For example, two accepts then collect return a two-element array and leave comms empty, so
	// getIsReady then yields false.
	return a;
    }

    /**
     * True while at least one comm is queued.
     */
    private Boolean getHasCommunications() {	
	// not synchronized
	if (Eventual.near(comms).length() != 0) {
	    return true;	    
	}
	return false;
    }

    public Promise<String> moveAlertReceived() {
	return Eventual.ref("todo");
    }

    public Promise<String> registerObj(FireWindow obj, FireWindow refForm) {
	// Passes this forwarder as the one both forms map to; the directory's reply string is ignored.
	fredDir.registerObj(obj, refForm, this);      
	trace("registering");
	return Eventual.ref("");
    }

    /**
     * The resolver that the far side answers through. A null answer resolver means no reply is
     * expected, so no answer channel is made.
     */
    private Resolver<Serializable> relayAnswer(Resolver<Serializable> behindFirewallAnswerReturn) {
	if (behindFirewallAnswerReturn == null) {
	    return null;
	}
	Channel<Serializable> answerPair = __.defer();
	// the answer comes back to behindFirewallAnswerReturn as one of the comms
	__.when(answerPair.promise, new HandleAnswerReturn(behindFirewallAnswerReturn));
	return answerPair.resolver;
    }

    public Promise<String> send(final FireWindow target, final String msg, ConstArray<Serializable> args, Resolver<Serializable> behindFirewallAnswerReturn) {	
	final FredForwarder nextForwarder;
	final Channel<FredForwarder> location = __.defer();
	
	// Lookup and relay are both eventual: send returns at once, and the accept happens when
	// location resolves.
	fredDir.objectLocation(target, location.resolver);
	nextForwarder = Eventual.cast(FredForwarder.class, location.promise);
	// The answer channel is made before the lookup resolves.
	final Resolver<Serializable> resolverIfReturnNotVoid = relayAnswer(behindFirewallAnswerReturn);

	class DoGotTargetForwarder extends Do<FredForwarder,Void> implements Serializable {
	    private static final long serialVersionUID = 1L;

	    @Override
	    public Void fulfill(FredForwarder nextForwarder) throws Exception {
		Log.println("fredforwarder received send target forwarder from freddir", __);
		// A null getter and the relay resolver, which is null when no answer is expected.
		nextForwarder.accept(target, msg, args, null/*EntityGetter*/, resolverIfReturnNotVoid);
		return null;
	    }
	
	    @Override
	    public Void reject(final Exception reason) {
		// A failed lookup is only logged; nothing is queued for the caller.
		Log.println("fredforwarder rejected getting target forwarder "+ reason);
		return null;
	    }
	};	
	__.when(location.promise, new DoGotTargetForwarder());
	trace("sending "+msg);
	return Eventual.ref("");
    }

    //Pollable ifc	
    public Promise<Boolean> getIsReady() {
	// Polling readiness: true while at least one comm is queued.
	return Eventual.ref(getHasCommunications());
    }

    public EntitiesAcceptor sendEntities(FireWindow target, Resolver<Serializable> answerReturn) {
	// The acceptor looks up the target only when accept is called. As in send, the answer comes
	// back to answerReturn as one of the comms.
	return FredForwarderEntitiesAcceptorX.make(target, relayAnswer(answerReturn), fredDir, __);
    }

    public Promise<Boolean> ping() {
	Log.println("forwarder ping requested, responding");
	return Eventual.ref(true);
    }

    /**
     * Resolves r directly, letting a holder of this forwarder resolve a resolver through it.
     */
    public void resolveThis(Resolver<Serializable> r, Serializable answer) {
	Log.println("fredforwarder.resolveThis about to resolve");
	r.apply(answer);
    }

}
