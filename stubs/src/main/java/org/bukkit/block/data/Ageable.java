// Part of the stand-in for the Paper server.
package org.bukkit.block.data;

public interface Ageable extends BlockData {

    int getAge();

    int getMaximumAge();

    void setAge(int age);
}
