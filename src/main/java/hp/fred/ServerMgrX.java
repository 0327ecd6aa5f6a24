/*
 * Bridges local FireWindow objects and a FredForwarder obtained from a FredRegister. init
 * registers the manager, and once the forwarder promise resolves it starts a child poller and
 * extracts the resolved forwarder into rawRealForwarder. Outgoing calls (registerObj, send,
 * sendEntities, pingForwarder) go to the forwarder and return its promises or settle
 * caller-supplied resolvers. serviceReady collects a batch of Communications and dispatches each
 * one, either calling doit or doEntity on a target window or settling a pending answer. Two flags
 * keep at most one collect in flight and remember one follow-up request that arrives meanwhile.
 */
package hp.fred;

import hp.polling.PollUser;
import hp.polling.PollerX;
import hp.scoopfs.Log;
import hp.scoopfs.Spawner;

import java.io.Serializable;

import org.cyberex.array.ByteArray;
import org.cyberex.array.ConstArray;
import org.ref_send.promise.Channel;
import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Receiver;
import org.ref_send.promise.Resolver;

/**
 * Provides the capability for a user's
 * FireWindow objects to send and
 * receive communications, and collects
 * incoming communications when its
 * poller reports that it is time.
 *
 */
public class ServerMgrX implements ServerMgr,
								   java.io.Serializable,
								   PollUser {

    private final static long serialVersionUID=1L;
    /**
     * Promise-backed reference returned by registerService and used for the outgoing calls, so
     * init must run before any of them.
     */
    private FredForwarder forwarder;
    //filled in by DoRawForwarder
    private FredForwarder rawRealForwarder=null;
	private Receiver<ServerMgr> locSet;
	private Spawner peerSpawn;
	private Promise<Boolean> locatorReturnedFromSpawn;
	/**
	 * Used to register when-callbacks and to create deferred channels.
	 */
	private Eventual __;
	
	/**
	 * True from the moment serviceReady issues a collect until HandleCommsReceived finishes or
	 * rejects and calls handledCommsReceived.
	 */
	private boolean hasPendingHandleCommsReceived=false;
	
	/**
	 * Set when serviceReady is called while a collect is pending. Because it is a boolean, any
	 * number of such calls collapse into one follow-up collect.
	 */
	private boolean anotherHandleCommsReceivedShouldRun=false;
	
	private ServerMgrX(Eventual eventual) {
		this.__=eventual;
	}
	
	public static ServerMgr make(Eventual eventual) {
		return new ServerMgrX(eventual);
	}
	
	private void setHasPendingHandleCommsReceived(boolean val) {
		this.hasPendingHandleCommsReceived=val;
	}
	
    private void setAnotherHandleCommsShouldRun(boolean val) {
		this.anotherHandleCommsReceivedShouldRun=val;
	}
	
    /**
     * Only the first call, while forwarder is null, stores peerSpawn, registers this manager and
     * schedules HandleGotForwarder; later calls only log.
     */
    public void init(FredRegister fred,
                     Spawner peerSpawn) {                                       
	    if (this.forwarder==null) {
	        Log.println("initing servermgr");
	        this.peerSpawn = peerSpawn;
		    this.forwarder = fred.registerService(this);
		    // The forwarder is still a promise here; HandleGotForwarder runs once it resolves.
		    __.when(forwarder,
		              new HandleGotForwarder());
		}
		else {
		    Log.println("servermgr already inited");
		}
	}
	
	public Promise<String> registerObj(FireWindow obj,
	                                   FireWindow refObj,
	                                   String description) {
			                           
		Log.println("servermgr registering obj: "+description);
		// description is used only for the log line; obj and refObj are passed through unchanged.
		return this.forwarder.registerObj(obj,refObj);
	}
	
	public Promise<String> send(FireWindow target,
	                      String message,
	                      ConstArray<Serializable> args,
	                      Resolver<Serializable> answerHolder) {
	
	    Log.println("servermgr sending: "+message);
	    
		return this.forwarder.send(target,
                  		           message,
                  		           args,
                  		           answerHolder);               
	}
	
	/**
	 * Always answers false, as an already-resolved promise.
	 */
	public Promise<Boolean> pollingFinished() {
		return Eventual.ref(false);
	}
		
	/**
	 * Works only after DoRawForwarder has stored the resolved forwarder; called earlier, it logs
	 * and creates no poller. It passes 6000, not the 12000 used in HandleGotForwarder.
	 */
	public void makePoller() {
	    if (this.rawRealForwarder==null)
			Log.println("makepoller failed, rawforwarder null");	    
		else { 
			PollerX.createChildPoller(6000,
			                          this.rawRealForwarder,
			                          this,
			                          __);
	        Log.println("netpoller made in svrmgr");
	    }
	}
                             
	/**
	 * Handles message Communications that carry no entity. The doit result is relayed through
	 * HandleDoitAnswer only when answerReturn is set; otherwise it is dropped.
	 */
	private void sendDoit(Communication comm) {
		FireWindow target = comm.target;
		String doitMsg = comm.message;
		ConstArray<Serializable> doitArgs = comm.args;
		Promise<Serializable>
			answer = target.doit(doitMsg,
			                     doitArgs);
		if (comm.answerReturn!=null)
 			__.when(answer,
		              new HandleDoitAnswer(comm.answerReturn));
	}
                             
                             
	/**
	 * Runs when the registered forwarder resolves. It creates a child poller with this manager as
	 * its user and then starts the raw extraction. On rejection it only logs, so no poller is made
	 * and rawRealForwarder stays null.
	 */
	class HandleGotForwarder extends Do<FredForwarder,Void>
	                          implements Serializable {
	                          	
	    private final static long serialVersionUID=1L;

	    public Void fulfill(FredForwarder
	                             forwarder) throws Exception {
            							
			Log.println("svrmgr handling ServerForwarder answer,"+
			            " got a forwarder");
			                         
			PollerX.createChildPoller(12000,          
			                          forwarder,          
			                          ServerMgrX.this,          
			                          __);
			startGetForwarder();
 							
			return null;
		}
										                          	
	    public Void reject(Exception reason) {
			Log.println("servermgr handlegotforwarder reject: "+
			            reason);
			reason.printStackTrace();			            
	        return null;
	    }	    
	}                             
                             
    /**
     * Clears the pending flag and, if serviceReady was called during the batch, runs it once more.
     * Example: three serviceReady calls during one pending collect lead to exactly one further
     * collect.
     */
    private void handledCommsReceived() {
		this.setHasPendingHandleCommsReceived(false);
		if (this.anotherHandleCommsReceivedShouldRun) {
			this.setAnotherHandleCommsShouldRun(false);
			this.serviceReady();
		}			
	}
                             
	/**
	 * Issues a collect only when none is pending; otherwise it just records that another should
	 * follow. It answers true in both cases, so callers cannot tell whether a collect was issued.
	 */
	public Promise<Boolean> serviceReady() {
		if (this.hasPendingHandleCommsReceived) {
			this.setAnotherHandleCommsShouldRun(true);
		}				
	    else {
   			Promise<ConstArray<Communication>>
				comms = forwarder.collect();
			__.when(comms,
		              new HandleCommsReceived());
			this.setHasPendingHandleCommsReceived(true);
			// A new collect has just been issued, so any follow-up recorded earlier is dropped.
			this.setAnotherHandleCommsShouldRun(false);			
		}	
			
		return Eventual.ref(true);
	}		
                             
	/**
	 * Dispatches each collected Communication. Messages go to the target window, either directly
	 * or after their entity is fetched. Resolutions settle answerReturn with the fulfillment, or
	 * with an Exception built from the rejection. Both fulfill and reject end in
	 * handledCommsReceived, so the pending flag is cleared even when collect fails.
	 */
	class HandleCommsReceived extends Do<ConstArray<Communication>,Void>
	                          implements Serializable {
	
        private final static long serialVersionUID=1L;
					
		public Void fulfill(ConstArray<Communication>
                                 comms) throws Exception {
		    Log.println("handling comms received");
			for (Communication comm : comms) {
				// A comm that throws is logged, so the rest of the batch and later collects go on.
				try {
			    if (comm.isMessage) {
			        Log.println("servermgr has incoming comm message: "+
			                    comm.message);
					// With no entityGetter the message goes straight to doit. Otherwise the entity
					// bytes are fetched first, and HandleHasEntity calls doEntity.
					if (comm.entityGetter==null) {
					    sendDoit(comm);
					}
					else {
						Promise<ByteArray> ent =
						    comm.entityGetter.getEntity();
						__.when(ent,
						          new HandleHasEntity(comm));
					}
				}
				else if (comm.isResolution) {
                    if (comm.isFulfilled) {
						comm.answerReturn.apply(comm.fulfillment);						
					}
					else {
						// Eventual.near yields the rejection as text, which is wrapped in a new
						// plain Exception, so the original exception type is not passed on.
						String reasonText =
							Eventual.near(comm.rejection);
						Exception rejected =
						    new Exception(reasonText);
					    comm.answerReturn.reject(rejected);
					}
				}
				else {
					Log.println("comm neither msg nor answer");
				}
				} catch (Exception err) {
					Log.println("servermgr comm failed: "+err);
				}
			}
			
			ServerMgrX.this.handledCommsReceived();			
			return null;						    
		}	
						
        public Void reject(Exception reason) {
			Log.println("comms received failed: "+
			            reason);
			ServerMgrX.this.handledCommsReceived();
			return null;
		}			
						
	}
									
	/**
	 * Relays a local target's answer to the resolver taken from a Communication, passing the
	 * fulfillment or the rejection reason unchanged.
	 */
	class HandleDoitAnswer extends Do<Serializable,Void>
	                          implements Serializable {
							  
		private final static long serialVersionUID=1L;
		private Resolver resolver;
		
		HandleDoitAnswer(Resolver resolver) {
			this.resolver = resolver;
		}
		
		public Void fulfill(Serializable result) throws Exception {
			Log.println("handling doit answer");		
			resolver.apply(result);
			return null;
		}
		
		public Void reject(Exception reason) {
			resolver.reject(reason);
			return null;
		}		
	}
	
	/**
	 * Keeps the Communication until its entity bytes arrive, then calls the target's doEntity. As
	 * in sendDoit, the result is relayed only when answerReturn is set.
	 */
	class HandleHasEntity extends Do<ByteArray,Void>
	                          implements Serializable {
	                          	
		private final static long serialVersionUID=1L;					                          	
		private Communication comm;
		
		HandleHasEntity(Communication comm) {
			this.comm = comm;
		}
		
		public Void fulfill(ByteArray ent) {
			Log.println("servermgr got entity");		
			FireWindow
			    target = comm.target;
			Promise<Serializable> result =
			    target.doEntity(ent);
			if (comm.answerReturn != null)
		 		__.when(result,
		              new HandleDoitAnswer(comm.answerReturn));   		
			return null;
		}
		
		/**
		 * The entity failure is logged and passed on to answerReturn.
		 */
		public Void reject(Exception reason) {
			Log.println("svrmgr entity received failed: "+reason);
			if (comm.answerReturn != null)
				comm.answerReturn.reject(reason);
			return null;
		}							 
	}
	
	/**
	 * The forwarder returns an EntitiesAcceptor reference. Waiting on it with when means
	 * acceptorResolver receives either the resolved acceptor or the failure.
	 */
	public void sendEntities(FireWindow target,
	                         Resolver<Serializable> answerReturn,
	                         Resolver<EntitiesAcceptor> acceptorResolver) {
		EntitiesAcceptor acceptorVow =
			forwarder.sendEntities(target,answerReturn);
		__.when(acceptorVow,
		              new HandleForwarderEntitiesAcceptor(acceptorResolver));                     	
	}
	
	class HandleForwarderEntitiesAcceptor extends Do<EntitiesAcceptor,Void>
	                          implements Serializable {
	                                                    
		private final static long serialVersionUID=1L;  							  
		private Resolver<EntitiesAcceptor> acceptorResolver;						  

		HandleForwarderEntitiesAcceptor(Resolver<EntitiesAcceptor> resolver) {
			acceptorResolver = resolver;
		}		
		
		public Void fulfill(EntitiesAcceptor acceptor) {
			Log.println("svrmgr resolved entities acceptor");		
			acceptorResolver.apply(acceptor);
			return null;
		}
		
		/**
		 * On failure acceptorResolver is rejected with the same reason.
		 */
		public Void reject(Exception err) {
			Log.println("handleforwarderentitiesacceptor failed:"+err);
			acceptorResolver.reject(err);
		    return null;
	    }	    
	}
		 
	/**
	 * Called only from HandleGotForwarder, after forwarder has resolved, so call() can yield its
	 * value. Any exception is logged with its reason and rawRealForwarder stays null.
	 */
	private void startGetForwarder() {
		try {
		    Log.println("trying to extract forwarder");
			// Wrapping forwarder with Eventual.ref and calling call() yields its resolved value. A
			// value that is not a Promise fails the cast below and ends in the catch.
			Promise<?> p = Eventual.ref(this.forwarder); 
			
			Object sp = p.call();
			// Eventual.cast presents the promise as a FredForwarder, so when can deliver its
			// fulfilled value to DoRawForwarder.
			FredForwarder r = Eventual.cast(
				            FredForwarder.class,
				            (Promise<?>) sp);					                
		    __.when(r,
		              new DoRawForwarder());
		}
		catch (Exception err) {
			Log.println("extraction failed: "+err);
		}
	}
	
	/**
	 * Stores the resolved forwarder, which enables makePoller and getForwarder. On rejection it
	 * only logs and leaves the field null.
	 */
	class DoRawForwarder extends Do<FredForwarder,Void>
	                          implements Serializable {
	                          	
	    private final static long serialVersionUID=1L;
	                          	
        public Void fulfill(FredForwarder f) {
			Log.println("svrmgrx doforwarder3 fulfilled");
            rawRealForwarder = f;
            return null;
		}					                          	
    
        public Void reject(Exception e) {
		    Log.println("svrmgrx doforwarder3 reject: "+e);
            return null; 
        }               
	}

    /**
     * Returns null until DoRawForwarder has run.
     */
    public FredForwarder getForwarder() {
        return this.rawRealForwarder;
    }
    
	/**
	 * Returns a new promise that HandleForwarderPing settles with the forwarder's ping answer or
	 * its failure.
	 */
	public Promise<Boolean> pingForwarder() {
		Log.println("svrMgr pingForwarder requested");
		Channel<Boolean>
			pingPair = __.defer();
		__.when(this.forwarder.ping(),
		              new HandleForwarderPing(pingPair.resolver));
        return pingPair.promise;
    }

	class HandleForwarderPing extends Do<Boolean,Void>
	                          implements Serializable {
	                          	
	    private final static long serialVersionUID=1L;
	                          	  							  
		private Resolver<Boolean> pingResolver;						  

		HandleForwarderPing(Resolver<Boolean> pingResolver) {
			this.pingResolver = pingResolver;
		}
		
		public Void fulfill(Boolean b) {
			Log.println("svrmgr received forwarder ping answer");		
			this.pingResolver.apply(b);
			return null;
		}
		
		public Void reject(Exception err) {
			Log.println("svrmgr ping forwarder failed:"+err);
			pingResolver.reject(err);
		    return null;
	    }                                             	    
	}									
    
}
