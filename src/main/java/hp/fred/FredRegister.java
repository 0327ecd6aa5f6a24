/*
 * Interface that registers a server manager and returns a forwarder for it.
 */
package hp.fred;

public interface FredRegister {
    public FredForwarder registerService(ServerMgr serverMgr);
}
