import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Main class of a child JVM (GameHarness.runGame): starts the MIDlet with file record stores (under the
 * user.home the parent passes), runs a script of commands, prints "name=value" lines, then exits.
 * Commands (one per argument): menu | start | key CODE | hold CODE MS | sleep MS | state N | screen N |
 * entry ID | print Class.field | set Class.field VALUE | record N | call Class.method [int ...]
 */
public class GameRun extends GameHarness {
    public static void main(String[] args) throws Exception {
        rms = "file";
        try {
            for (String line : args) {
                run(line.trim().split(" +"));
            }
        } catch (Throwable t) {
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
        } else if (op.equals("start")) {
            startGame();
        } else if (op.equals("key")) {
            press(Integer.parseInt(c[1]));
        } else if (op.equals("hold")) {
            hold(Integer.parseInt(c[1]), Long.parseLong(c[2]));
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
            int dot = c[1].lastIndexOf('.');
            System.out.println(c[1] + "=" + show(staticField(Class.forName(c[1].substring(0, dot)), c[1].substring(dot + 1))));
        } else if (op.equals("set")) {
            int dot = c[1].lastIndexOf('.');
            Field f = Class.forName(c[1].substring(0, dot)).getDeclaredField(c[1].substring(dot + 1));
            f.setAccessible(true);
            Class<?> t = f.getType();
            f.set(null, t == boolean.class ? (Object) Boolean.valueOf(c[2]) : t == long.class ? (Object) Long.valueOf(c[2])
                    : t == short.class ? (Object) Short.valueOf(c[2]) : t == byte.class ? (Object) Byte.valueOf(c[2])
                    : (Object) Integer.valueOf(c[2]));
        } else if (op.equals("call")) {
            int dot = c[1].lastIndexOf('.');
            Object[] a = new Object[c.length - 2];
            Class<?>[] types = new Class<?>[a.length];
            for (int i = 0; i < a.length; i++) {
                a[i] = Integer.valueOf(c[i + 2]);
                types[i] = int.class;
            }
            Method m = Class.forName(c[1].substring(0, dot)).getDeclaredMethod(c[1].substring(dot + 1), types);
            m.setAccessible(true);
            System.out.println(c[1] + "=" + show(m.invoke(null, a)));
        } else {
            throw new IllegalArgumentException("unknown command " + op);
        }
    }

    private static String show(Object v) {
        if (v == null || !v.getClass().isArray()) {
            return String.valueOf(v);
        }
        if (v instanceof byte[]) {
            return hex((byte[]) v);
        }
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < Array.getLength(v); i++) {
            s.append(i == 0 ? "" : ",").append(show(Array.get(v, i)));
        }
        return s.append(']').toString();
    }

    static String hex(byte[] b) {
        if (b == null) {
            return "null";
        }
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xFF));
        }
        return s.toString();
    }
}
