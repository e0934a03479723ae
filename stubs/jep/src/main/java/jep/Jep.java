// Stand-in for Jep's jep.Jep, whose native library no registry here serves: each invoke starts
// python3, runs the script given to runScript and calls the function with the arguments.
package jep;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Jep implements AutoCloseable {

    /**
     * Runs the script (argv[1]) with its prints sent to stderr, calls the function (argv[2]) with
     * the arguments (texts marked "s", numbers and booleans marked "j" as JSON) and writes its
     * result to stdout.
     */
    private static final String DRIVER = "import sys, json, runpy\n"
            + "out, sys.stdout = sys.stdout, sys.stderr\n"
            + "args = [a[1:] if a[0] == 's' else json.loads(a[1:]) for a in sys.argv[3:]]\n"
            + "out.write(str(runpy.run_path(sys.argv[1])[sys.argv[2]](*args)))\n";

    private String script;
    private boolean closed;

    public void runScript(String script) throws JepException {
        checkOpen();
        this.script = script;
    }

    public Object invoke(String name, Object... args) throws JepException {
        checkOpen();
        List<String> command = new ArrayList<>(List.of("python3", "-c", DRIVER, script, name));
        for (Object arg : args) {
            command.add(arg instanceof String ? "s" + arg : "j" + String.valueOf(arg).toLowerCase());
        }
        try {
            Process process = new ProcessBuilder(command).start();
            byte[] result = process.getInputStream().readAllBytes();
            String error = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).strip();
            if (process.waitFor() != 0) {
                throw new JepException(error.substring(error.lastIndexOf('\n') + 1));
            }
            return new String(result, StandardCharsets.UTF_8);
        } catch (IOException | InterruptedException exception) {
            throw new JepException(exception.toString());
        }
    }

    @Override
    public void close() throws JepException {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new JepException("The interpreter is closed");
        }
    }

}
