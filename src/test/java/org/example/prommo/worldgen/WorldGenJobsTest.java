/*
 * Creates worlds with the plugin's generator ids, through the console createworld command or
 * directly with WorldCreator, then reads blocks and biomes back to check surface heights,
 * overworld layers and biome tops, nether lava seas, end islands, castle sites with loot and a
 * boss, determinism by seed, and the admin switch that leaves castles out. The city base height
 * and wilderness water level are set in the plugin config once at startup, before any test creates
 * a world, so every world in the class sees them. Chunks are generated when first read, so each
 * check reads the world it has just created. Helpers find suitable columns (findColumn scans a
 * strip of chunks, locate walks square rings asking the biome provider, castleSite probes the four
 * sites around the origin), and columnOf turns a column into a string so two worlds can be
 * compared.
 */
package org.example.prommo.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.generator.BiomeProvider;
import org.example.prommo.testing.Players;
import org.example.prommo.testing.TestServer;
import org.example.prommo.world.PrommoWorldGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WG1–WG5: worlds created with the plugin's generator ids, in the three environments, read back
 * block by block. Presets set here: city base height 130, wilderness water level 75 (floor 79).
 */
class WorldGenJobsTest {

    /**
     * The nether biome samples must all lie within this set.
     */
    private static final Set<Biome> NETHER_BIOMES = EnumSet.of(Biome.NETHER_WASTES, Biome.BASALT_DELTAS,
            Biome.CRIMSON_FOREST, Biome.WARPED_FOREST, Biome.SOUL_SAND_VALLEY);

    @TempDir
    static Path folder;
    static TestServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start(folder);
        // Set in memory only, not saved, before any world in this class is generated.
        server.plugin().getConfig().set("worldgen.presets.city.base_height", 130);
        server.plugin().getConfig().set("worldgen.presets.wilderness.water_level", 75);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void eachGeneratorIdGetsItsPresetOrTheVanillaWorld() {
        // Seven ids: bare ProMMO, v2, city, CityBuild in mixed case, wilderness, none, and the
        // unknown id castle.
        String out = server.run("createworld g1default ProMMO", "createworld g1v2 ProMMO:v2",
                "createworld g1city ProMMO:city", "createworld g1citybuild ProMMO:CityBuild",
                "createworld g1wild ProMMO:wilderness", "createworld g1none ProMMO:none", "createworld g1odd ProMMO:castle");
        assertTrue(out.contains("Created world g1city (NORMAL, generator ProMMO:city)"), out);
        // The id none gives a vanilla flat world instead of a ProMMO generator.
        assertTrue(out.contains("Created world g1none (NORMAL, flat)"), out);
        assertTrue(out.contains("Unknown world generator id 'castle' for world 'g1odd'. Falling back to ProMMO terrain."), out);
        // The unknown id still gets the plugin's generator, as the fallback message says.
        assertTrue(world("g1odd").getGenerator() instanceof PrommoWorldGenerator);
        // The bare ProMMO generator leaves vanilla structures off.
        assertFalse(world("g1default").getGenerator().shouldGenerateStructures());

        for (String name : List.of("g1default", "g1v2", "g1odd")) {
            // Bare, v2 and the fallback all produce the default terrain band of 66 to 83.
            assertSurfaceBetween(name, 66, 83);
        }
        for (String name : List.of("g1city", "g1citybuild")) {
            // City and CityBuild lie 11 blocks either side of the configured base height 130, from
            // 119 to 141.
            assertSurfaceBetween(name, 119, 141);
        }
        // Wilderness keeps the default heights (61..83) but lifts everything to water level + 4.
        assertSurfaceBetween("g1wild", 79, 83);
        // A vanilla flat world has grass at 64 as its top block in every column.
        assertEquals(Material.GRASS_BLOCK, world("g1none").getBlockAt(5, 64, 5).getType());
        assertEquals(64, world("g1none").getHighestBlockYAt(5, 5));
    }

