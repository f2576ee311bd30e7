/*
 * Delivers a call and its list of children to a Call.Callback through onChildrenChanged, with both
 * construction and run routed through Robolectric call sites rather than running their bodies
 * directly. The public four-argument constructor stores outer and fetches per-instance data
 * through initSite. Then constructorSite links the private $$robo$$ constructor body. run goes
 * through runSite to the private $$robo$$ run body. Each site or handle is built lazily by the
 * static helpers and cached in one of the seven Linkage.cells slots, so every instance reuses the
 * first link or rethrows its stored error.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Call$3 implements Runnable, ShadowedObject {
  /**
   * Per-instance data from the initializing call site; it stays null until $$robo$init stores it,
   * and $$robo$getData returns it unchanged.
   */
  public Object __robo_data__;
  Call.Callback callback;
  Call call;
  java.util.List children;
  /**
   * Set directly by the public constructor; the $$robo$$ constructor body receives outer but does
   * not assign it.
   */
  Call outer;

  /**
   * Copies the three callback arguments into fields; it is the target handle passed to the
   * __constructor__ bootstrap and is also called by __constructor__.
   */
  private void $$robo$$android_telecom_Call_3$__constructor__(Call outer, Call.Callback callback, Call call, java.util.List children) {
    this.callback = callback;
    this.call = call;
    this.children = children;
  }
  /**
   * Hands the stored call and children to the callback; runHandle binds this body for the run call
   * site.
   */
  private final void $$robo$$android_telecom_Call_3$run() {

            callback.onChildrenChanged(call, children);

        }
  private void __constructor__(Call outer, Call.Callback callback, Call call, java.util.List children) {
    $$robo$$android_telecom_Call_3$__constructor__(outer, callback, call, children);
}
  /**
   * Order matters: outer is stored and the instance data fetched before constructorSite runs, so
   * the call site target already sees both.
   */
  public Call$3(Call outer, Call.Callback callback, Call call, java.util.List children) {
    this.outer = outer;
    $$robo$init();
    constructorSite(this, outer, callback, call, children);
}
  @Override
  public void run() {
    // Dispatch always goes through runSite, never straight to the callback.
    runSite(this);
}

  /**
   * Fetches instance data but leaves callback, call, children and outer null.
   */
  public Call$3() {
    //Robolectric empty constructor
  $$robo$init();
}

  protected void $$robo$init() {
  // Fetch the Robolectric instance data only once
  if (__robo_data__ == null) {
   __robo_data__ = initSite(this);
    }
}
  @Override
  public Object $$robo$getData() {
    return __robo_data__;
}


 /**
  * Slot 0 holds the __constructor__ call site. Two threads linking at once may both build a site,
  * but keep stores only the first, and both use it. A LinkageError raised while linking, including
  * one from bootstrapHandle, is stored as well, so every later construction rethrows it from get.
  */
 private static void constructorSite(Call$3 self, Call outer, Call.Callback callback, Call call, java.util.List children) {
  Linkage linked = Linkage.cells.get(0);
  if (linked == null) {
    try {
      // site checks that the target type equals constructorType; constructorHandle is the
      // bootstrap's extra argument.
      linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
    } catch (LinkageError error) {
      linked = Linkage.keep(0, null, error);
    }
   }

  try {
    ((CallSite)linked.get()).getTarget().invokeExact(self, outer, callback, call, children);
  } catch (Throwable thrown) {
      // pass lets checked throwables from invokeExact escape unwrapped; the throw statement is
      // never reached because pass throws first.
      throw Linkage.<RuntimeException> pass(thrown);
  }
}

/**
 * Slot 1 caches the static InvokeDynamicSupport.bootstrap handle that both the constructor site
 * and the run site use; failure turns a reflective lookup error into the matching LinkageError
 * before it is cached.
 */
private static MethodHandle bootstrapHandle() {
   Linkage linked = Linkage.cells.get(1);
  if (linked == null) {
	try {
       linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
    } catch (ReflectiveOperationException error) {
       linked = Linkage.keep(1, null, Linkage.failure(error));
    } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
    }
  }

    // Once lookup has failed, every call throws the cached error.
    return (MethodHandle) linked.get();
}

private static MethodType bootstrapType() {
  return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
}

/**
 * This is the Call$3 receiver followed by the four parameters of roboConstructorType. findSpecial
 * prepends that receiver, so the handle type (Call$3, Call, Call.Callback, Call, List)void equals
 * this type and passes the check in site.
 */
private static MethodType constructorType() {
  return MethodType.methodType(Void.TYPE, new Class[]{Call$3.class, Call.class, Call.Callback.class, Call.class, java.util.List.class});
}

/**
 * Slot 2: findSpecial with Call$3 as the special caller binds the private body exactly, with no
 * virtual dispatch.
 */
private static MethodHandle constructorHandle() {
 Linkage linked = Linkage.cells.get(2);
if (linked == null) {
   try {
       linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(Call$3.class, "$$robo$$android_telecom_Call_3$__constructor__", roboConstructorType(), Call$3.class), null);
  } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
  } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
    }
}

  return (MethodHandle) linked.get();
}

