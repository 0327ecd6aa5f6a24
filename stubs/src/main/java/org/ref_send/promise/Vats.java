// Stand-in for the web-key host (see README, stubs/): what the host itself does with vats.
package org.ref_send.promise;

/** The host's handle on the stand-in's vats; not part of the API the hosted code uses. */
public final class Vats {
    private Vats() {}

    /** A turn the host runs on the object itself. */
    public interface Turn {
        Object run(Object self) throws Exception;
    }

    /** The Eventual of a new vat, through which the host spawns its maker. */
    public static Eventual boot() {
        return new Eventual(new Loop("host"));
    }

    /**
     * Runs turn on the object x designates, as a turn of the vat it belongs to, waits (at most ten
     * minutes) for a returned promise to settle and answers its value, or throws its reason.
     */
    public static Object run(Object x, Turn turn) throws Exception {
        Deferred<Object> settled = Eventual.settledForm(x);
        settled.await(600000);
        Object self = Ref.designate(settled.call());
        Loop loop = Ref.ownerOf(self);
        Deferred<Object> answer = new Deferred<Object>();
        loop.enqueue(() -> {
            try {
                answer.resolve(Ref.settle(turn.run(self), loop));
            } catch (Throwable e) {
                answer.reject(Ref.asException(e));
            }
        });
        answer.await(600000);
        return answer.call();
    }

    /** Called in a turn: x, unless it already belongs to a vat, belongs to this one. */
    public static void adopt(Object x) {
        if (Ref.handler(x) == null && !Ref.passByCopy(x) && Loop.ownerOf(x) == null) Loop.own(x, Loop.current());
    }
}
