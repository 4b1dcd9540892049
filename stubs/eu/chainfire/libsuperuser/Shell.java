// Stands in for libsuperuser's Shell (eu.chainfire.libsuperuser), which no registry serves: SH and
// SU with the members that the player calls. SH runs the commands through the real sh. SU stands
// for a rooted device's su: this machine is not one, so SU is unavailable and runs nothing unless a
// test's own call turns it on, and then it runs through sh too. No run here acts as root: when this
// process is root, sh is started as the user nobody, without privileges, so it cannot set the clock.
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    public static class SH {

        public static List<String> run(String command) {
            return Shell.run(new String[] { command });
        }

        public static List<String> run(String[] commands) {
            return Shell.run(commands);
        }
    }

    public static class SU {

        private static volatile boolean available = false;

        public static boolean available() {
            return available;
        }

        /**
         * Only a test's own call turns su on; its commands then run through sh, never as root.
         */
        public static void setAvailable(boolean on) {
            available = on;
        }

        public static List<String> run(String command) {
            return run(new String[] { command });
        }

        public static List<String> run(String[] commands) {
            return available ? Shell.run(commands) : null;
        }
    }

    /**
     * Runs the commands through sh and gives the lines they print, or null when sh can't run.
     */
    static List<String> run(String[] commands) {
        try {
            boolean root = (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid") == 0;
            ProcessBuilder builder = root
                    ? new ProcessBuilder("setpriv", "--reuid=65534", "--regid=65534", "--clear-groups",
                            "--no-new-privs", "sh")
                    : new ProcessBuilder("sh");
            Process process = builder.redirectError(ProcessBuilder.Redirect.DISCARD).start();

            try (OutputStream stdin = process.getOutputStream()) {
                for (String command : commands) {
                    stdin.write((command + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }

            List<String> lines = new ArrayList<>();
            try (BufferedReader stdout = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = stdout.readLine(); line != null; line = stdout.readLine()) {
                    lines.add(line);
                }
            }
            process.waitFor();
            return lines;
        } catch (IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