    @Test
    void overworldColumnsAreLayeredAndTopped() {
        server.run("createworld g2 ProMMO:v2");
        World world = world("g2");
        // Column 8,8 is inside chunk 0,0, which this read generates.
        int surface = world.getHighestBlockYAt(8, 8);
        assertTrue(surface >= 66, "surface " + surface + " is below water level + 4");
        // Layers from the bottom: bedrock at -64, deepslate at -20, stone at 20.
        assertEquals(Material.BEDROCK, world.getBlockAt(8, -64, 8).getType());
        assertEquals(Material.DEEPSLATE, world.getBlockAt(8, -20, 8).getType());
        assertEquals(Material.STONE, world.getBlockAt(8, 20, 8).getType());
        assertTrue(WorldGenBiomes.ALL.contains(world.getBlockAt(8, surface, 8).getBiome()));
        // From just above the bedrock up to the surface the column is solid: no caves and no
        // water.
        for (int y = -63; y <= surface; y++) {
            assertNotEquals(Material.AIR, world.getBlockAt(8, y, 8).getType(), "hole at y " + y);
            assertNotEquals(Material.WATER, world.getBlockAt(8, y, 8).getType(), "water at y " + y);
        }

        // Top block, then the block under it, per biome.
        Map<Biome, List<Material>> tops = Map.of(
                Biome.DESERT, List.of(Material.SAND, Material.SANDSTONE),
                Biome.SWAMP, List.of(Material.GRASS_BLOCK, Material.MUD),
                Biome.STONY_SHORE, List.of(Material.GRAVEL),
                Biome.PLAINS, List.of(Material.GRASS_BLOCK, Material.DIRT));
        // For each biome a clear column is located; the highest block there must still be in that
        // biome, then the top material and, for every biome except stony shore, the block beneath
        // are checked.
        for (Map.Entry<Biome, List<Material>> top : tops.entrySet()) {
            int[] column = locate(world, top.getKey());
            int y = world.getHighestBlockYAt(column[0], column[1]);
            Block block = world.getBlockAt(column[0], y, column[1]);
            assertEquals(top.getKey(), block.getBiome(), "biome at " + column[0] + " " + column[1]);
            assertEquals(top.getValue().get(0), block.getType(), top.getKey() + " surface");
            if (top.getValue().size() > 1) {
                assertEquals(top.getValue().get(1), world.getBlockAt(column[0], y - 1, column[1]).getType(),
                        top.getKey() + " under the surface");
            }
        }
    }

    @Test
    void netherHasLavaSeasWithBasaltShoresUnderABedrockRoof() {
        // The bare ProMMO id in the nether environment, which gives the default base height.
        World nether = create("g3nether", "ProMMO", "NETHER");
        // The console block command prints material, key and biome; bedrock is expected on the
        // floor at 0 and the roof at 253, with open air at 200.
        String column = server.run("block g3nether 3 0 3", "block g3nether 3 253 3", "block g3nether 3 200 3");
        assertTrue(column.contains("g3nether 3 0 3: BEDROCK minecraft:bedrock in "), column);
        assertTrue(column.contains("g3nether 3 253 3: BEDROCK"), column);
        assertTrue(column.contains("g3nether 3 200 3: AIR"), column);

        // Lava reaches up to the floor (base height 72 - 16) minus 2 and lies on basalt over blackstone.
        int[] lava = findColumn((x, z) -> nether.getBlockAt(x, 54, z).getType() == Material.LAVA);
        // 54 is the highest lava level, so the block above it must be air.
        assertEquals(Material.AIR, nether.getBlockAt(lava[0], 55, lava[1]).getType());
        // Walks down through the lava until the first block that is not lava, which is the shore
        // block under the sea.
        int shore = 54;
        while (nether.getBlockAt(lava[0], shore, lava[1]).getType() == Material.LAVA) {
            shore--;
        }
        assertEquals(Material.BASALT, nether.getBlockAt(lava[0], shore, lava[1]).getType());
        assertEquals(Material.BLACKSTONE, nether.getBlockAt(lava[0], shore - 1, lava[1]).getType());
        // Netherrack is expected four below the basalt, past the blackstone.
        assertEquals(Material.NETHERRACK, nether.getBlockAt(lava[0], shore - 4, lava[1]).getType());

        Set<Biome> seen = EnumSet.noneOf(Biome.class);
        // Sixteen samples at y 60 along z 0, x 0 to 1500 in steps of 100; at least three different
        // biomes must appear, all of them nether biomes.
        for (int x = 0; x < 1600; x += 100) {
            seen.add(nether.getBlockAt(x, 60, 0).getBiome());
        }
        assertTrue(NETHER_BIOMES.containsAll(seen) && seen.size() >= 3, seen.toString());
    }

