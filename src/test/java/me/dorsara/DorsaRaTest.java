/*
 * Each test builds a fresh Server rooted in a JUnit temporary folder and gathers everything it
 * prints in one buffer. config writes plugins/DorsaRa/config.yml before start, so the plugin reads
 * that file on enable. run feeds console lines to handle, and it starts the server first if the
 * test has not. Assertions compare the collected text, mostly its ending, so the order and wording
 * of printed lines matter.
 */
package me.dorsara;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;

// Starts DorsaRa from target/classes on the stand-in server and drives it with console lines
class DorsaRaTest {

    /**
     * YAML flow list where {player} becomes the player's name, as RAN shows for Steve.
     */
    private static final String COMMANDS = "[{command: 'say {player} is AFK', type: console}, {command: 'spawn {player}', type: player}]";
    private static final String RAN = "CONSOLE ran /say Steve is AFK\nSteve ran /spawn Steve\n";

    @TempDir
    Path dir;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Server server;

    private String start(String... args) throws Exception {
        server = new Server(dir.toFile(), new PrintStream(printed, true));
        server.start(args.length == 0 ? new String[] {"target/classes"} : args);
        return printed.toString();
    }

    // Starts the server on first use
    private String run(String... lines) throws Exception {
        if (server == null) {
            start();
        }
        for (String line : lines) {
            server.handle(line);
        }
        return printed.toString();
    }

    // Short timings: AFK after a second, a scan every tick
    private Path config(String mode, String commands) throws Exception {
        // Writing the file first makes saveDefaultConfig keep it instead of copying the bundled
        // default.
        Path file = Files.createDirectories(dir.resolve("plugins/DorsaRa")).resolve("config.yml");
        return Files.writeString(file, "afk: {timeout-seconds: 1, check-interval-ticks: 1, detection-mode: " + mode + ", commands: " + commands + "}");
    }

    @Test
    void startSavesConfigAndLogsEnable() throws Exception {
        // With no file written, the bundled default is copied, and it holds a 300-second timeout.
        assertTrue(start().contains(" DorsaRa enabled. Essentials hook: false"));
        assertTrue(Files.readString(dir.resolve("plugins/DorsaRa/config.yml")).contains("timeout-seconds: 300"));
    }

    @Test
    void internalAfkRunsCommandsOncePerPeriod() throws Exception {
        config("internal", COMMANDS);
        // Trace: 1.5 s idle passes the 1 s timeout and runs RAN, and move brings Steve back.
        // Another 1.5 s runs it again. After quit and rejoin, 0.5 s stays under the timeout, so
        // endsWith sees exactly two runs.
        assertTrue(run("join Steve", "wait 1.5", "move Steve", "wait 1.5", "move Steve", "quit Steve", "wait 1", "join Steve", "wait 0.5").endsWith("hook: false\n" + RAN + RAN));
    }

    @Test
    void essentialsAfkRunsCommandsAndReportsReturn() throws Exception {
        config("auto", COMMANDS);
        start("--essentials", "target/classes");
        // The first /afk marks Steve AFK and runs the commands, and the second toggles him back,
        // which gives the return message.
        String out = run("join Steve", "as Steve afk", "as Steve afk", "wait 0.5");
        assertTrue(out.endsWith("hook: true\n" + RAN + "[DorsaRa] Steve is no longer AFK.\n"));
    }

    @Test
    void aboutShowsPluginYmlAndConfig() throws Exception {
        // Steve is op, so his bare /dorsara answers him with version lines, while the console's
        // about gives the config lines without a prefix.
        String out = run("join Steve op", "as Steve dorsara", "dorsara about");
        assertTrue(out.contains("[Steve] Version: 1.0.0\n[Steve] Author: dorsara\n[Steve] Enabled: true\n"));
        assertTrue(out.contains("\nAFK timeout: 300s\nDetection mode: auto\n"));
    }

    @Test
    void enableDisableToggleSaveStateAndStopCommands() throws Exception {
        Path file = config("internal", COMMANDS);
        String out = run("dorsara disable", "dorsara enable", "dorsara toggle", "join Steve", "wait 0.5");
        assertTrue(out.endsWith("hook: false\nDorsaRa disabled.\nDorsaRa enabled.\nDorsaRa disabled.\n"));
        assertTrue(Files.readString(file).contains("enabled: false"));
    }

    @Test
    void reloadReadsChangedConfig() throws Exception {
        // Starting first copies the default, so the config written afterwards takes effect only
        // through reload.
        start();
        config("internal", COMMANDS);
        assertTrue(run("dorsara reload", "join Steve", "wait 1.5").endsWith("Mode=internal, essentialsHook=false.\n" + RAN));
    }

    @Test
    void tabCompletesSubcommands() throws Exception {
        // A trailing space leaves an empty last argument, which lists every subcommand, while 't'
        // narrows the list to toggle.
        assertTrue(run("tab console dorsara t", "tab console dorsara ").endsWith("[toggle]\n[about, reload, enable, disable, toggle]\n"));
    }

    @Test
    void commandNeedsPermissionAndKnownSubcommand() throws Exception {
        String out = run("join Alex", "as Alex dorsara", "tab Alex dorsara ", "dorsara foo");
        assertTrue(out.endsWith("[Alex] You don't have permission.\n[]\nUsage: /dorsara about|reload|enable|disable|toggle\n"));
    }

    @Test
    void detectionFallbackConfigEntriesAndBypass() throws Exception {
        // The text entry is skipped; no type runs as console
        config("essentials", "[just text, {command: 'say {player} is AFK'}]");
        assertTrue(start().contains("Falling back to internal."));
        // Alex holds dorsara.bypass, so only Steve going AFK runs the command.
        assertTrue(run("join Alex", "perm Alex dorsara.bypass", "join Steve", "wait 1.5").endsWith("hook: false\nCONSOLE ran /say Steve is AFK\n"));
    }
}
