package android.telecom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A conference of another connection service, whose changes its callbacks hear of. */
public class RemoteConference {
  int mConnectionCapabilities;
  private final List<Object> mConferenceableConnections = new ArrayList<>();
  final List<Object> mUnmodifiableConferenceableConnections =
      Collections.unmodifiableList(mConferenceableConnections);

  public void setConnectionCapabilities(int connectionCapabilities) {
    mConnectionCapabilities = connectionCapabilities;
  }

  /** Replaces the conferenceable connections, which the unmodifiable view then shows. */
  public void setConferenceableConnections(List<?> conferenceableConnections) {
    mConferenceableConnections.clear();
    mConferenceableConnections.addAll(conferenceableConnections);
  }

  /** Hears of a conference's changes; the caller hands it in. */
  public interface Callback {
    void onConnectionCapabilitiesChanged(RemoteConference conference, int connectionCapabilities);

    void onConferenceableConnectionsChanged(RemoteConference conference, List<?> conferenceableConnections);
  }
}
