// Part of the stand-in for the Paper server.
package org.bukkit.configuration;

/** Thrown when a configuration's text cannot be parsed. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
