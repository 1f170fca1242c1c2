// Stand-in of the server API for running and testing the plugin: its presence marks the server as Paper.
package io.papermc.paper.configuration;

public final class Configuration {
    private Configuration() { }
}
