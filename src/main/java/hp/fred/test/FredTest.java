package hp.fred.test;

import hp.fred.ServerMgr;

import java.io.Serializable;

import org.ref_send.promise.Do;
import org.ref_send.promise.Promise;

import unnamed.Eventual;

/**
 * make yields a promise of the test object, not the object itself.
 */
public class FredTest implements Serializable {

    private final static long serialVersionUID=1L;

    public static Promise<FredTest>
		make(Eventual eventual) {
		throw new Error("Unresolved compilation problem: \n\tEventual cannot be resolved to a type\n");
	}            
		
	private FredTest(Eventual eventual) {
		throw new Error("Unresolved compilation problems: \n\tThe import hp.locator cannot be resolved\n\tThe import hp.locator cannot be resolved\n\tThe import org.ref_send.var cannot be resolved\n\tThe import org.ref_send.var cannot be resolved\n\tThe import hp.locator cannot be resolved\n\tThe import org.web_send cannot be resolved\n\tThe import org.ref_send.promise.Eventual.promised cannot be resolved\n\tThe import hp.locator cannot be resolved\n\tThe import hp.locator cannot be resolved\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tThe method promised(Compute) is undefined for the type FredTest\n\tEventual cannot be resolved to a type\n\tLocGet cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tDoTrace cannot be resolved to a type\n\tLocGet cannot be resolved to a type\n\tLocGet cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n");
	}
    
    private ServerMgr userMgr;
    private Eventual __;

    /**
     * Receives the Compute once its promise resolves.
     */
    class HandleGotCalcX extends Do<Compute,Void>
                         implements Serializable {
                         	
        private final static long serialVersionUID=1L;

        HandleGotCalcX() {
			throw new Error("Unresolved compilation problems: \n\tThe import hp.locator cannot be resolved\n\tThe import hp.locator cannot be resolved\n\tThe import org.ref_send.var cannot be resolved\n\tThe import org.ref_send.var cannot be resolved\n\tThe import hp.locator cannot be resolved\n\tThe import org.web_send cannot be resolved\n\tThe import org.ref_send.promise.Eventual.promised cannot be resolved\n\tThe import hp.locator cannot be resolved\n\tThe import hp.locator cannot be resolved\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tThe method promised(Compute) is undefined for the type FredTest\n\tEventual cannot be resolved to a type\n\tLocGet cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tDoTrace cannot be resolved to a type\n\tLocGet cannot be resolved to a type\n\tLocGet cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n");
        }

        public Void fulfill(Compute calc)
            throws Exception {
			throw new Error("Unresolved compilation problem: \n");
		}
        
        public Void reject(Exception e)
            { 
			throw new Error("Unresolved compilation problem: \n");
        }
    }    
    
    public void start() {		
		throw new Error("Unresolved compilation problems: \n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tThe method promised(Compute) is undefined for the type FredTest\n\tEventual cannot be resolved to a type\n\tLocGet cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tDoTrace cannot be resolved to a type\n\tLocGet cannot be resolved to a type\n\tLocGet cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n\tEventual cannot be resolved to a type\n");
    }
		
	private void trace(String msg) {
		throw new Error("Unresolved compilation problem: \n");
	} 	    
}
