// Part of the stand-in for the Paper server.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {

    String getAPIVersion();

    String getVersion();

    // Read by the server of this stand-in.
    String getName();

    String getMainClass();
}
