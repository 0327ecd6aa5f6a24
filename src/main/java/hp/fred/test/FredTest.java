/*
 * Builds a test of the plumbing. It spawns one FredRegister and two ServerMgrX instances, one for
 * the calculator and one for the user, initialises both against the register, and registers a
 * CalcAreaX with the calculator's manager. A CalcProxyX then reaches that calculator as a
 * FireWindow through a Locator over the user manager. Once the proxy is available, HandleGotCalcX
 * runs a UserX exercise with it.
 */
package hp.fred.test;

import hp.fred.FireWindow;
import hp.fred.FredRegister;
import hp.fred.FredRegisterX;
import hp.fred.ServerMgr;
import hp.fred.ServerMgrX;
import hp.polling.Locator;
import hp.polling.LocatorX;
import hp.polling.PollerSpawnerX;
import hp.scoopfs.Log;

import java.io.Serializable;

import org.ref_send.promise.Do;
import org.ref_send.promise.Eventual;
import org.ref_send.promise.Promise;

public class FredTest implements Serializable {

    private final static long serialVersionUID=1L;

    public static Promise<FredTest>
		make(Eventual eventual) {
		return Eventual.ref(new FredTest(eventual));
	}            
		
	private FredTest(Eventual eventual) {
		__ = eventual;
	}
    
    private ServerMgr userMgr;
    private Eventual __;

    class HandleGotCalcX extends Do<Compute,Void>
                         implements Serializable {
                         	
        private final static long serialVersionUID=1L;

        HandleGotCalcX() {
			
        }

        public Void fulfill(Compute calc)
            throws Exception {
			// userMgr is already set, because start assigns it before registering this callback.
			User user = new UserX(calc, userMgr, __);
			user.exercise();
			return null;
		}
        
        public Void reject(Exception e)
            { 
			trace("calc failed: " + e);
			return null;
        }
    }    
    
    public void start() {		
		trace("start");
		FredRegister fred = (FredRegister) __.spawn(null, FredRegisterX.class).top;
		ServerMgr calcMgr = (ServerMgr) __.spawn(null, ServerMgrX.class).top;
		calcMgr.init(fred, PollerSpawnerX.make(__));
		userMgr = (ServerMgr) __.spawn(null, ServerMgrX.class).top;
		userMgr.init(fred, PollerSpawnerX.make(__));
		Compute calc = (Compute) __.spawn(null, CalcAreaX.class).top;
		calc.init(calcMgr);
		// The proxy finds its manager through the locator's finder rather than holding userMgr
		// directly.
		Locator<ServerMgr> locator = LocatorX.make((Serializable) userMgr);
		Compute proxy = CalcProxyX.make((FireWindow) calc, locator.getFinder(), __);
		__.when(Eventual.ref(proxy), new HandleGotCalcX());
    }
		
	private void trace(String msg) {
		Log.println("fredtest: " + msg);
	} 	    
}
