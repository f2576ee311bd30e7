package android.telecom;

import java.util.List;

/** A call, whose changes its callbacks hear of. */
public class Call {

  /** Hears of a call's changes; the caller hands it in. */
  public interface Callback {
    void onChildrenChanged(Call call, List<Call> children);

    void onDetailsChanged(Call call, Details details);
  }

  /** The details of a call. */
  public static class Details {
  }
}
