/** Stand-in of the Paper server API for running and testing the plugin: the host part (boot, ticks, console, test actions). Not a server. */
package standin;
