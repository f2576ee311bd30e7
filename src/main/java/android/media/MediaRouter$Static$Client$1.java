/*
 * A Runnable that, when run, refreshes the client state of the given client's enclosing object,
 * but only while that client is still the one that object holds in mClient. Each public
 * constructor first fills __robo_data__ through an "initializing" call site. The two-argument
 * constructor then reaches the private $$robo$$ constructor body through a "__constructor__" call
 * site, and run() reaches the private $$robo$$ run body through a "run" call site, so the targets
 * that Robolectric's InvokeDynamicSupport bootstrap methods install decide what executes. The
 * nested Linkage class keeps seven static cells, one per call site or handle, so each is resolved
 * once, even when resolution fails.
 */
package android.media;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaRouter$Static$Client$1 implements Runnable, ShadowedObject {
    /**
     * Holds the object returned by the "initializing" call site; $$robo$init only assigns it while
     * it is null, and $$robo$getData returns it for the ShadowedObject interface.
     */
    public java.lang.Object __robo_data__; public java.lang.Object $$robo$getData() { return __robo_data__; }
private void __constructor__(MediaRouter.Static.Client client) {
      $$robo$$android_media_MediaRouter_Static_Client_1$__constructor__(client);
    }
/**
 * Real constructor body, reached from the public constructor through call-site cell 0; it only
 * stores the client that run later checks.
 */
private  void $$robo$$android_media_MediaRouter_Static_Client_1$__constructor__(MediaRouter.Static.Client client) {
      this.client = client;  
    }
/**
 * The comparison is by reference: once the enclosing object's mClient points to a different
 * client, this runnable does nothing.
 */
private final void $$robo$$android_media_MediaRouter_Static_Client_1$run() {
      if (client == client.this$0.mClient) {
        client.this$0.updateClientState();
      }
    }

    /**
     * Set only along the two-argument constructor path; the no-argument constructor leaves it
     * null.
     */
    MediaRouter.Static.Client client;
   /**
    * $$robo$init runs first, so __robo_data__ is already set when the constructor body is
    * dispatched through its call site.
    */
   public MediaRouter$Static$Client$1(MediaRouter.Static.Client client){
    $$robo$init();
     invokeConstructor(this,client);
}

@Override
  public void run() {
       // Goes through call-site cell 3 rather than calling the $$robo$$ body directly, so the
       // target the bootstrap installed for "run" decides what executes.
       invokeRun(this);
 
}

   /**
    * Only __robo_data__ is initialised here; client stays unset.
    */
   public  MediaRouter$Static$Client$1() {
     $$robo$init(); 
   }

protected void $$robo$init() {
    if (__robo_data__ == null) {
        __robo_data__ = invokeInitializing(this);
    }
}

    private static void invokeConstructor(final MediaRouter$Static$Client$1 receiver,final MediaRouter.Static.Client  arg1) {
          // Cell 0 caches the constructor call site. The first caller builds it from the shared
          // bootstrap in cell 1, the name "__constructor__", the type
          // (MediaRouter$Static$Client$1, Client)void and the body handle in cell 2. A
          // LinkageError is cached in the same cell, so later calls fail the same way.
          Linkage linked = Linkage.CELLS.get(0);
      if (linked == null) {
        try {
          linked = Linkage.probedAndStored(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()));
        } catch (LinkageError failure) {
          linked = Linkage.probedAndStored(0, failure);
        }
      }
      // invokeExact needs the static argument and return types to match the target type exactly,
      // which site() compared with constructorType. pass() rethrows anything the target throws
      // unchanged, checked or not.
      try {
        ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver,arg1);
      } catch (Throwable cause) {
        throw Linkage.pass(cause);
      }
    }
private static  java.lang.invoke.MethodHandle bootstrapHandle() {
      // Cell 1 holds the static InvokeDynamicSupport.bootstrap handle, shared by the constructor
      // and run sites; failure() turns a failed lookup into a LinkageError, which is then cached.
      Linkage linked = Linkage.CELLS.get(1);
      if (linked == null) {
        try {
          linked = Linkage.probedAndStored(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()));
        } catch (ReflectiveOperationException failure) {
          linked = Linkage.probedAndStored(1, Linkage.failure(failure));
        } catch (LinkageError failure) {
          linked = Linkage.probedAndStored(1, failure);
        }
      }
      return (java.lang.invoke.MethodHandle) linked.get();
    }
