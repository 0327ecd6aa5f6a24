/*
 * Holds one directory shared by every forwarder it creates. Each registerService spawns a new
 * FredForwarderX and calls init with that directory before returning it.
 */
package hp.fred;

import java.io.Serializable;

import org.ref_send.promise.Eventual;

public class FredRegisterX implements FredRegister, Serializable {
    private static final long serialVersionUID = 1L;
    private FredDirectory facet;
    private Eventual __;

    private FredRegisterX(Eventual eventual) {
	facet = FredDirectoryX.make(eventual);
	__ = eventual;
    }

    static public FredRegister make(Eventual eventual) {
	return new FredRegisterX(eventual);
    }

    public FredForwarder registerService(ServerMgr serverMgr) {
	// the spawned forwarder waits on init, which hands it the directory facet
	FredForwarder fredFacet;

	// The spawned forwarder's top reference is cast to FredForwarder; no constructor arguments are
	// passed.
	fredFacet = (FredForwarder) __.spawn(null, FredForwarderX.class, new Object[0]).top;
	fredFacet.init(facet);
	return fredFacet;
    }
}