private static MethodType roboConstructorType() {
     return MethodType.methodType(Void.TYPE, new Class[]{Call.class, Call.Callback.class, Call.class, java.util.List.class});
}

/**
 * Slot 3 holds the run call site, typed (Call$3)void by runSiteType, with runHandle as the
 * bootstrap's extra argument.
 */
private static void runSite(Call$3 self) {
   Linkage linked = Linkage.cells.get(3);
  if (linked == null) {
	try {
       linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle()), null);
    } catch (LinkageError error) {
       linked = Linkage.keep(3, null, error);
    }
   }

 try {
     ((CallSite)linked.get()).getTarget().invokeExact(self);
 } catch (Throwable thrown) {
     throw Linkage.<RuntimeException> pass(thrown);
   }
}

private static MethodType runSiteType() {
   return MethodType.methodType(Void.TYPE, new Class[]{Call$3.class});
}

private static MethodHandle runHandle() {
    Linkage linked = Linkage.cells.get(4);
  if (linked == null) {
	try {
       // findSpecial prepends the receiver to runType's ()void, giving (Call$3)void, which equals
       // runSiteType, so site accepts the bootstrap's result.
       linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(Call$3.class, "$$robo$$android_telecom_Call_3$run", runType(), Call$3.class), null);
   } catch (ReflectiveOperationException error) {
       linked = Linkage.keep(4, null, Linkage.failure(error));
    } catch (LinkageError error) {
       linked = Linkage.keep(4, null, error);
     }
  }

return (MethodHandle) linked.get();
}

private static MethodType runType() {
     return MethodType.methodType(Void.TYPE, new Class[0]);
}

/**
 * Slot 5 holds the initializing site built by bootstrapInit, which takes no extra handle.
 */
private static Object initSite(Call$3 self) {
  Linkage linked = Linkage.cells.get(5);
  if (linked == null) {
     try {
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
   } catch (LinkageError error) {
       linked = Linkage.keep(5, null, error);
   }
  }

try {
        // invokeExact needs exactly the type (Call$3)Object; the Object return here and initType
        // supply it.
        return ((CallSite)linked.get()).getTarget().invokeExact(self);
 } catch (Throwable thrown) {
       throw Linkage.<RuntimeException> pass(thrown);
  }
}

/**
 * Slot 6 caches bootstrapInit, looked up with the three-parameter initBootstrapType.
 */
private static MethodHandle initBootstrapHandle() {
  Linkage linked = Linkage.cells.get(6);
  if (linked == null) {
       try {
           linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
       } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
        } catch (LinkageError error) {
           linked = Linkage.keep(6, null, error);
        }
   }

   return (MethodHandle) linked.get();
}

private static MethodType initBootstrapType() {
     return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
}

private static MethodType initType() {
     return MethodType.methodType(Object.class, new Class[]{Call$3.class});
}

  // Holds the linked call site or handle for each slot, or the error from linking it
  private static final class Linkage {
     /**
      * Indices 0 to 6, one per site or handle above; a null slot means not linked yet.
      */
     static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
       this.value = value;
         this.error = error;
     }

      // The first stored result for a slot wins
      static Linkage keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
    }

      /**
       * Throws the same stored error object each time instead of retrying the link.
       */
      Object get() {
      if (this.error != null) {
          throw this.error;
     } else {
         return this.value;
     }
   }

      /**
       * Requires a CallSite whose target type equals arguments[2], the requested type; for
       * example, the run site must be (Call$3)void. Errors propagate as they are, and any other
       * throwable becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
        Object made = bootstrap.invokeWithArguments(arguments);
      if (!(made instanceof CallSite)) {
           throw new ClassCastException();
      } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
      } else {
           return made;
      }
    } catch (Error error) {
            throw error;
    } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
       }
  }

      /**
       * Passes the bootstrap's result through an identity handle of the class in arguments[2], so
       * a value of the wrong type fails the conversion; the bootstrap must take at least two
       * parameters, the first a Lookup.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
     try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
       }
         return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    } catch (Error error) {
          throw error;
     } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
      }
   }

      /**
       * A LinkageError cause is returned as it is. Otherwise the exception type selects
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and anything else becomes
       * IncompatibleClassChangeError; for example, a NoSuchMethodException from findSpecial
       * becomes a NoSuchMethodError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
     if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      } else {
     LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
       if (thrown instanceof IllegalAccessException) {
          error = new IllegalAccessError(thrown.getMessage());
        }

         if (thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }

            if (thrown instanceof NoSuchFieldException) {
              error = new NoSuchFieldError(thrown.getMessage());
       }

           // The cause is the underlying cause when there is one, else the reflective exception
           // itself.
           error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
          return error;
    }
  }

      // Rethrows any throwable without declaring it
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
       // The cast to T is erased, so any throwable, checked or not, is thrown unchanged; callers
       // write throw pass(...) only so the statement ends the block.
       throw (T) thrown;
  }
 }
}
