/*
 * Starts a Robolectric sandbox with empty shadow and interceptor lists, loads this class again
 * through it and calls runJobs reflectively, so the runnables and android classes used there are
 * the sandbox's instrumented copies. runJobs builds real outer objects, makes a Printer the
 * callback, runs each runnable once, and the Printer writes each call to standard output.
 */
package example;

import android.media.MediaRouter;
import android.media.MediaRouter$Static$Client$1;
import android.media.MediaRouter$UserRouteInfo$SessionVolumeProvider$1;
import android.telecom.Call;
import android.telecom.Call$3;
import android.telecom.Call$4;
import android.telecom.RemoteConference;
import android.telecom.RemoteConference$5;
import android.telecom.RemoteConference$6;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.internal.bytecode.ShadowMap;
import org.robolectric.internal.bytecode.ShadowWrangler;
import org.robolectric.internal.bytecode.UrlResourceProvider;
import org.robolectric.sandbox.ShadowMatcher;

/**
 * Plays the host: starts Robolectric's sandbox with no shadows, then runs the six runnables inside
 * it and prints what each refresh or callback received.
 */
public class SandboxExample {

  public static void main(String[] args) throws Exception {
    // Listed packages stay with the host's class loader instead of being acquired and instrumented
    // by the sandbox; the android and example packages are not listed, so the sandbox loads its
    // own copies of them.
    InstrumentationConfiguration config = InstrumentationConfiguration.newBuilder()
        .doNotAcquirePackage("java.")
        .doNotAcquirePackage("jdk.")
        .doNotAcquirePackage("sun.")
        .doNotAcquirePackage("org.robolectric.internal.")
        .doNotAcquirePackage("org.robolectric.util.")
        .doNotAcquirePackage("org.robolectric.sandbox.")
        .build();
    // With no URLs of its own, the sandbox reads class files through the context class loader.
    Sandbox sandbox = new Sandbox(config, new UrlResourceProvider(), new ClassInstrumentor());
    // With no interceptors and no shadows, no method is redirected and each instrumented method
    // runs its own body.
    Interceptors interceptors = new Interceptors(Collections.emptyList());
    ShadowMap shadowMap = ShadowMap.createFromShadowProviders(Collections.emptyList());
    sandbox.configure(new ShadowWrangler(shadowMap, ShadowMatcher.MATCH_ALL, interceptors), interceptors);
    try {
      // Calling runJobs directly would use the host's classes; the sandbox-loaded class resolves
      // its references inside the sandbox. invoke(null) suits the static method, and exceptions
      // thrown there arrive wrapped in InvocationTargetException.
      sandbox.bootstrappedClass(SandboxExample.class).getMethod("runJobs").invoke(null);
    } finally {
      // In finally so the sandbox is shut down whether runJobs returns or throws.
      sandbox.shutdown();
    }
  }

  /** Runs the six runnables over real outer objects; called as loaded inside the sandbox. */
  public static void runJobs() {
    Printer printer = new Printer();

    MediaRouter.Static router = new MediaRouter.Static();
    MediaRouter.Static.Client client = router.newClient();
    // The client is the router's current one, so the refresh records it and the next line prints
    // the same client twice.
    new MediaRouter$Static$Client$1(client).run();
    System.out.println("updateClientState() refreshed " + router.getRefreshedClient()
        + ", the current client " + client);

    MediaRouter.UserRouteInfo route = new MediaRouter.UserRouteInfo();
    // Set before the next runnable runs, so it forwards the route and 7 to the printer; without a
    // callback the request is dropped.
    route.setVolumeCallback(printer);
    new MediaRouter$UserRouteInfo$SessionVolumeProvider$1(
        new MediaRouter.UserRouteInfo.SessionVolumeProvider(route), 7).run();

    Call call = new Call();
    new Call$3(call, printer, call, Arrays.asList(new Call(), new Call())).run();
    new Call$4(call, printer, call, new Call.Details()).run();

    RemoteConference conference = new RemoteConference();
    conference.setConnectionCapabilities(0x42);
    conference.setConferenceableConnections(Arrays.asList("connection-a", "connection-b"));
    new RemoteConference$5(conference, printer, conference).run();
    new RemoteConference$6(conference, printer, conference).run();
  }

  /** Prints each callback that it receives. */
  static class Printer
      implements MediaRouter.VolumeCallback, Call.Callback, RemoteConference.Callback {
    @Override
    public void onVolumeSetRequest(MediaRouter.RouteInfo info, int volume) {
      System.out.println("onVolumeSetRequest(" + info + ", " + volume + ")");
    }

    @Override
    public void onChildrenChanged(Call call, List<Call> children) {
      System.out.println("onChildrenChanged(" + call + ", " + children + ")");
    }

    @Override
    public void onDetailsChanged(Call call, Call.Details details) {
      System.out.println("onDetailsChanged(" + call + ", " + details + ")");
    }

    @Override
    public void onConnectionCapabilitiesChanged(RemoteConference conference, int connectionCapabilities) {
      // toHexString reads the value as unsigned: 0x42 prints as 0x42, and -1 would print as
      // 0xffffffff.
      System.out.println("onConnectionCapabilitiesChanged(" + conference + ", 0x"
          + Integer.toHexString(connectionCapabilities) + ")");
    }

    @Override
    public void onConferenceableConnectionsChanged(RemoteConference conference, List<?> conferenceableConnections) {
      System.out.println("onConferenceableConnectionsChanged(" + conference + ", "
          + conferenceableConnections + ")");
    }
  }
}
