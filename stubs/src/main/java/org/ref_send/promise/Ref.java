// Stand-in for the web-key host (see README, stubs/): eventual references as java.lang.reflect.Proxy objects.
package org.ref_send.promise;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A reference either designates an object owned by a vat (made by __ or spawn) or waits on a
 * promise (made by cast, or as the result of a call with an interface return type). Calls through
 * it are queued as turns of the owner vat and return at once.
 */
final class Ref implements InvocationHandler, Serializable {
    private static final long serialVersionUID = 1L;
    final Object target;
    final Loop owner;
    final Deferred<?> promise;

    private Ref(Object target, Loop owner, Deferred<?> promise) {
        this.target = target;
        this.owner = owner;
        this.promise = promise;
    }

    static Object direct(Object x, Loop owner) {
        Loop.own(x, owner);
        Set<Class<?>> types = new LinkedHashSet<Class<?>>();
        for (Class<?> c = x.getClass(); c != null; c = c.getSuperclass()) {
            types.addAll(Arrays.asList(c.getInterfaces()));
        }
        return proxy(types, new Ref(x, owner, null));
    }

    static Object promised(Class<?> type, Deferred<?> promise) {
        Set<Class<?>> types = new LinkedHashSet<Class<?>>();
        types.add(type);
        return proxy(types, new Ref(null, null, promise));
    }

    private static Object proxy(Set<Class<?>> types, Ref handler) {
        types.add(Promise.class);
        ClassLoader loader = Ref.class.getClassLoader();
        try {
            return Proxy.newProxyInstance(loader, types.toArray(new Class<?>[0]), handler);
        } catch (IllegalArgumentException e) {
            // Leave out the interfaces a proxy cannot take (non-public ones of other packages).
            List<Class<?>> usable = new ArrayList<Class<?>>();
            for (Class<?> type : types) {
                usable.add(type);
                try {
                    Proxy.getProxyClass(loader, usable.toArray(new Class<?>[0]));
                } catch (IllegalArgumentException bad) {
                    usable.remove(type);
                }
            }
            return Proxy.newProxyInstance(loader, usable.toArray(new Class<?>[0]), handler);
        }
    }

    static Ref handler(Object x) {
        if (x != null && Proxy.isProxyClass(x.getClass())) {
            InvocationHandler h = Proxy.getInvocationHandler(x);
            if (h instanceof Ref) return (Ref) h;
        }
        return null;
    }

    /** Follows references and fulfilled promises to the object they designate. */
    static Object designate(Object x) {
        for (int i = 0; i < 100; i++) {
            Ref h = handler(x);
            Deferred<?> d = h == null ? (x instanceof Deferred ? (Deferred<?>) x : null) : h.promise;
            if (h != null && d == null) {
                x = h.target;
            } else if (d != null && d.state() == Deferred.FULFILLED) {
                x = d.value();
            } else {
                return x;
            }
        }
        return x;
    }

    static boolean unsettled(Object x) {
        return handler(x) != null || x instanceof Deferred;
    }

    static boolean same(Object a, Object b) {
        a = designate(a);
        b = designate(b);
        if (a == b) return true;
        if (a == null || b == null || unsettled(a) || unsettled(b)) return false;
        return a.equals(b);
    }

    static int hash(Object a) {
        a = designate(a);
        return a == null ? 0 : unsettled(a) ? System.identityHashCode(a) : a.hashCode();
    }

    /** The vat x belongs to: its owner if known, else the calling vat. */
    static Loop ownerOf(Object x) {
        Loop loop = Loop.ownerOf(x);
        return loop != null ? loop : Loop.current();
    }

    static boolean passByCopy(Object x) {
        return x == null || x instanceof String || x instanceof Number || x instanceof Boolean
            || x instanceof Character || x instanceof Throwable || x instanceof Class
            || x instanceof org.ref_send.Record || x instanceof org.cyberex.Selfless
            || x instanceof org.cyberex.Immutable || x instanceof Promise;
    }

    public Object invoke(Object self, Method m, Object[] args) throws Throwable {
        if (m.getDeclaringClass() == Object.class) {
            switch (m.getName()) {
                case "equals": return same(self, args[0]);
                case "hashCode": return hash(self);
                default: return "eventual reference to " + (promise == null ? target.getClass().getName() : "a promise");
            }
        }
        if (m.getDeclaringClass() == Promise.class) {
            return promise == null ? self : promise.call();
        }
        Loop caller = Loop.current();
        Deferred<Object> result = dispatch(m, cross(m, args, promise == null ? owner : null), caller);
        Class<?> type = m.getReturnType();
        if (type == Promise.class) return result;
        if (type.isInterface()) return promised(type, result);
        return null;
    }

    /**
     * Arguments for interface-typed parameters that are not pass-by-copy become references, unless
     * they belong to the target's own vat (a promise-backed reference's target vat is not known).
     */
    private static Object[] cross(Method m, Object[] args, Loop target) {
        if (args == null) return null;
        Class<?>[] types = m.getParameterTypes();
        Object[] out = args.clone();
        for (int i = 0; i < out.length; i++) {
            if (types[i].isInterface() && !passByCopy(out[i])) {
                Loop loop = ownerOf(out[i]);
                if (loop != target) out[i] = direct(out[i], loop);
            }
        }
        return out;
    }

    private Deferred<Object> dispatch(Method m, Object[] args, Loop caller) {
        Deferred<Object> result = new Deferred<Object>();
        if (promise == null) {
            deliver(target, owner, m, args, result);
        } else {
            promise.whenSettled(() -> {
                if (promise.state() == Deferred.REJECTED) {
                    result.reject(promise.reason());
                    return;
                }
                Object value = promise.value();
                Ref h = handler(value);
                if (h != null) {
                    result.resolve(h.dispatch(m, args, caller));
                } else if (value == null) {
                    result.reject(new NullPointerException("call on a reference to null: " + m.getName()));
                } else {
                    Loop loop = Loop.ownerOf(value);
                    deliver(value, loop != null ? loop : caller, m, args, result);
                }
            });
        }
        return result;
    }

    private static void deliver(Object target, Loop loop, Method m, Object[] args, Deferred<Object> result) {
        loop.enqueue(() -> {
            try {
                if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) m.setAccessible(true);
                result.resolve(settle(m.invoke(target, args), loop));
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace();
                result.reject(asException(e.getCause()));
            } catch (Exception e) {
                e.printStackTrace();
                result.reject(e);
            }
        });
    }

    /** What a turn answered: a promise-backed reference is followed, a new object joins the vat. */
    static Object settle(Object answer, Loop loop) {
        Ref h = handler(answer);
        if (h != null && h.promise != null) return h.promise;
        if (h == null && !passByCopy(answer) && Loop.ownerOf(answer) == null) Loop.own(answer, loop);
        return answer;
    }

    static Exception asException(Throwable t) {
        return t instanceof Exception ? (Exception) t : new Exception(t);
    }
}