    @Test
    void endIslandsStandOnObsidianInTheVoid() {
        World end = create("g4end", "ProMMO", "THE_END");
        // The first column that has any block, since the end void reports a negative height.
        int[] island = findColumn((x, z) -> end.getHighestBlockYAt(x, z) >= 0);
        int top = end.getHighestBlockYAt(island[0], island[1]);
        assertTrue(top >= 62 && top <= 82, "island top " + top);
        // Walks down while the block below is not air, so bottom ends at the lowest block of the
        // island in this column.
        int bottom = top;
        while (end.getBlockAt(island[0], bottom - 1, island[1]).getType() != Material.AIR) {
            bottom--;
        }
        assertEquals(Material.OBSIDIAN, end.getBlockAt(island[0], bottom, island[1]).getType());
        assertEquals(Material.END_STONE, end.getBlockAt(island[0], bottom + 1, island[1]).getType());
        assertEquals(Material.END_STONE, end.getBlockAt(island[0], top, island[1]).getType());
        // For example top 72 and bottom 55 gives 17, which passes.
        assertTrue(top - bottom >= 16, "island only " + (top - bottom) + " thick");
        assertEquals(Biome.THE_END, end.getBlockAt(island[0], top, island[1]).getBiome());

        int[] voidColumn = findColumn((x, z) -> end.getHighestBlockYAt(x, z) < 0);
        // A column with no blocks reports -1 as its highest block.
        assertEquals(-1, end.getHighestBlockYAt(voidColumn[0], voidColumn[1]));
    }

    @Test
    void castlesStandOnTheirGridSitesWithLootAndABoss() {
        // Sites sit at cell * 224 + 112; in this world's seed cells (-1,-1) and (-1,0) have castles,
        // cell (0,0) none.
        server.run("createworld g5keep ProMMO");
        World world = world("g5keep");
        // The chest at the site centre is the highest block, so the courtyard floor is one below
        // it.
        int floor = world.getHighestBlockYAt(-112, -112) - 1;
        assertEquals(Material.CHEST, world.getBlockAt(-112, floor + 1, -112).getType());
        assertEquals(Material.STONE_BRICKS, world.getBlockAt(-112, floor, -112).getType());
        // Corner tower (deepslate, up to 28 above its floor), wall ring with a slab on top, open south gate.
        Material towerTop = world.getHighestBlockAt(-92, -92).getType();
        // The corner tower column is 20 blocks east and 20 south of the site centre -112,-112.
        assertTrue(towerTop == Material.DEEPSLATE_TILES || towerTop == Material.POLISHED_DEEPSLATE, towerTop.name());
        assertTrue(world.getHighestBlockYAt(-92, -92) - floor >= 24);
        // 22 blocks west of the centre, on the wall ring.
        Material wallTop = world.getHighestBlockAt(-134, -112).getType();
        assertTrue(wallTop == Material.STONE_BRICK_SLAB || wallTop == Material.MOSSY_STONE_BRICK_SLAB, wallTop.name());
        // 22 blocks south of the centre is the gate; a wall column 6 blocks east of it must stand
        // at least 10 higher, so the gate is open.
        Block gate = world.getHighestBlockAt(-112, -90);
        assertEquals(Material.STONE_BRICKS, gate.getType());
        assertTrue(world.getHighestBlockYAt(-106, -90) - gate.getY() >= 10, "gate not open in the south wall");
        // The site of cell (-1,0) has a spawner on top, and the site of cell (0,0), with no
        // castle, is plain grass.
        assertEquals(Material.SPAWNER, world.getHighestBlockAt(-112, 112).getType());
        assertEquals(Material.GRASS_BLOCK, world.getHighestBlockAt(112, 112).getType());

        // The chest is read only after 120 ticks, and the boss is looked for after 80 more.
        server.run("tick 120");
        Container chest = (Container) world.getBlockAt(-112, floor + 1, -112).getState();
        // Counts the occupied slots; empty slots are null.
        long stacks = Arrays.stream(chest.getInventory().getContents()).filter(item -> item != null).count();
        assertTrue(stacks >= 3, "chest holds " + stacks + " stacks");

        server.run("tick 80");
        List<String> bosses = List.of("Burgherr", "Festungswächter", "Dunkler Castellan", "Belagerungsbestie");
        // The boss is the first entity standing on the site's centre column.
        Entity boss = world.getEntities().stream()
                .filter(entity -> entity.getLocation().getBlockX() == -112 && entity.getLocation().getBlockZ() == -112)
                .findFirst().orElseThrow();
        // The custom name is turned into plain text so it can be matched against the four boss
        // names.
        String bossName = PlainTextComponentSerializer.plainText().serialize(boss.customName());
        assertTrue(bosses.stream().anyMatch(bossName::contains), bossName);
        // The boss stands three blocks above the courtyard floor.
        assertEquals(floor + 3, boss.getLocation().getBlockY());
    }

