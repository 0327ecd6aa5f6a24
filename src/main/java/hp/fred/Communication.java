/*
 * Immutable record for one queued communication between forwarders: a message to a target, a
 * resolution of an answer resolver, or otherwise a move alert. The deserializer constructor takes
 * the kind flags and payload, then works out isMoveAlert and isRejected itself instead of taking
 * them as arguments. Callers leave null the fields that don't apply to the chosen kind.
 */
package hp.fred;

import java.io.Serializable;

import org.cyberex.array.ConstArray;
import org.ref_send.Record;
import org.ref_send.promise.Resolver;

public class Communication implements Record, Serializable {
  private static final long serialVersionUID = 1L;
  // a communication is a message, a resolution, or otherwise a move alert
  public final Boolean isMessage;
  public final Boolean isResolution;
  public final Boolean isMoveAlert;
  public final FredForwarder replacementForwarder;

  public final EntityGetter entityGetter;
  public final hp.fred.FireWindow target;
  public final String message;
  public final ConstArray<Serializable> args;
  public final Resolver<Serializable> answerReturn;

  public final Boolean isFulfilled;
  public final Boolean isRejected;
  public final java.io.Serializable fulfillment;
  public final String rejection;

  @org.ref_send.deserializer
  public Communication(@org.ref_send.name("isMessage") final Boolean isMessage, @org.ref_send.name("isResolution") final Boolean isResolution, @org.ref_send.name("replacementForwarder") final FredForwarder replacementForwarder, @org.ref_send.name("entityGetter") final EntityGetter entityGetter, @org.ref_send.name("target") final hp.fred.FireWindow target, @org.ref_send.name("message") final String message, @org.ref_send.name("args") final ConstArray<Serializable> args, @org.ref_send.name("answerReturn") final Resolver<Serializable> answerReturn, @org.ref_send.name("isFulfilled") final Boolean isFulfilled, @org.ref_send.name("fulfillment") final java.io.Serializable fulfillment, @org.ref_send.name("rejection") final String rejection) {
    this.isMessage = isMessage;
    this.isResolution = isResolution;
    // True only when both flags are false; unboxing throws NullPointerException if either Boolean
    // argument is null.
    this.isMoveAlert = (!isMessage) && (!isResolution);
    this.replacementForwarder = replacementForwarder;

    this.entityGetter = entityGetter;
    this.target = target;
    this.message = message;
    this.args = args;
    this.answerReturn = answerReturn;

    this.isFulfilled = isFulfilled;
    // isRejected is always the negation of isFulfilled, and a null isFulfilled throws on unboxing.
    this.isRejected = !isFulfilled;
    this.fulfillment = fulfillment;
    this.rejection = rejection;
  }
}
