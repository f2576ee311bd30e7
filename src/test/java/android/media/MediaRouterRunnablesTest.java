/*
 * Checks the two media router runnables inside the sandbox: the client runnable refreshes only
 * when its client is still the router's current one, and the volume runnable passes route and
 * volume to the callback or drops them when none is set.
 */
package android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

@RunWith(SandboxTestRunner.class)
public class MediaRouterRunnablesTest {

  @Test
  public void clientRunnableRefreshesOnlyTheCurrentClient() {
    MediaRouter.Static router = new MediaRouter.Static();
    MediaRouter.Static.Client replaced = router.newClient();
    // Built on a client that the next newClient call replaces, so running it refreshes nothing.
    MediaRouter$Static$Client$1 stale = new MediaRouter$Static$Client$1(replaced);
    MediaRouter.Static.Client current = router.newClient();

    stale.run();
    assertNull(router.getRefreshedClient());

    new MediaRouter$Static$Client$1(current).run();
    assertSame(current, router.getRefreshedClient());
  }

  @Test
  public void volumeRunnableForwardsToTheCallbackOrDropsWithoutOne() {
    MediaRouter.UserRouteInfo route = new MediaRouter.UserRouteInfo();
    MediaRouter.UserRouteInfo.SessionVolumeProvider provider =
        new MediaRouter.UserRouteInfo.SessionVolumeProvider(route);
    List<Object> requests = new ArrayList<>();
    MediaRouter.VolumeCallback callback = (info, volume) -> {
      requests.add(info);
      requests.add(volume);
    };

    // Volume 3 is requested before any callback is set and is lost, leaving only the route and 9
    // in requests.
    new MediaRouter$UserRouteInfo$SessionVolumeProvider$1(provider, 3).run();
    route.setVolumeCallback(callback);
    new MediaRouter$UserRouteInfo$SessionVolumeProvider$1(provider, 9).run();

    assertEquals(List.of(route, 9), requests);
  }
}
