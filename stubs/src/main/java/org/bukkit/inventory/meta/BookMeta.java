// Part of the stand-in for the Paper server.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface BookMeta extends ItemMeta {

    boolean setTitle(String title);

    void setAuthor(String author);

    BookMeta pages(List<Component> pages);
}