private static java.lang.invoke.MethodType bootstrapType() {
      // (Lookup, String, MethodType, MethodHandle)CallSite, one parameter for each of the four
      // arguments that site() passes to the bootstrap.
      return MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[]{MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class});
    }
private static java.lang.invoke.MethodType constructorType() {
      // The receiver comes first because the call site invokes the instance body as a plain
      // function.
      return MethodType.methodType(java.lang.Void.TYPE, new java.lang.Class[]{MediaRouter$Static$Client$1.class, MediaRouter.Static.Client.class});
    }
private static java.lang.invoke.MethodHandle constructorHandle() {
      Linkage linked = Linkage.CELLS.get(2);
      if (linked == null) {
        try {
          // findSpecial with this class as the caller binds the private body without virtual
          // dispatch and prepends the receiver. The (Client)void of specialConstructorType
          // therefore yields a handle of type (MediaRouter$Static$Client$1, Client)void, the same
          // as constructorType.
          linked = Linkage.probedAndStored(2, java.lang.invoke.MethodHandles.lookup().findSpecial(MediaRouter$Static$Client$1.class, "$$robo$$android_media_MediaRouter_Static_Client_1$__constructor__", specialConstructorType(), MediaRouter$Static$Client$1.class));
        } catch (ReflectiveOperationException failure) {
          linked = Linkage.probedAndStored(2, Linkage.failure(failure));
        } catch (LinkageError failure) {
          linked = Linkage.probedAndStored(2, failure);
        }
      }
      return (java.lang.invoke.MethodHandle) linked.get();
    }
private static java.lang.invoke.MethodType specialConstructorType() {
      return MethodType.methodType(java.lang.Void.TYPE, new java.lang.Class[]{MediaRouter.Static.Client.class});
    }
private static void invokeRun(final MediaRouter$Static$Client$1 receiver) {
          // Same lazy linking as invokeConstructor, but in cell 3 with the name "run", the type
          // (receiver)void and the handle in cell 4; the bootstrap handle in cell 1 is reused.
          Linkage linked = Linkage.CELLS.get(3);
      if (linked == null) {
        try {
          linked = Linkage.probedAndStored(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()));
        } catch (LinkageError failure) {
          linked = Linkage.probedAndStored(3, failure);
        }
      }
      try {
        ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable cause) {
        throw Linkage.pass(cause);
      }
    }
private static java.lang.invoke.MethodType runType() {
      return MethodType.methodType(java.lang.Void.TYPE, new java.lang.Class[]{MediaRouter$Static$Client$1.class});
    }
private static java.lang.invoke.MethodHandle runHandle() {
      Linkage linked = Linkage.CELLS.get(4);
      if (linked == null) {
        try {
          linked = Linkage.probedAndStored(4, java.lang.invoke.MethodHandles.lookup().findSpecial(MediaRouter$Static$Client$1.class, "$$robo$$android_media_MediaRouter_Static_Client_1$run", specialRunType(), MediaRouter$Static$Client$1.class));
        } catch (ReflectiveOperationException failure) {
          linked = Linkage.probedAndStored(4, Linkage.failure(failure));
        } catch (LinkageError failure) {
          linked = Linkage.probedAndStored(4, failure);
        }
      }
      return (java.lang.invoke.MethodHandle) linked.get();
    }
private static java.lang.invoke.MethodType specialRunType() {
      // Empty, because findSpecial adds the receiver, which gives
      // (MediaRouter$Static$Client$1)void to match runType.
      return MethodType.methodType(java.lang.Void.TYPE, new java.lang.Class[]{});
    }
                private static java.lang.Object invokeInitializing(final MediaRouter$Static$Client$1  receiver) {
                    // Cell 5 links the "initializing" site with the bootstrapInit handle from cell
                    // 6 and only three bootstrap arguments, with no target handle. Its
                    // (receiver)Object type lets invokeExact return the data object directly.
                    Linkage linked = Linkage.CELLS.get(5);
      if (linked == null) {
        try {
          linked = Linkage.probedAndStored(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()));
        } catch (LinkageError failure) {
          linked = Linkage.probedAndStored(5, failure);
        }
      }
      try {
        return ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable cause) {
        throw Linkage.pass(cause);
      }
    }
