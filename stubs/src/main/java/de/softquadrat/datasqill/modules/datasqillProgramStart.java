// Stand-in for the host framework's start: reads one request from a file, runs it, prints the answer.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.entity.variable.Variable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts a module on a request file. Each line of the file is {@code key = value}, split at the
 * first {@code =}; blank lines and lines starting with {@code #} are skipped. Keys:
 * {@code command}, {@code requestId}, {@code sourceServerId} (left out: no sources; -1: sources in
 * several databases), {@code action} (the SQL), {@code executingHostId},
 * {@code source} and {@code target} (each {@code type|owner|name}, repeatable),
 * {@code attribute <name>}, {@code variable <name>} and {@code trigger <trigger point>}.
 */
public class datasqillProgramStart {

    /**
     * Run a module on the request file named by the first argument and print its answer.
     *
     * @param args the request file's path
     * @param program the module
     */
    public static void init(String[] args, datasqillProgram program) {
        if (args.length < 1) {
            System.err.println("usage: <request file>");
            System.exit(2);
        }
        try {
            System.out.println(program.execute(readRequest(Paths.get(args[0]))));
        } catch (Exception ex) {
            System.err.println("Request failed: " + ex);
            System.exit(1);
        }
    }

    /**
     * Build a request from a request file.
     *
     * @param file the request file
     * @return the request
     * @throws IOException if the file cannot be read
     */
    public static datasqillTransformationRequest readRequest(Path file) throws IOException {
        datasqillTransformationRequest request = new datasqillTransformationRequest();
        datasqillTransformationAction action = request.getAction();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (line.trim().startsWith("#") || eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (key.equals("command")) {
                request.setCommand(value);
            } else if (key.equals("requestId")) {
                request.setRequestId(Long.valueOf(value));
            } else if (key.equals("sourceServerId")) {
                action.setSourceServerId(Long.valueOf(value));
            } else if (key.equals("action")) {
                action.setAction(value);
            } else if (key.equals("executingHostId")) {
                action.setExecutingHostId(Long.parseLong(value));
            } else if (key.equals("source") || key.equals("target")) {
                String[] parts = value.split("\\|", 3);
                ObjectDs object = new ObjectDs(Long.valueOf(parts[0].trim()), parts[1].trim(), parts[2].trim());
                (key.equals("source") ? action.getSources() : action.getTargets()).add(object);
            } else if (key.startsWith("attribute ")) {
                action.getAttributes().put(key.substring(10).trim(), value);
            } else if (key.startsWith("variable ")) {
                request.getVariables().add(new Variable(key.substring(9).trim(), "String", value));
            } else if (key.startsWith("trigger ")) {
                request.getTriggerStatementList().add(new TriggerStatement(key.substring(8).trim(), value));
            } else {
                throw new IOException("Unknown key in request file: " + key);
            }
        }
        return request;
    }
}
