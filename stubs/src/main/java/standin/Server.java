// Stand-in for the Paper server, run from console lines, and for EssentialsX's /afk.
package standin;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import net.ess3.api.events.AfkStatusChangeEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server implements PluginManager {
    public static Server current;

    public final File folder;
    public final PrintStream out;
    public final Map<String, Player> players = new LinkedHashMap<>();
    public final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) {
            out.println(message.replaceAll("\u00a7.", ""));
        }

        public boolean hasPermission(String name) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, JavaPlugin> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        current = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.start(args);
        Scanner in = new Scanner(System.in);
        while (server.handle(in.hasNextLine() ? in.nextLine() : "stop")) {
        }
    }

    public void start(String... args) throws Exception {
        if (Arrays.asList(args).contains("--essentials")) {
            register(new Essentials(), Map.of("name", "Essentials", "commands", Map.of("afk", "")));
        }
        for (String arg : args) {
            if (!arg.equals("--essentials")) {
                URLClassLoader loader = new URLClassLoader(new URL[] {new File(arg).toURI().toURL()}, getClass().getClassLoader());
                Map<String, Object> description = new Yaml().load(loader.findResource("plugin.yml").openStream());
                Class<?> main = loader.loadClass((String) description.get("main"));
                register((JavaPlugin) main.getDeclaredConstructor().newInstance(), description);
            }
        }
        plugins.values().forEach(JavaPlugin::onEnable);
    }

    @SuppressWarnings("unchecked")
    private void register(JavaPlugin plugin, Map<String, Object> description) {
        plugin.init(description);
        plugins.put((String) description.get("name"), plugin);
        ((Map<String, ?>) description.get("commands")).keySet().forEach(name -> commands.put(name, plugin));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((name, permission) ->
                permissionDefaults.put(name, String.valueOf(permission.getOrDefault("default", "op"))));
    }

    public boolean handle(String line) {
        String[] words = line.split(" ", 3);
        try {
            switch (words[0]) {
                case "join" -> players.put(words[1], new StandInPlayer(words[1], line.endsWith(" op"), new HashSet<>()));
                case "perm" -> ((StandInPlayer) players.get(words[1])).granted.add(words[2]);
                case "quit" -> callEvent(new PlayerQuitEvent(players.remove(words[1])));
                case "move" -> callEvent(new PlayerMoveEvent(players.get(words[1])));
                case "as" -> players.get(words[1]).performCommand(words[2]);
                case "tab" -> {
                    String[] typed = words[2].split(" ", -1);
                    CommandSender sender = words[1].equals("console") ? console : players.get(words[1]);
                    out.println(commands.get(typed[0]).onTabComplete(sender, new Command(typed[0]), typed[0], Arrays.copyOfRange(typed, 1, typed.length)));
                }
                case "wait" -> {
                    // Unlike on Paper, ticks pass only inside wait, at 20 a second, rounded: wait
                    // 1.5 gives 30 ticks, 50 ms apart. Tasks run on this thread whenever the tick
                    // equals their first tick plus a multiple of their period.
                    for (long ticks = Math.round(Double.parseDouble(words[1]) * 20); ticks > 0; ticks--) {
                        Thread.sleep(50);
                        tick++;
                        List.copyOf(tasks).stream().filter(task -> tick >= task.first && (tick - task.first) % task.period == 0).forEach(task -> task.runnable.run());
                    }
                }
                case "stop" -> {
                    return false;
                }
                default -> dispatch(console, line);
            }
        } catch (Exception e) {
            out.println(e);
        }
        return true;
    }

    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        JavaPlugin plugin = commands.get(words[0]);
        // A command that no plugin owns, say included, is only echoed as the sender's name, ' ran
        // /' and the line, and returns false. Paper would instead tell the sender the command is
        // unknown.
        if (plugin == null) {
            out.println(sender.getName() + " ran /" + line);
            return false;
        }
        return plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    public void callEvent(Object event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, tick + delay, period);
        tasks.add(task);
        return task;
    }

    private record Handler(Listener listener, Method method) {
    }

    private record Task(Runnable runnable, long first, long period) implements BukkitTask {
        public void cancel() {
            current.tasks.remove(this);
        }
    }

    // EssentialsX's /afk toggles the player's AFK state and fires AfkStatusChangeEvent
    private static class Essentials extends JavaPlugin {
        private final Set<UUID> afk = new HashSet<>();

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            Player player = (Player) sender;
            boolean nowAfk = afk.add(player.getUniqueId()) || !afk.remove(player.getUniqueId());
            current.callEvent(new AfkStatusChangeEvent(() -> player, nowAfk));
            return true;
        }
    }

    private record StandInPlayer(String name, boolean op, Set<String> granted) implements Player {
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(name.getBytes());
        }

        public boolean performCommand(String command) {
            return current.dispatch(this, command);
        }

        public void sendMessage(String message) {
            // Messages to a player are printed on the console behind the player's bracketed name.
            current.console.sendMessage("[" + name + "] " + message);
        }

        public boolean hasPermission(String permission) {
            // Only granted nodes count, plus, for an op, nodes whose plugin.yml default is op or
            // that are undeclared. Paper also applies the true, false and not op defaults.
            return granted.contains(permission) || op && current.permissionDefaults.getOrDefault(permission, "op").equals("op");
        }

        public String getName() {
            return name;
        }
    }
}
