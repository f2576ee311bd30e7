/*
 * A Runnable that, when run, tells a RemoteConference.Callback that a conference's connection
 * capabilities changed, passing the capabilities held by the outer RemoteConference at that
 * moment. The constructor body and run both go through Robolectric invokedynamic call sites: each
 * public entry calls a static invoke helper, which links a call site once through
 * InvokeDynamicSupport, binding it with a handle to the matching private $$robo$$ method, then
 * invokes its target. Handles, call sites and link errors live in the static Linkage cells and are
 * shared by all instances. The public constructor sets outer, fills __robo_data__ through
 * $$robo$init, and only then passes the callback and conference through the constructor call site.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConference$5 implements Runnable, ShadowedObject {
    /**
     * Set directly by the public constructor, not by the routed constructor body, which stores
     * only the callback and conference; run reads its capabilities through this field.
     */
    RemoteConference outer;
    RemoteConference.Callback val$callback;
    RemoteConference val$conference;

    /**
     * Body of the routed constructor; its outer argument is not stored because the public
     * constructor has already set that field.
     */
    private void $$robo$$android_telecom_RemoteConference_5$__constructor__(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference) {
        this.val$callback = callback;
        this.val$conference = conference;
    }

    private final void $$robo$$android_telecom_RemoteConference_5$run() {
        // mConnectionCapabilities is read when run executes, not when this object is built, so the
        // callback sees the value current at run time.
        this.val$callback.onConnectionCapabilitiesChanged(this.val$conference, this.outer.mConnectionCapabilities);
    }

    private void __constructor__(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference) {
        $$robo$$android_telecom_RemoteConference_5$__constructor__(outer, callback, conference);
    }

    /**
     * Order matters: outer is assigned first, then $$robo$init fills __robo_data__, and only then
     * is the routed constructor invoked with this as receiver.
     */
    public RemoteConference$5(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference) {
        this.outer = outer;
        $$robo$init();
        invokeConstructor(this, outer, callback, conference);
    }

    public void run() {
        invokeRun(this);
    }

    /**
     * Only sets up __robo_data__; outer, val$callback and val$conference stay null.
     */
    public RemoteConference$5() {
        $$robo$init();
    }

    /**
     * Per-instance data returned by $$robo$getData, filled from the call site in cell 5.
     */
    public Object __robo_data__;

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * The null check keeps the first stored value on a repeat call; if invokeInit returns null,
     * the next call asks again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    /**
     * Cell 0 holds the constructor call site, bound on first use by running the bootstrap from
     * cell 1 with the name "__constructor__", constructorType and the handle from cell 2. bindSite
     * has checked that the target type equals constructorType, which invokeExact needs, since this
     * call passes exactly (RemoteConference$5, RemoteConference, Callback, RemoteConference) and
     * returns void.
     */
    private static void invokeConstructor(RemoteConference$5 recv,
            RemoteConference arg0,
            RemoteConference.Callback arg1,
            RemoteConference arg2)
     {
        try {
            Linkage callSite =
                Linkage.cells.get(0);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(0,
                        Linkage.bindSite(
                            bootstrapHandle(),
                            MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle()),
                        null);
                } catch (LinkageError ex) {
                    // A link failure is cached as well, unless another thread stored first, so
                    // later calls rethrow the same error from get without linking again.
                    callSite = Linkage.keep(0, null, ex);
                }
            }
            ((CallSite) callSite.get()).getTarget().invokeExact(recv, arg0, arg1, arg2);
        } catch (Throwable t) {
            // pass rethrows t unchanged, checked or not, so anything thrown by the target reaches
            // the caller as is.
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap; the constructor and run call
     * sites share it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage mh =
            Linkage.cells.get(1);
        if (mh == null) {
            try {
                mh = Linkage.keep(1,
                    MethodHandles.lookup()
                        .findStatic(
                            InvokeDynamicSupport.class,
                            "bootstrap",
                            bootstrapType()),
                    null);
            } catch (ReflectiveOperationException ex) {
                // failure turns the reflective exception into a LinkageError so it can be cached
                // and thrown by get.
                mh = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                mh = Linkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) mh.get();
    }

    /**
     * Lookup, name, type and one extra MethodHandle, matching the four arguments bindSite passes,
     * in the same order.
     */
    private static MethodType bootstrapType() {
        return
            MethodType.methodType(CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class,
                MethodHandle.class
            });
    }

    /**
     * Call-site type with the receiver first; the handle from constructorImplHandle has this same
     * type because findSpecial prepends the receiver to implConstructorType.
     */
    private static MethodType constructorType() {
        return
            MethodType.methodType(void.class, new Class<?>[] {
                RemoteConference$5.class,
                RemoteConference.class,
                RemoteConference.Callback.class,
                RemoteConference.class
            });
    }

    /**
     * Cell 2 caches a handle to the private constructor body; findSpecial with this class as
     * caller binds it without virtual dispatch.
     */
    private static MethodHandle
        constructorImplHandle()
    {
        Linkage mh =
            Linkage.cells.get(2);
        if (mh == null) {
            try {
                mh = Linkage.keep(2,
                    MethodHandles.lookup()
                        .findSpecial(RemoteConference$5.class,
                            "$$robo$$android_telecom_RemoteConference_5$__constructor__",
                            implConstructorType(),
                            RemoteConference$5.class),
                    null);
            } catch (ReflectiveOperationException ex) {
                mh = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                mh = Linkage.keep(2, null, ex);
            }
        }
        return (MethodHandle) mh.get();
    }

    /**
     * No receiver here: findSpecial adds RemoteConference$5 in front, giving (RemoteConference$5,
     * RemoteConference, RemoteConference.Callback, RemoteConference)void, which equals
     * constructorType.
     */
    private static MethodType implConstructorType() {
        return
            MethodType.methodType(void.class, new Class<?>[] {
                RemoteConference.class,
                RemoteConference.Callback.class,
                RemoteConference.class
            });
    }

    /**
     * Same steps as invokeConstructor, using cell 3, the name "run", runType and the handle from
     * cell 4.
     */
    private static void invokeRun(RemoteConference$5 recv) {
        try {
            Linkage callSite =
                Linkage.cells.get(3);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(3,
                        Linkage.bindSite(
                            bootstrapHandle(),
                            MethodHandles.lookup(), "run", runType(), runImplHandle()),
                        null);
                } catch (LinkageError ex) {
                    callSite = Linkage.keep(3, null, ex);
                }
            }
            ((CallSite) callSite.get()).getTarget().invokeExact(recv);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType runType() {
        return
            MethodType.methodType(void.class, new Class<?>[] {
                RemoteConference$5.class
            });
    }

    /**
     * Cell 4 caches the handle to the private run body; the empty implRunType plus the prepended
     * receiver gives (RemoteConference$5)void, equal to runType.
     */
    private static MethodHandle runImplHandle() {
        Linkage mh =
            Linkage.cells.get(4);
        if (mh == null) {
            try {
                mh = Linkage.keep(4,
                    MethodHandles.lookup()
                        .findSpecial(RemoteConference$5.class,
                            "$$robo$$android_telecom_RemoteConference_5$run",
                            implRunType(),
                            RemoteConference$5.class),
                    null);
            } catch (ReflectiveOperationException ex) {
                mh = Linkage.keep(4, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                mh = Linkage.keep(4, null, ex);
            }
        }
        return (MethodHandle) mh.get();
    }

    private static MethodType implRunType() {
        return
            MethodType.methodType(void.class, new Class<?>[] {
            });
    }

    /**
     * The cell 5 call site is bound with the bootstrapInit handle from cell 6 and three arguments
     * only, with no implementation handle, unlike the constructor and run sites.
     */
    private static Object invokeInit(RemoteConference$5 recv) {
        try {
            Linkage callSite = Linkage.cells.get(5);
            if (callSite == null) {
                try {
                    callSite = Linkage.keep(5,
                        Linkage.bindSite(
                            bootstrapInitHandle(),
                            MethodHandles.lookup(), "initializing", initType()),
                        null);
                } catch (LinkageError err) {
                    callSite = Linkage.keep(5, null, err);
                }
            }
            // The call's return type is Object, matching initType for invokeExact.
            return ((CallSite) callSite.get()).getTarget().invokeExact(recv);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 6 caches the handle to InvokeDynamicSupport.bootstrapInit, found with the
     * three-parameter bootstrapInitType.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage mh = Linkage.cells.get(6);
        if (mh == null) {
            try {
                mh = Linkage.keep(6,
                    MethodHandles.lookup()
                        .findStatic(
                            InvokeDynamicSupport.class,
                            "bootstrapInit",
                            bootstrapInitType()),
                    null);
            } catch (ReflectiveOperationException ex) {
                mh = Linkage.keep(6, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                mh = Linkage.keep(6, null, ex);
            }
        }
        return (MethodHandle) mh.get();
    }

    private static MethodType bootstrapInitType() {
        return
            MethodType.methodType(CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
            });
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class<?>[] { RemoteConference$5.class });
    }

    /* Caches each linked call site or method handle, or the error from
     * linking it, in a fixed cell. */
    private static final class Linkage {
        /**
         * Seven cells, 0 to 6: constructor site, bootstrap, constructor body, run site, run body,
         * init site, init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only the first entry at index i; a thread that loses the race gets
         * the winner's entry, so every caller shares one call site, handle or error.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * A cached error is rethrown on each call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are lookup, name, type and any extra handles; the result must be a CallSite whose
         * target type equals args[2]. Errors pass through unchanged, while any other throwable,
         * including the two check exceptions here, is wrapped in BootstrapMethodError.
         */
        static Object bindSite(
            MethodHandle bootstrap,
            Object ... args)
        {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, and
         * converts the result to the class in args[2] through an identity handle.
         */
        static Object constant(
            MethodHandle bootstrap,
            Object ... args) {
            try {
                if ((bootstrap.type().parameterCount() < 2)
                    || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception's type picks the error,
         * e.g. NoSuchMethodException becomes NoSuchMethodError and an unlisted type
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                e = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(ex.getMessage());
            }
            e.initCause(ex.getCause() == null ? ex : ex.getCause());
            return e;
        }

        /**
         * Rethrows t without wrapping; the unchecked cast lets checked exceptions escape with no
         * throws clause, and the RuntimeException return type only lets callers write throw
         * pass(t), as it never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t)
            throws T { 
            throw (T) t;
        }
    }
}
