/*
 * Runs the four telecom runnables in the sandbox against a Recorder that appends a tag, the source
 * and the payload to mReceived. The conference tests change a field after building the runnable,
 * showing that it passes the value read at run time. The last test registers a shadow for Call$3
 * whose run takes the place of the body, so the Recorder hears nothing.
 */
package android.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.SandboxTestRunner;
import org.robolectric.internal.bytecode.SandboxConfig;

@RunWith(SandboxTestRunner.class)
public class TelecomRunnablesTest {
  /**
   * A new list for each test, as JUnit 4 makes a new test instance per test method.
   */
  private final List<Object> mReceived = new ArrayList<>();
  private final Recorder mRecorder = new Recorder();

  @Test
  public void childrenRunnablePassesTheChildren() {
    Call call = new Call();
    List<Call> children = List.of(new Call());

    new Call$3(call, mRecorder, call, children).run();

    assertEquals(List.of("children", call, children), mReceived);
  }

  @Test
  public void detailsRunnablePassesTheDetails() {
    Call call = new Call();
    Call.Details details = new Call.Details();

    new Call$4(call, mRecorder, call, details).run();

    assertEquals(List.of("details", call, details), mReceived);
  }

  @Test
  public void capabilitiesRunnablePassesTheValueReadWhenRun() {
    RemoteConference conference = new RemoteConference();
    conference.setConnectionCapabilities(1);
    Runnable capabilities = new RemoteConference$5(conference, mRecorder, conference);
    // Set after construction, so the callback receives 6 rather than 1.
    conference.setConnectionCapabilities(6);

    capabilities.run();

    assertEquals(List.of("capabilities", conference, 6), mReceived);
  }

  @Test
  public void connectionsRunnablePassesTheConnectionsReadWhenRun() {
    RemoteConference conference = new RemoteConference();
    conference.setConferenceableConnections(List.of("old"));
    Runnable connections = new RemoteConference$6(conference, mRecorder, conference);
    // Replaces old after construction, so the runnable passes a and b.
    conference.setConferenceableConnections(List.of("a", "b"));

    connections.run();

    assertEquals(List.of("connections", conference, List.of("a", "b")), mReceived);
  }

  @Test
  @SandboxConfig(shadows = ShadowCall3.class)
  public void registeredShadowReceivesRunInsteadOfTheBody() {
    Call call = new Call();
    Call$3 runnable = new Call$3(call, mRecorder, call, List.of());

    runnable.run();

    assertTrue(mReceived.isEmpty());
    // $$robo$getData returns the shadow attached to this instrumented object; its flag shows the
    // shadow's run was called.
    assertTrue(((ShadowCall3) runnable.$$robo$getData()).mRan);
  }

  @Implements(Call$3.class)
  public static class ShadowCall3 {
    boolean mRan;

    @Implementation
    public void run() {
      mRan = true;
    }
  }

  /**
   * An inner class, so every callback writes into this test's mReceived; List.of throws
   * NullPointerException on a null argument.
   */
  private class Recorder implements Call.Callback, RemoteConference.Callback {
    @Override
    public void onChildrenChanged(Call call, List<Call> children) {
      mReceived.addAll(List.of("children", call, children));
    }

    @Override
    public void onDetailsChanged(Call call, Call.Details details) {
      mReceived.addAll(List.of("details", call, details));
    }

    @Override
    public void onConnectionCapabilitiesChanged(RemoteConference conference, int connectionCapabilities) {
      mReceived.addAll(List.of("capabilities", conference, connectionCapabilities));
    }

    @Override
    public void onConferenceableConnectionsChanged(RemoteConference conference, List<?> conferenceableConnections) {
      mReceived.addAll(List.of("connections", conference, conferenceableConnections));
    }
  }
}
