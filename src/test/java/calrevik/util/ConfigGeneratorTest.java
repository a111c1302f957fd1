/*
 * Runs ConfigGenerator in a child JVM with the same classpath, pointed at the server docroot
 * config. It expects exit status 1, with the licence refusal in the output.
 */
package calrevik.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class ConfigGeneratorTest {

  @Test
  public void endsAtTheLicenceRefusalWithStatusOne() throws Exception {
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        "calrevik.util.ConfigGenerator", "-d", "src/main/config/server/docroot")
        .redirectErrorStream(true).start();
    // All output, with stderr merged in, is read before waitFor, so the child can't block on a
    // full pipe. waitFor returns false if 60 seconds pass.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(1, p.exitValue(), out);
    assertTrue(out.contains("ConfigGenerator FAILED: fatal error in init"), out);
    assertTrue(out.contains("PermissionException: Licence refused"), out);
  }
}
