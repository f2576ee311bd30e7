/*
 * A Runnable that, when run, tells a RemoteConference.Callback that a conference's conferenceable
 * connections changed, passing the outer RemoteConference's unmodifiable list as read at that
 * moment. Construction and run are both routed through Robolectric invokedynamic call sites: a
 * public entry calls a static invoke helper, which on first use links a call site via
 * InvokeDynamicSupport with a handle to the matching private $$robo$$ method, then calls its
 * target. The static Linkage cells hold these handles, call sites and any link errors for all
 * instances. The public constructor assigns outer, fills __robo_data__ through $$robo$init, and
 * then routes the callback and conference through the constructor call site.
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

public class RemoteConference$6 implements Runnable, ShadowedObject {
    /**
     * Assigned by the public constructor itself; the routed constructor body never stores it, yet
     * run reads the connection list through it.
     */
    RemoteConference outer;
    RemoteConference.Callback val$callback;
    RemoteConference val$conference;

    /**
     * Routed constructor body; it keeps the callback and conference and leaves outer alone, since
     * the public constructor already set it.
     */
    private void $$robo$$android_telecom_RemoteConference_6$__constructor__(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference) {
        this.val$callback = callback;
        this.val$conference = conference;
    }

    private final void $$robo$$android_telecom_RemoteConference_6$run() {
        // The list field is read when run executes, so the callback gets whatever list outer holds
        // at that time.
        this.val$callback.onConferenceableConnectionsChanged(this.val$conference, this.outer.mUnmodifiableConferenceableConnections);
    }

    private void __constructor__(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference) {
        $$robo$$android_telecom_RemoteConference_6$__constructor__(outer, callback, conference);
    }

    /**
     * outer must be set before the routed call, and $$robo$init runs between the two so
     * __robo_data__ exists before the constructor call site is invoked.
     */
    public RemoteConference$6(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference) {
        this.outer = outer;
        $$robo$init();
        invokeConstructor(this, outer, callback, conference);
    }

    public void run() {
        invokeRun(this);
    }

    /**
     * Sets up __robo_data__ only; outer, val$callback and val$conference remain null.
     */
    public RemoteConference$6() {
        $$robo$init();
    }

    /**
     * Per-instance data handed out by $$robo$getData and filled from the cell 5 call site.
     */
    public Object __robo_data__;

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Fills the data only while it is null, so repeat calls keep the first value; a null result
     * leaves it to be fetched again next time.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    /**
     * The call site in cell 0 is linked once by running the cell 1 bootstrap on the lookup,
     * "__constructor__", constructorType and the cell 2 handle. Because bindSite checked that the
     * target type equals constructorType, invokeExact with exactly (RemoteConference$6,
     * RemoteConference, Callback, RemoteConference) and a void result matches.
     */
    private static void invokeConstructor(RemoteConference$6 recv,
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
                    // The error is stored in cell 0 unless another thread stored first, so later
                    // calls throw it from get rather than linking again.
                    callSite = Linkage.keep(0, null, ex);
                }
            }
            ((CallSite) callSite.get()).getTarget().invokeExact(recv, arg0, arg1, arg2);
        } catch (Throwable t) {
            // pass throws t as it is, so checked exceptions from the target are neither wrapped
            // nor declared.
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, used by both the constructor and
     * run call sites.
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
                // The reflective exception becomes a LinkageError through failure so get can throw
                // it later.
                mh = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                mh = Linkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) mh.get();
    }

    /**
     * Four parameters, Lookup, String, MethodType and MethodHandle, in the order bindSite passes
     * its arguments.
     */
    private static MethodType bootstrapType() {
        return
            MethodType.methodType(CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class,
                MethodHandle.class
            });
    }

    /**
     * Type of the constructor call site, receiver first; it must equal the target type or bindSite
     * throws.
     */
    private static MethodType constructorType() {
        return
            MethodType.methodType(void.class, new Class<?>[] {
                RemoteConference$6.class,
                RemoteConference.class,
                RemoteConference.Callback.class,
                RemoteConference.class
            });
    }

    /**
     * Cell 2 holds a handle to the private constructor body, found with findSpecial and this class
     * as caller.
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
                        .findSpecial(RemoteConference$6.class,
                            "$$robo$$android_telecom_RemoteConference_6$__constructor__",
                            implConstructorType(),
                            RemoteConference$6.class),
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
     * findSpecial prepends the RemoteConference$6 receiver to these three parameters, so the
     * handle's type equals constructorType.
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
     * Follows invokeConstructor's steps with cell 3, the name "run", runType and the cell 4
     * handle.
     */
    private static void invokeRun(RemoteConference$6 recv) {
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
                RemoteConference$6.class
            });
    }

    /**
     * Cell 4 holds the handle to the private run body; the empty parameter list plus the receiver
     * gives (RemoteConference$6)void, as runType requires.
     */
    private static MethodHandle runImplHandle() {
        Linkage mh =
            Linkage.cells.get(4);
        if (mh == null) {
            try {
                mh = Linkage.keep(4,
                    MethodHandles.lookup()
                        .findSpecial(RemoteConference$6.class,
                            "$$robo$$android_telecom_RemoteConference_6$run",
                            implRunType(),
                            RemoteConference$6.class),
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
     * Links the cell 5 call site from the cell 6 bootstrapInit handle with just lookup,
     * "initializing" and initType, so bindSite checks the target against initType.
     */
    private static Object invokeInit(RemoteConference$6 recv) {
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
            // The call's type is (RemoteConference$6)Object, which invokeExact
            // requires to equal initType.
            return ((CallSite) callSite.get()).getTarget().invokeExact(recv);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 6 holds the InvokeDynamicSupport.bootstrapInit handle, which takes no extra handle
     * argument, hence bootstrapInitType has three parameters.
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
        return MethodType.methodType(Object.class, new Class<?>[] { RemoteConference$6.class });
    }

    /* Caches each linked call site or method handle, or the error from
     * linking it, in a fixed cell. */
    private static final class Linkage {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 run site, 4 run
         * body, 5 init site, 6 init bootstrap.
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
         * Only the first entry stored at index i survives compareAndSet; every caller, including a
         * thread that lost the race, gets back that stored entry.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * Throws the cached error on every call, so a link that failed once fails again
         * identically.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name, type and extra handles, then demands a CallSite
         * whose target type equals args[2]. An Error is rethrown as is; any other throwable, such
         * as the ClassCastException or WrongMethodTypeException here, becomes a
         * BootstrapMethodError.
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
         * Demands at least two bootstrap parameters with a Lookup first, then passes the bootstrap
         * result through an identity handle of the class in args[2].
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
         * Returns a LinkageError cause directly; otherwise picks the error by exception type, e.g.
         * IllegalAccessException gives IllegalAccessError and other types
         * IncompatibleClassChangeError, with the cause set to the original cause or, failing that,
         * the exception.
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
         * Throws t unwrapped by casting it to T, which the compiler treats as unchecked; the
         * RuntimeException return type exists only so callers can write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t)
            throws T { 
            throw (T) t;
        }
    }
}