private  static java.lang.invoke.MethodHandle initHandle() {
      Linkage linked = Linkage.CELLS.get(6);
      if (linked == null) {
        try {
          linked = Linkage.probedAndStored(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()));
        } catch (ReflectiveOperationException failure) {
          linked = Linkage.probedAndStored(6, Linkage.failure(failure));
        } catch (LinkageError failure) {
          linked = Linkage.probedAndStored(6, failure);
        }
      }
      return (java.lang.invoke.MethodHandle) linked.get();
    }
private static java.lang.invoke.MethodType initBootstrapType() {
      // Has one parameter fewer than bootstrapType, because the initializing site passes no target
      // handle.
      return MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[]{MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
    }
private static java.lang.invoke.MethodType initType() {
      return MethodType.methodType(java.lang.Object.class, new java.lang.Class[]{MediaRouter$Static$Client$1.class});
    }
  /**
   * Per-site lazy-linkage cells: each site resolves itself on first invocation and keeps that
   * outcome (a linked value or a {@code LinkageError}); the outcomes are indexed per site by the
   * cells below.
   */
  private static final class Linkage {
    /** Outcomes of per-site lazy linkage; safely published by {@code probedAndStored}. */
    private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> CELLS =
        new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);

    /** The linked call site or method handle, when linkage succeeded. */
    private final Object value;

    /** The {@code LinkageError} that linkage raised, when it did not. */
    private final LinkageError error;

    private Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs the outcome only while the cell is still empty, and the method
     * returns whatever the cell holds afterwards. When two threads link the same site at once,
     * both use the first outcome stored, and the other result is dropped.
     */
    private static Linkage probedAndStored(final int index, final Object value) {
      CELLS.compareAndSet(index, null, new Linkage(value, null));
      return CELLS.get(index);
    }

    /**
     * This overload is chosen whenever the argument's static type is LinkageError, as it is in the
     * catch blocks. A cached failure stays for the life of the class, and get() rethrows the same
     * error instance on each later call.
     */
    private static Linkage probedAndStored(final int index, final LinkageError error) {
      CELLS.compareAndSet(index, null, new Linkage(null, error));
      return CELLS.get(index);
    }

    /** @return the linked value, rethrowing an archived {@code LinkageError}. */
    private Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap with lookup, name, type and an optional target handle. The result is
     * accepted only if it is a CallSite whose target type equals args[2], the expected MethodType.
     * Errors propagate as they are, and any other throwable becomes a BootstrapMethodError, which
     * is a LinkageError the callers cache.
     */
    private static java.lang.Object site(final java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... args) {
      try {
        java.lang.Object resolved = bootstrap.invokeWithArguments(args);
        if (!(resolved instanceof java.lang.invoke.CallSite)) {
          throw new java.lang.ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) resolved).getTarget().type().equals(args[2])) {
        throw new java.lang.invoke.WrongMethodTypeException();
        }
        return resolved;
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable cause) {
        throw new java.lang.BootstrapMethodError(cause);
      }
    }

    private static java.lang.Object constant(final java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable cause) {
        throw new java.lang.BootstrapMethodError(cause);
      }
    }

    /**
     * Maps a failed reflective lookup to a LinkageError. A cause that already is a LinkageError is
     * returned as it is. Otherwise IllegalAccessException becomes IllegalAccessError,
     * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
     * NoSuchFieldError, and any other kind becomes IncompatibleClassChangeError.
     */
    private static java.lang.LinkageError failure(final java.lang.ReflectiveOperationException cause) {
      if (cause.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) cause.getCause();
      }
      java.lang.LinkageError wrapped = new java.lang.IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof java.lang.IllegalAccessException) {
        wrapped = new java.lang.IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof java.lang.NoSuchMethodException) {
        wrapped = new java.lang.NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof java.lang.NoSuchFieldException) {
        wrapped = new java.lang.NoSuchFieldError(cause.getMessage());
      }
      // The cause is the inner cause when there is one, otherwise the reflective exception itself.
      // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError that
      // carries its message and has that exception as its cause.
      wrapped.initCause(cause.getCause() == null ? cause : cause.getCause());
      return wrapped;
    }

    /**
     * Throws its argument unchanged; the unchecked cast to T lets a checked throwable leave
     * callers that declare none. It never returns, and its RuntimeException return type only lets
     * callers write "throw pass(cause)" so the compiler sees that branch end.
     */
    private static <T extends java.lang.Throwable> java.lang.RuntimeException pass(
        final java.lang.Throwable error) throws T {
      throw (T) error;
    }
  }
 }
