// Stand-in for the game's class, not the real one: a simple typed binary form of tags.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

public class NbtIo {
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        writeValue(out, tag);
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        return (CompoundTag) readValue(in);
    }

    private static void writeValue(DataOutput out, Object value) throws IOException {
        if (value instanceof CompoundTag compound) {
            out.writeByte(Tag.TAG_COMPOUND);
            // A compound is an entry count followed by key and value pairs, and the root gets no
            // name, while the game writes each entry's type and name, ends a compound with an end
            // tag and names the root, so the two byte forms do not match.
            out.writeInt(compound.values.size());
            for (Map.Entry<String, Object> entry : compound.values.entrySet()) {
                out.writeUTF(entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else if (value instanceof ListTag list) {
            // Each list element carries its own type byte after the count, while the game writes
            // one element type for the whole list before the count.
            out.writeByte(9);
            out.writeInt(list.size());
            for (Tag tag : list) {
                writeValue(out, tag);
            }
        } else if (value instanceof Byte b) {
            out.writeByte(1);
            out.writeByte(b);
        } else if (value instanceof Integer i) {
            out.writeByte(3);
            out.writeInt(i);
        } else if (value instanceof Double d) {
            out.writeByte(6);
            out.writeDouble(d);
        } else if (value instanceof String s) {
            out.writeByte(8);
            out.writeUTF(s);
        } else {
            long[] array = (long[]) value;
            out.writeByte(12);
            out.writeInt(array.length);
            for (long l : array) {
                out.writeLong(l);
            }
        }
    }

    private static Object readValue(DataInput in) throws IOException {
        switch (in.readByte()) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (int n = in.readInt(); n > 0; n--) {
                    compound.values.put(in.readUTF(), readValue(in));
                }
                return compound;
            }
            case 9 -> {
                ListTag list = new ListTag();
                for (int n = in.readInt(); n > 0; n--) {
                    list.add((Tag) readValue(in));
                }
                return list;
            }
            case 1 -> {
                return in.readByte();
            }
            case 3 -> {
                return in.readInt();
            }
            case 6 -> {
                return in.readDouble();
            }
            case 8 -> {
                return in.readUTF();
            }
            case 12 -> {
                long[] array = new long[in.readInt()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = in.readLong();
                }
                return array;
            }
            default -> throw new IOException("Unknown tag type");
        }
    }
}
