/**
 * Main class of a child JVM (GameHarness.runGame): starts the MIDlet with file record stores (under the
 * user.home the parent passes), runs a script of commands, prints "name=value" lines, then exits.
 * Commands (one per argument): menu | key CODE | sleep MS | state N | screen N | entry ID | print Class.field | record N
 */
public class GameRun extends GameHarness {
    public static void main(String[] args) throws Exception {
        // Set before any command so every record store goes to files under the user.home the
        // parent passed; a later child with the same home sees the same records.
        rms = "file";
        try {
            for (String line : args) {
                // Trimming first keeps a leading space from making an empty command name; " +"
                // treats runs of spaces as one separator.
                run(line.trim().split(" +"));
            }
        } catch (Throwable t) {
            // Any failure, including an Error, ends the script here; "error=" is the last line
            // printed and exit code 1 marks the failure.
            System.out.println("error=" + t);
            System.out.flush();
            System.exit(1);
        }
        System.out.flush();
        System.exit(0);
    }

    private static void run(String[] c) throws Exception {
        String op = c[0];
        if (op.equals("menu")) {
            startToMainMenu();
        } else if (op.equals("key")) {
            press(Integer.parseInt(c[1]));
        } else if (op.equals("sleep")) {
            sleep(Long.parseLong(c[1]));
        } else if (op.equals("state")) {
            waitForState(Integer.parseInt(c[1]), 30000);
        } else if (op.equals("screen")) {
            waitForMenu(Integer.parseInt(c[1]), 30000);
        } else if (op.equals("entry")) {
            selectEntry(Integer.parseInt(c[1]));
        } else if (op.equals("record")) {
            System.out.println("record" + c[1] + "=" + hex(GameDataLoader.readRecord(Integer.parseInt(c[1]))));
        } else if (op.equals("print")) {
            // Splitting at the last dot keeps package dots in the class name; a name with no dot
            // makes substring throw, which reaches the "error=" exit.
            int dot = c[1].lastIndexOf('.');
            System.out.println(c[1] + "=" + staticField(Class.forName(c[1].substring(0, dot)), c[1].substring(dot + 1)));
        } else {
            throw new IllegalArgumentException("unknown command " + op);
        }
    }

    static String hex(byte[] b) {
        // A missing record prints "null", while an empty one prints an empty value.
        if (b == null) {
            return "null";
        }
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            // Masking gives 0 to 255, so byte -1 prints "ff" and never sign-extends.
            s.append(String.format("%02x", x & 0xFF));
        }
        return s.toString();
    }
}
