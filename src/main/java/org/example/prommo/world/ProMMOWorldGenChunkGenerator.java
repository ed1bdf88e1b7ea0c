package org.example.prommo.world;

/** Marker interface for the plugin's chunk generators. */
public interface ProMMOWorldGenChunkGenerator {}
