// Part of the stand-in for the Paper server.
package org.bukkit;

import java.util.Set;

/** A named group of values; the material tags hold every material whose name fits the group. */
public interface Tag<T> extends Keyed {

    Tag<Material> ALL_SIGNS = new MaterialNameTag("all_signs", name -> name.endsWith("_SIGN"));
    Tag<Material> ANVIL = new MaterialNameTag("anvil", name -> name.endsWith("ANVIL"));
    /**
     * No material here matches BEDS, BEEHIVES, BUTTONS, CANDLE_CAKES, FENCE_GATES or TRAPDOORS, so
     * these tags are empty, unlike the server's.
     */
    Tag<Material> BEDS = new MaterialNameTag("beds", name -> name.endsWith("_BED"));
    Tag<Material> BEEHIVES = new MaterialNameTag("beehives", name -> name.equals("BEEHIVE") || name.equals("BEE_NEST"));
    Tag<Material> BUTTONS = new MaterialNameTag("buttons", name -> name.endsWith("_BUTTON"));
    Tag<Material> CAMPFIRES = new MaterialNameTag("campfires", name -> name.endsWith("CAMPFIRE"));
    Tag<Material> CANDLE_CAKES = new MaterialNameTag("candle_cakes", name -> name.endsWith("CANDLE_CAKE"));
    Tag<Material> CAULDRONS = new MaterialNameTag("cauldrons", name -> name.endsWith("CAULDRON"));
    Tag<Material> DOORS = new MaterialNameTag("doors", name -> name.endsWith("_DOOR"));
    Tag<Material> FENCE_GATES = new MaterialNameTag("fence_gates", name -> name.endsWith("_FENCE_GATE"));
    Tag<Material> FLOWER_POTS = new MaterialNameTag("flower_pots", name -> name.equals("FLOWER_POT") || name.startsWith("POTTED_"));
    Tag<Material> SHULKER_BOXES = new MaterialNameTag("shulker_boxes", name -> name.endsWith("SHULKER_BOX"));
    Tag<Material> TRAPDOORS = new MaterialNameTag("trapdoors", name -> name.endsWith("_TRAPDOOR"));

    /** Every value in the group. */
    Set<T> getValues();

    boolean isTagged(T value);
}
