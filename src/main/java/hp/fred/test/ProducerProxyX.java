package hp.fred.test;

import hp.fred.FireWindow;
import hp.fred.IntRec;
import hp.fred.ServerMgr;
import hp.scoopfs.Log;

import java.io.Serializable;

import org.cyberex.array.ConstArray;
import org.ref_send.promise.Channel;
import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

public class ProducerProxyX implements Serializable, NumberProducer {
	private static final long serialVersionUID = 1L;
	Eventual __;
	ServerMgr mgr;
	FireWindow realProducer;
	
	
	/**
	 * Passes the val of an IntRec reply on to the resolver given at construction. A rejection is
	 * only logged and leaves that resolver unresolved.
	 */
	class HandleGetReturn extends Do<Serializable, Void> implements Serializable {
		private static final long serialVersionUID = 1L;
		Resolver<Integer> finalStageResolver;
		
		HandleGetReturn( Resolver<Integer> finalStageResolver ) {
			this.finalStageResolver = finalStageResolver;
		}

		@Override
		public Void fulfill(Serializable answer) throws Exception {
			// A reply that is not an IntRec throws here instead of resolving.
			finalStageResolver.apply( ((IntRec) answer).val );
			return null;
		}

		@Override
		public Void reject(Exception reason) {
			Log.println("producerproxyx handle failed: " + reason );
			return null;
		}

		
	}
	
	public ProducerProxyX( FireWindow realProducer, ServerMgr mgr, Eventual __ ) {
		this.__ = __;
		this.mgr = mgr;
		this.realProducer = realProducer;
	}

	/**
	 * Sends "get" to the real producer through mgr; the IntRec answer comes back as its val.
	 */
	public Promise<Integer> get() {
		Channel<Serializable> answer = __.defer();
		Channel<Integer> result = __.defer();
		mgr.send( realProducer, "get", ConstArray.array( new Serializable[0] ), answer.resolver );
		__.when( answer.promise, new HandleGetReturn( result.resolver ) );
		return result.promise;
	}

}
