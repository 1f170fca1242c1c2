// Stand-in of the server API for running and testing the plugin.
package org.bukkit.inventory.meta;

public interface BookMeta extends WritableBookMeta {
    boolean hasTitle();

    String getTitle();

    boolean setTitle(String title);

    boolean hasAuthor();

    String getAuthor();

    BookMeta clone();
}
