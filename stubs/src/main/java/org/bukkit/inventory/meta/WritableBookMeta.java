// Stand-in of the server API for running and testing the plugin.
package org.bukkit.inventory.meta;

import java.util.List;

public interface WritableBookMeta extends ItemMeta {
    int getPageCount();

    List<String> getPages();

    void setPages(List<String> pages);

    WritableBookMeta clone();
}
