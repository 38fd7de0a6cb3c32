/*
 * Detects idle players and runs configured commands when each one becomes AFK. Activity comes
 * either from EssentialsX AFK events, forwarded into handleExternalAfk and handleExternalReturn,
 * or from an internal repeating scan that compares each player's time since their last move
 * against a timeout. Both paths share the afkPlayers set, so the commands fire once per idle spell
 * until a move or return clears the entry. loadConfigValues caches the settings, and
 * hookEssentials must run before startInternalLoopIfNeeded because the loop only starts when no
 * hook is active.
 */
package me.dorsara;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class DorsaRa extends JavaPlugin implements Listener {

    // === State ===
    private final Map<UUID, Long> lastActivity = new HashMap<>();
    /**
     * Players currently counted as AFK; adding an id is the gate that lets the AFK commands run on
     * the transition, not on every scan.
     */
    private final Set<UUID> afkPlayers = new HashSet<>();

    // === Config cache ===
    private int afkTimeSeconds;
    private List<ConfiguredCommand> afkCommands;
    private int checkIntervalTicks;
    private String detectionMode;   // auto | essentials | internal
    /**
     * Handle to the repeating scan, kept so a reload can cancel it before starting another.
     */
    private BukkitTask internalTask;
    private boolean debug;
    /**
     * Master switch read by both the scan and executeAFKCommands; the enable, disable and toggle
     * subcommands change it and save it.
     */
    private boolean enabled;

    // Simple holder for a command & whether it runs as console
    private static class ConfiguredCommand {
        final String command;
        final boolean asConsole;
        ConfiguredCommand(String command, boolean asConsole) {
            this.command = command;
            this.asConsole = asConsole;
        }
    }

    boolean essentialsHooked = false;
    private EssentialsAfkListener essentialsListener;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Values must be loaded first, since hookEssentials reads detectionMode and the loop needs
        // checkIntervalTicks.
        loadConfigValues();

        Bukkit.getPluginManager().registerEvents(this, this);
        // Hooking comes before the loop because startInternalLoopIfNeeded only schedules the scan
        // when essentialsHooked is false.
        hookEssentials();
        startInternalLoopIfNeeded();

        getLogger().info("\ud83d\udfe2 DorsaRa enabled. Essentials hook: " + essentialsHooked);
    }

    private void hookEssentials() {
        // Any other mode, including auto, goes on to look for Essentials; only the essentials mode
        // warns when it is missing.
        if ("internal".equalsIgnoreCase(detectionMode)) {
            // user chose internal mode only
            essentialsHooked = false;
            return;
        }

        if (Bukkit.getPluginManager().getPlugin("Essentials") == null) {
            if ("essentials".equalsIgnoreCase(detectionMode)) {
                getLogger().warning("Detection mode 'essentials' requested but EssentialsX not present. Falling back to internal.");
            }
            essentialsHooked = false;
            return;
        }

        // Try to register a listener for Essentials' AFK event
        try {
            // Probing for the event class first means its absence shows up here as
            // ClassNotFoundException and falls back to the internal scan.
            Class.forName("net.ess3.api.events.AfkStatusChangeEvent");
            // Registered once, so a reload never stacks listeners; it passes events on only while hooked.
            if (essentialsListener == null) {
                essentialsListener = new EssentialsAfkListener(this);
                Bukkit.getPluginManager().registerEvents(essentialsListener, this);
            }
            essentialsHooked = true;
            getLogger().info("Hooked into EssentialsX AFK events.");
        } catch (ClassNotFoundException e) {
            getLogger().warning("EssentialsX AFK event class not found (version mismatch?). Using internal detection.");
            essentialsHooked = false;
        }
    }

    private void startInternalLoopIfNeeded() {
        // Cancelling any earlier task keeps a reload from leaving two scans running, and stops the
        // scan when a reload switches to the hook.
        if (internalTask != null) {
            internalTask.cancel();
            internalTask = null;
        }

        // Only start internal loop if Essentials is not active
        if (!essentialsHooked) {
            // The first run waits one interval and then repeats every interval; with the default
            // 20 ticks that is about once a second.
            internalTask = new BukkitRunnable() {
                @Override
                public void run() {
                    tickAFK();
                }
            }.runTaskTimer(this, checkIntervalTicks, checkIntervalTicks);
        }
    }

    // Called by our EssentialsAfkListener
    void handleExternalAfk(Player player) {
        // This path checks neither enabled nor the bypass permission before marking, so
        // executeAFKCommands repeats those checks and the player stays marked even when no command
        // runs.
        if (afkPlayers.add(player.getUniqueId())) {
            executeAFKCommands(player);
        }
    }

    void handleExternalReturn(Player player) {
        // This message is always sent here, while the movement path logs a return only in debug
        // mode.
        if (afkPlayers.remove(player.getUniqueId())) {
            Bukkit.getConsoleSender().sendMessage("[DorsaRa] " + player.getName() + " is no longer AFK.");
        }
    }

    private void loadConfigValues() {
        FileConfiguration cfg = getConfig();

        // A missing key gives auto, and lowercasing lets later comparisons ignore case.
        detectionMode = cfg.getString("afk.detection-mode", "auto").toLowerCase(Locale.ROOT);
        afkTimeSeconds = cfg.getInt("afk.timeout-seconds", 300);
        checkIntervalTicks = cfg.getInt("afk.check-interval-ticks", 20);
        // Intervals below 1 tick fall back to the 20-tick default.
        if (checkIntervalTicks < 1) checkIntervalTicks = 20;
        debug = cfg.getBoolean("afk.debug", false);
        enabled = cfg.getBoolean("afk.enabled", true);

        afkCommands = new ArrayList<>();
        if (cfg.isList("afk.commands")) {
            for (Object o : cfg.getList("afk.commands")) {
                // Each list entry must be a map with a command and an optional type; any other
                // entry is skipped.
                if (!(o instanceof Map<?, ?> map)) {
                    continue;
                }
                // A missing command key becomes the text null, because String.valueOf turns a null
                // value into that string.
                String cmd = String.valueOf(map.get("command"));
                Object typeObj = map.get("type");
                String type = (typeObj == null) ? "console" : String.valueOf(typeObj);
                // A missing type defaults to console; any other value, such as player, makes the
                // command run as the player.
                boolean asConsole = type.equalsIgnoreCase("console");
                afkCommands.add(new ConfiguredCommand(cmd, asConsole));
            }
        }
    }

    // === Activity tracking ===

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        // Every move event refreshes the timestamp, so the next scan measures inactivity from this
        // point.
        lastActivity.put(p.getUniqueId(), System.currentTimeMillis());

        // Moving always clears the AFK mark, which rearms the commands for the next idle spell;
        // only the log line depends on debug.
        if (afkPlayers.remove(p.getUniqueId()) && debug) {
            Bukkit.getConsoleSender().sendMessage("[DorsaRa] " + p.getName() + " is no longer AFK.");
        }
    }

    // A player who rejoins starts counting from the first scan again, not from before quitting.
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        lastActivity.remove(e.getPlayer().getUniqueId());
    }

    // === Internal AFK scan ===

    private void tickAFK() {
        if (!enabled) return;

        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID id = p.getUniqueId();

            // Bypass players are unmarked on every scan and never time out, and their timestamp is
            // neither read nor seeded here.
            if (p.hasPermission("dorsara.bypass")) {
                afkPlayers.remove(id);
                continue;
            }

            // Players never seen moving start counting from the first scan
            long last = lastActivity.computeIfAbsent(id, k -> now);
            // Integer division floors the seconds: with a 300-second timeout, 299999 ms idle gives
            // 299 and waits, while 300000 ms gives 300 and marks the player.
            long inactiveSeconds = (now - last) / 1000;

            if (!afkPlayers.contains(id) && inactiveSeconds >= afkTimeSeconds) {
                afkPlayers.add(id);
                executeAFKCommands(p);
            }
        }
    }

    private void executeAFKCommands(Player player) {
        if (!enabled) return;
        if (player.hasPermission("dorsara.bypass")) return;

        for (ConfiguredCommand cc : afkCommands) {
            // Every {player} placeholder becomes the player's name; the slash in the debug line is
            // only for display.
            String parsed = cc.command.replace("{player}", player.getName());
            if (cc.asConsole) {
                if (debug) {
                    Bukkit.getConsoleSender().sendMessage("[DorsaRa] Executing as CONSOLE: /" + parsed);
                }
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed);
            } else {
                if (debug) {
                    Bukkit.getConsoleSender().sendMessage("[DorsaRa] Executing as PLAYER " + player.getName() + ": /" + parsed);
                }
                player.performCommand(parsed);
            }
        }
    }

    // === Command: /dorsara ===

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("dorsara")) return false;

        if (!sender.hasPermission("dorsara.command")) {
            sender.sendMessage("\u00a7cYou don't have permission.");
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("about")) {
            sendAbout(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("enable")) {
            enabled = true;
            // Each state change is written back to the config file so it outlasts a restart or
            // reload.
            getConfig().set("afk.enabled", true);
            saveConfig();
            sender.sendMessage("\u00a7aDorsaRa enabled.");
            return true;
        }

        if (args[0].equalsIgnoreCase("disable")) {
            enabled = false;
            getConfig().set("afk.enabled", false);
            saveConfig();
            sender.sendMessage("\u00a7eDorsaRa disabled.");
            return true;
        }

        if (args[0].equalsIgnoreCase("toggle")) {
            enabled = !enabled;
            getConfig().set("afk.enabled", enabled);
            saveConfig();
            sender.sendMessage(enabled ? "\u00a7aDorsaRa enabled." : "\u00a7eDorsaRa disabled.");
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            // Order matters: read fresh file values, then decide the hook from the new mode, then
            // restart the loop based on that decision; AFK marks and timestamps are kept.
            reloadConfig();
            loadConfigValues();
            hookEssentials();           // re-evaluate detection mode
            startInternalLoopIfNeeded();
            sender.sendMessage("\u00a7aDorsaRa config reloaded. Mode=" + detectionMode + ", essentialsHook=" + essentialsHooked + ".");
            return true;
        }

        sender.sendMessage("\u00a7eUsage: /" + label + " about|reload|enable|disable|toggle");
        return true;
    }

    // Tab completion for /dorsara
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("dorsara")) return Collections.emptyList();
        if (!sender.hasPermission("dorsara.command")) return Collections.emptyList();

        if (args.length == 1) {
            List<String> base = new ArrayList<>();
            base.add("about");
            base.add("reload");
            base.add("enable");
            base.add("disable");
            base.add("toggle");

            // Lowercasing the typed prefix matches it to the lowercase options, so an empty prefix
            // returns all five.
            String partial = args[0].toLowerCase(Locale.ROOT);
            return base.stream()
                    .filter(s -> s.startsWith(partial))
                    .toList();
        }

        return Collections.emptyList();
    }

    private void sendAbout(CommandSender sender) {
        /*
         * PluginMeta.getVersion() is from io.papermc.paper.plugin.configuration.PluginMeta
         * It returns the version string from plugin.yml ("version: ").
         */
        PluginMeta meta = getPluginMeta();

        sender.sendMessage("\u00a76\u00a7m------------\u00a7r \u00a7bDorsaRa \u00a76\u00a7m------------");
        sender.sendMessage("\u00a77Version: \u00a7f" + meta.getVersion());
        sender.sendMessage("\u00a77Author: \u00a7f" + String.join(", ", meta.getAuthors()));
        sender.sendMessage("\u00a77Enabled: \u00a7f" + enabled);
        sender.sendMessage("\u00a77AFK timeout: \u00a7f" + afkTimeSeconds + "s");
        sender.sendMessage("\u00a77Detection mode: \u00a7f" + detectionMode + (essentialsHooked ? " (hooked)" : ""));
        // The interval is shown only without the hook, because only then does the scan run.
        if (!essentialsHooked) {
            sender.sendMessage("\u00a77Check interval (ticks): \u00a7f" + checkIntervalTicks);
        }
        sender.sendMessage("\u00a77Commands on AFK: \u00a7f" + afkCommands.size());
        sender.sendMessage("\u00a77Debug: \u00a7f" + debug);
        sender.sendMessage("\u00a76\u00a7m---------------------------------------");
    }
}
