// Stand-in for Minecraft 1.21.1 with NeoForge 21.1.228, a host program that is not rebuilt here.
// StubServer compiles it into the client.jar that it serves; it prints what the launcher gave it, then exits.
import java.io.File;
import java.util.Arrays;
import java.util.List;

public class StandInGame {
    public static void main(String[] args) {
        final List<String> arguments = Arrays.asList(args);
        final File gameDir = new File(value(arguments, "--gameDir"));
        System.out.println("[StandInGame] Player: " + value(arguments, "--username"));
        System.out.println("[StandInGame] UUID: " + value(arguments, "--uuid"));
        System.out.println("[StandInGame] Game folder: " + gameDir.getAbsolutePath());
        System.out.println("[StandInGame] Max memory: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MiB");
        final String[] mods = new File(gameDir, "mods").list();
        System.out.println("[StandInGame] Mods: " + (mods == null ? "none" : String.join(", ", mods)));
    }

    private static String value(List<String> arguments, String key) {
        final int index = arguments.indexOf(key);
        return index >= 0 && index + 1 < arguments.size() ? arguments.get(index + 1) : "";
    }
}