    @Test
    void castleOnAChunkCornerGetsItsShaftAndTrap() {
        // With spacing 224 the site -112,-112 is chunk-local 0,0; in this world's seed it has a lava trap.
        server.run("createworld g5t4 ProMMO");
        World world = world("g5t4");
        // Here the centre column's top is the floor itself, with no chest on it.
        int floor = world.getHighestBlockYAt(-112, -112);
        assertEquals(Material.STONE_BRICKS, world.getBlockAt(-112, floor, -112).getType());
        // The centre column is open 16 blocks down.
        assertEquals(Material.AIR, world.getBlockAt(-112, floor - 16, -112).getType(), "shaft 16 deep");
        // The shaft wall is read one block east and one south of the centre, halfway down.
        Material lining = world.getBlockAt(-111, floor - 8, -111).getType();
        assertTrue(lining == Material.STONE_BRICKS || lining == Material.MOSSY_STONE_BRICKS, lining.name());
        // The trap's pressure plate is 10 east and 5 south of the centre, on the floor, with lava
        // one block further on each axis at floor level.
        assertEquals(Material.STONE_PRESSURE_PLATE, world.getBlockAt(-102, floor + 1, -107).getType());
        assertEquals(Material.LAVA, world.getBlockAt(-101, floor, -106).getType());
    }

    @Test
    void sameSeedGivesTheSameWorldAndTheAdminSwitchLeavesCastlesOut() {
        // The console's createworld takes the seed from the name; these worlds need a seed of their own.
        World first = server.server().createWorld(new WorldCreator("r1a").seed(7L).generator("ProMMO"));
        World second = server.server().createWorld(new WorldCreator("r1b").seed(7L).generator("ProMMO"));
        World other = server.server().createWorld(new WorldCreator("r1c").seed(8L).generator("ProMMO"));
        // A castle site from the seed 7 world, so the castle blocks are part of the comparison
        // too.
        int[] site = castleSite(first);
        // The origin, an ordinary column and the castle site must match block by block and in
        // biome between the two seed 7 worlds.
        for (int[] column : List.of(new int[] {0, 0}, new int[] {-40, 23}, site)) {
            assertColumnsEqual(first, second, column[0], column[1]);
        }
        // The other seed must differ at the origin.
        assertNotEquals(columnOf(first, 0, 0), columnOf(other, 0, 0));

        Players.createOperatorWithCharacter(server, "g6admin");
        // The admin menu is opened and slot 15 clicked; slot 14 then toggles surface castles,
        // reported as disabled.
        server.run("as g6admin pm admin", "click g6admin 15");
        String off = server.run("click g6admin 14");
        assertTrue(off.contains("[g6admin] Surface castles: disabled"), off);
        // Chunks are generated when first read, so they are read while the switch is off.
        World noCastles = server.server().createWorld(new WorldCreator("r1d").seed(7L).generator("ProMMO"));
        Material top = noCastles.getHighestBlockAt(site[0], site[1]).getType();
        // Away from any site the seed 7 world without castles matches the first, so only the
        // castle is left out.
        assertColumnsEqual(first, noCastles, -40, 23);
        // The switch is turned back on before the site check, so a failing check still leaves
        // castles on for the other tests sharing the server.
        assertTrue(server.run("click g6admin 14").contains("[g6admin] Surface castles: enabled"));
        // The top of the site column is none of the blocks that mark a castle.
        assertFalse(top == Material.STONE_BRICKS || top == Material.CHEST || top == Material.SPAWNER, top.name());
    }

    @Test
    void netherAndEndFollowTheOverworldPresetUnlessUsePresetNamesAnother() {
        // The nether follows the city preset named by its id.
        World cityNether = create("g7nether", "ProMMO:city", "NETHER");
        // Floor 130 - 16 = 114, varied by up to 8.
        int surface = floorBelow(cityNether, 7, 7, 252);
        assertTrue(surface >= 106 && surface <= 122, "nether surface " + surface);

        // The end is pointed at the city preset only while this world is created; setting null
        // removes the key again for the other tests.
        server.plugin().getConfig().set("worldgen.end.use_preset", "city");
        World end = create("g7end", "ProMMO", "THE_END");
        server.plugin().getConfig().set("worldgen.end.use_preset", null);
        int[] island = findColumn((x, z) -> end.getHighestBlockYAt(x, z) >= 0);
        int top = end.getHighestBlockYAt(island[0], island[1]);
        // The island top lies in the city band 120 to 140 instead of the default 62 to 82.
        assertTrue(top >= 120 && top <= 140, "end island top " + top);
    }

    // ---- helpers ----

    private static World world(String name) {
        // Returns null if no world with that name is loaded.
        return server.server().getWorld(name);
    }

