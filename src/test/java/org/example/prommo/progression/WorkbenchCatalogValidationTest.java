/*
 * Starts a separate server in its own temporary folder, with a config.yml that switches on the
 * workbench catalogue self-check. The test then reads the startup log: it expects the self-check
 * to pass, no missing-ingredient report, and an id count equal to the number of workbench craft
 * ids that the custom item manager holds.
 */
package org.example.prommo.progression;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.example.prommo.testing.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** K16: the workbench catalogue self-check at the end of startup, switched on in config.yml. */
class WorkbenchCatalogValidationTest {

    @TempDir
    Path folder;

    @Test
    void k16StartupChecksEveryWorkbenchRecipeWhenSwitchedOn() throws Exception {
        Path config = folder.resolve("plugins/ProMMO/config.yml");
        Files.createDirectories(config.getParent());
        // The config is written before TestServer.start, so the plugin reads it at startup.
        Files.writeString(config, "items:\n  validate_workbench_catalog: true\n");
        try (TestServer server = TestServer.start(folder)) {
            String log = server.log();
            assertTrue(log.contains("[workbench-catalog] Self-check passed ("), log);
            assertFalse(log.contains("[workbench-catalog] Missing ingredients"), log);
            int ids = server.plugin().getCustomItemManager().getAllWorkbenchCraftIds().size();
            assertTrue(log.contains("Self-check passed (" + ids + " ids)"), log);
        }
    }
}
