/*
 * Interface of the server-side manager: sending messages and entities to targets, registering
 * objects under a name, wiring in a register and a spawner through init, exposing its forwarder,
 * and polling. sendEntities hands back its acceptor through a resolver, not a return value.
 */
package hp.fred;

import hp.scoopfs.Spawner;

import java.io.Serializable;

import org.cyberex.array.ConstArray;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

public interface ServerMgr {
    public Promise<String> send(FireWindow target, String message, ConstArray<Serializable> args, Resolver<Serializable> answerReturn);
    public void sendEntities(FireWindow target, Resolver<Serializable> answerReturn, Resolver<EntitiesAcceptor> acceptorResolver);
    public Promise<String> registerObj(FireWindow obj, FireWindow refObj, String registeredName);
    public void init(FredRegister b, Spawner s);
    public FredForwarder getForwarder();
    public void makePoller();
    public Promise<Boolean> pingForwarder();
}