    /** Creates the world with the console's createworld, in the given environment. */
    private static World create(String name, String generator, String environment) {
        String out = server.run("createworld " + name + " " + generator + " " + environment);
        // The output must echo the world, the environment and the generator id exactly as given.
        assertTrue(out.contains("Created world " + name + " (" + environment + ", generator " + generator + ")"), out);
        return world(name);
    }

    /** Every column of chunk (0,0) has its surface within the bounds. */
    private static void assertSurfaceBetween(String worldName, int min, int max) {
        // Covers the 16 by 16 columns of chunk (0,0), x and z from 0 to 15.
        World world = world(worldName);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int y = world.getHighestBlockYAt(x, z);
                assertTrue(y >= min && y <= max, worldName + " surface at " + x + " " + z + " is " + y);
            }
        }
    }

    /**
     * A column at a multiple of 16 (a biome cell corner) where the world's biome provider reports
     * the biome, outside every castle footprint (sites at 112 + n * 224, radius 26).
     */
    private static int[] locate(World world, Biome biome) {
        // Asks the generator's biome provider directly, so locating a column does not generate
        // chunks.
        BiomeProvider provider = world.getGenerator().getDefaultBiomeProvider(world);
        // Square rings 16 apart up to a radius of 6000; only the north and south edges of each
        // ring are tried, e.g. radius 16 tries x -16, 0, 16 at z -16 and z 16.
        for (int radius = 0; radius < 6000; radius += 16) {
            for (int x = -radius; x <= radius; x += 16) {
                for (int z : new int[] {-radius, radius}) {
                    // Keeps only columns whose position in their 224-block cell is below 80 on
                    // both axes, clear of a castle at 112 with radius 26, which covers 86 to 138;
                    // x -16, for example, is 208 in its cell and is skipped.
                    if (Math.floorMod(x, 224) < 80 && Math.floorMod(z, 224) < 80
                            && provider.getBiome(world, x, 64, z) == biome) {
                        return new int[] {x, z};
                    }
                }
            }
        }
        throw new AssertionError("no " + biome + " found");
    }

    /** The first column (chunk row z 0..15, x from 0 eastwards, at most 64 chunks) that passes the check. */
    private static int[] findColumn(ColumnCheck check) {
        // x runs from 0 to 1023 and, for each x, z from 0 to 15, so the lowest x that matches
        // wins.
        for (int x = 0; x < 16 * 64; x++) {
            for (int z = 0; z < 16; z++) {
                if (check.matches(x, z)) {
                    return new int[] {x, z};
                }
            }
        }
        throw new AssertionError("no such column");
    }

    /**
     * A lambda over x and z, used by findColumn.
     */
    private interface ColumnCheck {
        boolean matches(int x, int z);
    }

    /** The highest solid block below {@code fromY} that has air above it. */
    private static int floorBelow(World world, int x, int z, int fromY) {
        // If fromY is already solid it is returned as is; otherwise the loop steps down through
        // air to the first solid block.
        int y = fromY;
        while (world.getBlockAt(x, y, z).getType() == Material.AIR) {
            y--;
        }
        return y;
    }

    /** The first of the four grid sites around the origin whose courtyard floor is stone bricks. */
    private static int[] castleSite(World world) {
        // The sites of the four cells that meet at the origin, tried in the order -112,-112;
        // -112,112; 112,-112; 112,112.
        for (int siteX : new int[] {-112, 112}) {
            for (int siteZ : new int[] {-112, 112}) {
                Material top = world.getHighestBlockAt(siteX, siteZ).getType();
                // A chest, a spawner or stone bricks on top marks a castle, the same blocks as in
                // the switch test.
                if (top == Material.STONE_BRICKS || top == Material.CHEST || top == Material.SPAWNER) {
                    return new int[] {siteX, siteZ};
                }
            }
        }
        throw new AssertionError("no castle near the origin of " + world.getName());
    }

    private static String columnOf(World world, int x, int z) {
        StringBuilder column = new StringBuilder();
        // Every block from the minimum height up to, but not including, the maximum height,
        // followed by the biome at y 70; two columns are equal only if all of these match.
        for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
            column.append(world.getBlockAt(x, y, z).getType()).append(' ');
        }
        return column.append(world.getBlockAt(x, 70, z).getBiome()).toString();
    }

    private static void assertColumnsEqual(World expected, World actual, int x, int z) {
        // The message names the column that differs.
        assertEquals(columnOf(expected, x, z), columnOf(actual, x, z), "column " + x + " " + z);
    }
}
