package android.media;

/**
 * The parts of the media router that its runnables reach: the router's static state with its
 * current client, and a user route with its volume callback and session volume provider.
 */
public class MediaRouter {

  /** The router's shared state: its current client and the client state last refreshed. */
  public static class Static {
    Client mClient;
    Client mRefreshedClient;

    /** Makes a new client of this router and its current one, replacing any earlier client. */
    public Client newClient() {
      mClient = new Client(this);
      return mClient;
    }

    /** Refreshes the state kept for the current client. */
    void updateClientState() {
      mRefreshedClient = mClient;
    }

    /** @return the client whose state was last refreshed, or null before any refresh */
    public Client getRefreshedClient() {
      return mRefreshedClient;
    }

    /** A client of the router, bound to the router's state that made it. */
    public static class Client {
      final Static this$0;

      Client(Static router) {
        this$0 = router;
      }
    }
  }

  /** A route of the router. */
  public static class RouteInfo {
  }

  /** Receives the volume requests of a route. */
  public interface VolumeCallback {
    void onVolumeSetRequest(RouteInfo info, int volume);
  }

  /** A volume callback together with the route that it serves. */
  static class VolumeCallbackInfo {
    final VolumeCallback vcb;
    final RouteInfo route;

    VolumeCallbackInfo(VolumeCallback vcb, RouteInfo route) {
      this.vcb = vcb;
      this.route = route;
    }
  }

  /** A route that the application defines, whose volume requests go to its volume callback. */
  public static class UserRouteInfo extends RouteInfo {
    VolumeCallbackInfo mVcb;

    /** Sends this route's volume requests to the callback; null drops them. */
    public void setVolumeCallback(VolumeCallback vcb) {
      mVcb = vcb == null ? null : new VolumeCallbackInfo(vcb, this);
    }

    /** Takes the volume requests of a media session for its route. */
    public static class SessionVolumeProvider {
      final UserRouteInfo this$0;

      public SessionVolumeProvider(UserRouteInfo route) {
        this$0 = route;
      }
    }
  }
}
