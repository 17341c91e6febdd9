// Stand-in for the library's class, not the real one: the data format a codec reads.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
