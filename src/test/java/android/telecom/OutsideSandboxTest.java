/*
 * Outside the sandbox, constructing Call$3 fails with BootstrapMethodError, and a second attempt
 * throws the very same error object, not a new one.
 */
package android.telecom;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.List;
import org.junit.Test;

/** Runs outside any sandbox, where Robolectric has no class handler. */
public class OutsideSandboxTest {

  @Test
  public void constructionFailsToLinkAndRethrowsTheSameError() {
    Call call = new Call();
    BootstrapMethodError first =
        assertThrows(BootstrapMethodError.class, () -> new Call$3(call, null, call, List.of()));
    BootstrapMethodError second =
        assertThrows(BootstrapMethodError.class, () -> new Call$3(call, null, call, List.of()));
    assertSame(first, second);
  }
}
