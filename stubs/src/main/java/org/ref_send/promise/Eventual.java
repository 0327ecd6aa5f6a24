// Stand-in for the web-key host's org.ref_send API (see README, stubs/): a vat's view of eventual control flow.
package org.ref_send.promise;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class Eventual implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Loop loop;
    /** Ends this vat after its current turn. */
    public final Receiver<?> destruct;
    public final Log log = new Log();

    Eventual(Loop loop) {
        this.loop = loop;
        this.destruct = new Destruct(loop);
    }

    private static final class Destruct implements Receiver<Object>, Serializable {
        private static final long serialVersionUID = 1L;
        private final Loop loop;

        Destruct(Loop loop) {
            this.loop = loop;
        }

        public void apply(Object ignored) {
            loop.destruct();
        }
    }

    public <T> Channel<T> defer() {
        Deferred<T> promise = new Deferred<T>();
        return new Channel<T>(promise, new Deferred.Settle<T>(promise));
    }

    public <T, R> Promise<R> when(Promise<T> promise, Do<T, R> block) {
        return whenSettled(promise, block);
    }

    public <T, R> Promise<R> when(T reference, Do<T, R> block) {
        return whenSettled(reference, block);
    }

    /** Runs block as a turn of this vat once x settles. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private <R> Promise<R> whenSettled(Object x, Do block) {
        Deferred<R> result = new Deferred<R>();
        Deferred<Object> settled = settledForm(x);
        settled.whenSettled(() -> loop.enqueue(() -> {
            try {
                Object answer = settled.state() == Deferred.FULFILLED
                    ? block.fulfill(settled.value()) : block.reject(settled.reason());
                result.resolve(Ref.settle(answer, loop));
            } catch (Exception e) {
                if (e != settled.reason()) e.printStackTrace();
                result.reject(e);
            }
        }));
        return result;
    }

    /** A promise of the value x designates once settled: a reference made by __ is itself settled. */
    @SuppressWarnings("unchecked")
    static Deferred<Object> settledForm(Object x) {
        Deferred<Object> out = new Deferred<Object>();
        Ref h = Ref.handler(x);
        Deferred<Object> inner = h != null ? (Deferred<Object>) h.promise : x instanceof Deferred ? (Deferred<Object>) x : null;
        if (x == null) {
            out.reject(new NullPointerException("when on null"));
        } else if (inner == null) {
            out.resolve(x);
        } else {
            inner.whenSettled(() -> {
                if (inner.state() == Deferred.REJECTED) {
                    out.reject(inner.reason());
                } else {
                    Ref v = Ref.handler(inner.value());
                    if (v != null && v.promise != null) {
                        Deferred<Object> next = settledForm(inner.value());
                        next.whenSettled(() -> out.settleLike(next));
                    } else {
                        out.resolve(inner.value());
                    }
                }
            });
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T> T __(T x) {
        if (x == null || Ref.handler(x) != null || x instanceof Deferred) return x;
        return (T) Ref.direct(x, loop);
    }

    /** Makes a vat, runs maker's make(Eventual, optional...) as its first turn and waits for it. */
    @SuppressWarnings("unchecked")
    public <T> Vat<T> spawn(String label, Class<?> maker, Object... optional) {
        // This stub ignores label and names the loop after the maker class, whereas in ref_send
        // the label names the new vat.
        Loop child = new Loop("vat " + maker.getSimpleName());
        Eventual e = new Eventual(child);
        Deferred<Object> made = new Deferred<Object>();
        child.enqueue(() -> {
            try {
                Object[] args = new Object[optional.length + 1];
                args[0] = e;
                System.arraycopy(optional, 0, args, 1, optional.length);
                made.resolve(Ref.settle(findMake(maker, args.length).invoke(null, args), child));
            } catch (InvocationTargetException ex) {
                ex.getCause().printStackTrace();
                made.reject(Ref.asException(ex.getCause()));
            } catch (Exception ex) {
                ex.printStackTrace();
                made.reject(ex);
            }
        });
        try {
            made.await(0);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        if (made.state() != Deferred.FULFILLED) throw new RuntimeException("spawn failed", made.reason());
        Object top = made.value();
        if (top != null && Ref.handler(top) == null) top = Ref.direct(top, child);
        return new Vat<T>((T) top, e.destruct);
    }

    private static Method findMake(Class<?> maker, int arity) throws NoSuchMethodException {
        for (Method m : maker.getMethods()) {
            if (m.getName().equals("make") && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == arity
                    && m.getParameterTypes()[0] == Eventual.class) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new NoSuchMethodException(maker.getName() + ".make(Eventual, ...)");
    }

    @SuppressWarnings("unchecked")
    public static <T> Promise<T> ref(Object x) {
        if (x instanceof Promise) return (Promise<T>) x;
        return Deferred.fulfilled(x);
    }

    public static <T> T near(Promise<T> promise) {
        try {
            return promise.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T near(T x) {
        if (Ref.handler(x) != null) {
            Object it = Ref.designate(x);
            if (Ref.unsettled(it)) throw new RuntimeException("reference not yet settled");
            return (T) it;
        }
        if (x instanceof Deferred) return near((Promise<T>) x);
        return x;
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Class<T> type, Promise<?> promise) {
        Ref h = Ref.handler(promise);
        if (h != null && h.promise == null) {
            if (type.isInstance(promise)) return (T) promise;
            throw new ClassCastException(promise + " is not a " + type.getName());
        }
        Deferred<?> d = h != null ? h.promise : (Deferred<?>) promise;
        if (d.state() == Deferred.FULFILLED) {
            if (type.isInstance(d.value())) return (T) d.value();
            throw new ClassCastException(d.value() + " is not a " + type.getName());
        }
        return (T) Ref.promised(type, d);
    }
}
