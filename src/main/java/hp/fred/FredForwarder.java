/*
 * Declares a pollable forwarder that relays messages and entities toward targets. Outgoing sends
 * look up the target's forwarder in the FredDirectory supplied through init, while incoming ones
 * arrive through accept and queue as Communication records that collect hands out in batches. ping
 * and resolveThis let a holder check liveness and resolve a resolver through it.
 */
package hp.fred;

import hp.polling.Pollable;

import java.io.Serializable;

import org.cyberex.array.ConstArray;
import org.ref_send.promise.Promise;
import org.ref_send.promise.Resolver;

public interface FredForwarder extends Pollable {
    public Promise<String> init(FredDirectory fredDir);
    public Promise<ConstArray<Communication>> collect();
    public Promise<String> registerObj(FireWindow obj, FireWindow refForm);
    public EntitiesAcceptor sendEntities(FireWindow target, Resolver<Serializable> answerReturn);
    public Promise<String> send(FireWindow target, String message, ConstArray<Serializable> args, Resolver<Serializable> answerReturn);
    public Promise<String> accept(FireWindow target, String message, ConstArray<Serializable> args, EntityGetter getter, Resolver<Serializable> answerReturn);
    public Promise<String> moveAlertReceived();
    public Promise<Boolean> ping();
    public void resolveThis(Resolver<Serializable> r, Serializable answer);
}
