package TeldaRix.dragonAbilities;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server in a temporary folder, loads the plugin from its plugin.yml on the
 * test class path as the server loads a jar, and keeps every line the server prints.
 */
abstract class ServerTestBase {
    @TempDir Path dir;
    StandInServer server;
    DragonAbilities plugin;
    final List<String> log = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer(dir.toFile());
        server.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.add(net.md_5.bungee.api.ChatColor.stripColor(r.getMessage())); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin = (DragonAbilities) server.load(getClass().getClassLoader());
        server.enable();
    }

    /** Stops the server and starts a new one on the same folder. */
    void restart() throws Exception {
        server.disable();
        startServer();
    }

    Path config() { return dir.resolve("plugins/DragonAbilities/config.yml"); }

    @AfterEach
    void stopServer() { server.disable(); }

    void run(String... lines) throws InterruptedException {
        for (String line : lines) server.run(line);
    }

    Player player(String name) { return server.getPlayer(name); }

    /** Runs "summon LINE" at the console and returns the new entity. */
    <T extends Entity> T summon(String line) throws InterruptedException {
        run("summon " + line);
        List<Entity> all = server.getWorld().getEntities();
        @SuppressWarnings("unchecked") T last = (T) all.get(all.size() - 1);
        return last;
    }

    void set(String path, Object value) { plugin.getConfig().set(path, value); }

    long count(String text) { return log.stream().filter(line -> line.contains(text)).count(); }

    boolean logged(String text) { return log.stream().anyMatch(line -> line.contains(text)); }
}
