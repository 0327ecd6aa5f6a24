package hp.fred.test;

import hp.fred.FireWindow;
import hp.fred.ServerMgr;
import hp.scoopfs.Log;

import java.io.Serializable;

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
	 * Passes a reply on to the resolver given at construction, cast to Integer. A rejection is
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
			// A reply that is not an Integer throws here instead of resolving.
			finalStageResolver.apply( (Integer) answer );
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

	public Promise<Integer> get() {
		return null;
	}

}
