// Stand-in for the game's class, not the real one: the registered values in order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IdMapper<T> implements IdMap<T> {
    private final List<T> values = new ArrayList<>();

    public void add(T value) {
        values.add(value);
    }

    @Override
    public Iterator<T> iterator() {
        return values.iterator();
    }
}
