/*
 * Delivers a call and its Call.Details to a Call.Callback through onDetailsChanged, with
 * construction and run both dispatched through Robolectric call sites. The public constructor
 * records outer, then fetches instance data through initSite, then calls constructorSite, which
 * links the private $$robo$$ constructor body. run reaches the private $$robo$$ run body through
 * runSite. The static helpers link each site or handle on first use and keep it, or the
 * LinkageError that linking raised, in a slot of Linkage.cells shared by every instance, so a
 * failed link fails again on every later call.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Call$4 implements Runnable, ShadowedObject {
  /**
   * Holds the instance data from initSite; null until $$robo$init fills it.
   */
  public Object __robo_data__;
  Call.Callback callback;
  Call call;
  Call.Details details;
  /**
   * Assigned only by the public constructor; the $$robo$$ constructor body takes outer as a
   * parameter but does not store it.
   */
  Call outer;

  /**
   * Stores callback, call and details; this body is the handle that constructorHandle binds for
   * the __constructor__ site.
   */
  private void $$robo$$android_telecom_Call_4$__constructor__(Call outer, Call.Callback callback, Call call, Call.Details details) {
    this.callback = callback;
    this.call = call;
    this.details = details;
  }
  /**
   * Passes the stored call and details to onDetailsChanged; bound by runHandle for the run site.
   */
  private final void $$robo$$android_telecom_Call_4$run() {

            callback.onDetailsChanged(call, details);

        }
  private void __constructor__(Call outer, Call.Callback callback, Call call, Call.Details details) {
    $$robo$$android_telecom_Call_4$__constructor__(outer, callback, call, details);
}
  /**
   * outer and the instance data are in place before constructorSite runs, so the call site target
   * can rely on them.
   */
  public Call$4(Call outer, Call.Callback callback, Call call, Call.Details details) {
    this.outer = outer;
    $$robo$init();
    constructorSite(this, outer, callback, call, details);
}
  @Override
  public void run() {
    // Every call is routed through runSite.
    runSite(this);
}

  /**
   * Only fetches instance data; callback, call, details and outer remain null.
   */
  public Call$4() {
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
  * Slot 0 caches the constructor call site, or the LinkageError from linking it; concurrent first
  * calls may link twice, but only the first stored result is used.
  */
 private static void constructorSite(Call$4 self, Call outer, Call.Callback callback, Call call, Call.Details details) {
  Linkage linked = Linkage.cells.get(0);
  if (linked == null) {
    try {
      // arguments[2] here is constructorType, which site compares with the returned target's type.
      linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
    } catch (LinkageError error) {
      linked = Linkage.keep(0, null, error);
    }
   }

  try {
    ((CallSite)linked.get()).getTarget().invokeExact(self, outer, callback, call, details);
  } catch (Throwable thrown) {
      // Rethrows whatever invokeExact threw, checked or unchecked, without wrapping.
      throw Linkage.<RuntimeException> pass(thrown);
  }
}

/**
 * Slot 1 holds the shared InvokeDynamicSupport.bootstrap handle used by the constructor and run
 * sites.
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

    // Throws the stored LinkageError if the lookup failed.
    return (MethodHandle) linked.get();
}

private static MethodType bootstrapType() {
  return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
}

private static MethodType constructorType() {
    // The Call$4 receiver plus the parameters of roboConstructorType. The findSpecial handle gets
    // that receiver prepended, giving (Call$4, Call, Call.Callback, Call, Call.Details)void, which
    // must equal this type for site to accept it.
    return MethodType.methodType(Void.TYPE, new Class[]{Call$4.class, Call.class, Call.Callback.class, Call.class, Call.Details.class});
}

/**
 * Slot 2: findSpecial binds the private constructor body without virtual dispatch and adds the
 * Call$4 receiver in front.
 */
private static MethodHandle constructorHandle() {
 Linkage linked = Linkage.cells.get(2);
if (linked == null) {
   try {
       linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(Call$4.class, "$$robo$$android_telecom_Call_4$__constructor__", roboConstructorType(), Call$4.class), null);
  } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
  } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
    }
}

  return (MethodHandle) linked.get();
}

private static MethodType roboConstructorType() {
     return MethodType.methodType(Void.TYPE, new Class[]{Call.class, Call.Callback.class, Call.class, Call.Details.class});
}

/**
 * Slot 3 caches the run site; a LinkageError from bootstrapHandle or runHandle is stored here too.
 */
private static void runSite(Call$4 self) {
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
   return MethodType.methodType(Void.TYPE, new Class[]{Call$4.class});
}

private static MethodHandle runHandle() {
    Linkage linked = Linkage.cells.get(4);
  if (linked == null) {
	try {
       // Prepending the receiver to runType's ()void gives (Call$4)void, the same as runSiteType.
       linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(Call$4.class, "$$robo$$android_telecom_Call_4$run", runType(), Call$4.class), null);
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
 * Slot 5 caches the initializing site, linked by bootstrapInit with no extra handle argument.
 */
private static Object initSite(Call$4 self) {
  Linkage linked = Linkage.cells.get(5);
  if (linked == null) {
     try {
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
   } catch (LinkageError error) {
       linked = Linkage.keep(5, null, error);
   }
  }

try {
        // The exact type (Call$4)Object matches initType, as invokeExact requires.
        return ((CallSite)linked.get()).getTarget().invokeExact(self);
 } catch (Throwable thrown) {
       throw Linkage.<RuntimeException> pass(thrown);
  }
}

/**
 * Slot 6 caches bootstrapInit, with three parameters and no handle argument.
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
     return MethodType.methodType(Object.class, new Class[]{Call$4.class});
}

  // Holds the linked call site or handle for each slot, or the error from linking it
  private static final class Linkage {
     /**
      * Seven slots, indices 0 to 6, shared by all instances; null means the slot is not linked
      * yet.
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
       * Either returns the linked value or throws the stored error, the same object on each call.
       */
      Object get() {
      if (this.error != null) {
          throw this.error;
     } else {
         return this.value;
     }
   }

      /**
       * The result must be a CallSite, and its target type must equal the requested type in
       * arguments[2], such as (Call$4)void for run; non-Error throwables are wrapped in
       * BootstrapMethodError.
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
       * Rejects a bootstrap with fewer than two parameters or without a leading Lookup, then
       * converts its result through identity of the class in arguments[2].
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
       * For example, an IllegalAccessException from findSpecial becomes an IllegalAccessError; a
       * cause that is already a LinkageError is returned directly.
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

           // Keeps the deepest known cause attached so the original failure stays visible.
           error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
          return error;
    }
  }

      // Rethrows any throwable without declaring it
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
       // Erasure makes this cast unchecked, so the throwable leaves as it is; the RuntimeException
       // return type only lets callers write throw.
       throw (T) thrown;
  }
 }
}
