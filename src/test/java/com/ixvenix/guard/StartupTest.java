package com.ixvenix.guard;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.flag.Flag;
import org.junit.jupiter.api.Test;

class StartupTest extends ServerTest {
    @Test
    void startsWithEveryImplementedCheckRegistered() {
        Flag startup = flag("STARTUP");
        assertNotNull(startup);
        assertTrue(startup.details().contains("enabled"), startup.details());
        // Only these two settings have no check class in the code.
        Set<String> noClass = Set.of("tab-complete-commands", "sign-crashers");
        for (Setting s : Setting.all())
            assertEquals(!noClass.contains(s.key()), plugin.checks().isImplemented(s), s.key());
        assertTrue(host.errors().isEmpty(), () -> host.errors().toString());
    }

    @Test
    void stopSavesDataAndEndsThreads() {
        host.stop();
        assertTrue(dir.resolve("plugins/BotchedGuard/data.yml").toFile().isFile());
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().startsWith("BotchedGuard-")));
    }
}
