// Stand-in for the net.rehacktive.waspdb library, which no package registry serves.
// A key/value hash kept in one file. Every call reads the file, and every change writes it anew
// (to a .tmp file, then moved into place), so the data survive a restart of the app.
// The stored entities are plain objects that are not Serializable, so values are written by
// reflection in a small tagged binary format: strings, boxed primitives, BigDecimal, BigInteger,
// Date, enums, collections, maps and arrays are written by value, and any other object as its
// class name plus its non-static, non-transient fields (declaring class, name, value). Objects
// seen twice within one value are written as back references. Reading creates objects through
// their no-argument constructor or, without one, through sun.misc.Unsafe.allocateInstance.
// Values are kept as bytes, so get and getAllValues always return fresh copies.
package net.rehacktive.waspdb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.rehacktive.waspdb.internals.collision.exceptions.KeyNotFoundException;

public class WaspHash {

    private static final int MAGIC = 0x57415350; // "WASP"
    private static final int VERSION = 1;

    private static final byte NULL = 0, STRING = 1, INT = 2, LONG = 3, DOUBLE = 4, FLOAT = 5,
            BOOLEAN = 6, SHORT = 7, BYTE = 8, CHAR = 9, DECIMAL = 10, BIGINT = 11, DATE = 12,
            ENUM = 13, REF = 14, COLLECTION = 15, MAP = 16, ARRAY = 17, OBJECT = 18;

    private final File file;

    WaspHash(File file) {
        this.file = file;
        if (!file.exists()) {
            store(new LinkedHashMap<>());
        }
    }

    public synchronized void put(Object key, Object value) {
        byte[] data = encode(value);
        Map<Object, byte[]> entries = load();
        entries.put(key, data);
        store(entries);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Object key) {
        byte[] data = load().get(key);
        return data == null ? null : (T) decode(data);
    }

    public synchronized void remove(Object key) {
        Map<Object, byte[]> entries = load();
        if (!entries.containsKey(key)) {
            throw new KeyNotFoundException("no entry for key " + key + " in " + file.getName());
        }
        entries.remove(key);
        store(entries);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> getAllValues() {
        List<T> values = new ArrayList<>();
        for (byte[] data : load().values()) {
            values.add((T) decode(data));
        }
        return values;
    }

    /** Removes every entry. */
    public synchronized void flush() {
        store(new LinkedHashMap<>());
    }

    // File layout: MAGIC, VERSION, entry count, then per entry the tagged key and the value
    // bytes (length, then the tagged value).
    private Map<Object, byte[]> load() {
        Map<Object, byte[]> entries = new LinkedHashMap<>();
        if (!file.exists()) {
            return entries;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                throw new IOException("not a hash file: " + file);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                Object key = read(in, new ArrayList<>());
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                entries.put(key, data);
            }
            return entries;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read keys of " + file, e);
        }
    }

    private void store(Map<Object, byte[]> entries) {
        File tmp = new File(file.getPath() + ".tmp");
        try {
            try (FileOutputStream fileOut = new FileOutputStream(tmp);
                 DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fileOut))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeInt(entries.size());
                for (Map.Entry<Object, byte[]> entry : entries.entrySet()) {
                    write(out, entry.getKey(), new IdentityHashMap<>());
                    out.writeInt(entry.getValue().length);
                    out.write(entry.getValue());
                }
                out.flush();
                fileOut.getFD().sync();
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot write a key of " + file, e);
        }
    }

    private static byte[] encode(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            write(out, value, new IdentityHashMap<>());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot store " + value.getClass().getName(), e);
        }
        return bytes.toByteArray();
    }

    private static Object decode(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            return read(in, new ArrayList<>());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read a stored value", e);
        }
    }

    private static void write(DataOutputStream out, Object v, Map<Object, Integer> seen)
            throws IOException, ReflectiveOperationException {
        if (v == null) {
            out.writeByte(NULL);
        } else if (v instanceof String) {
            out.writeByte(STRING);
            writeString(out, (String) v);
        } else if (v instanceof Integer) {
            out.writeByte(INT);
            out.writeInt((Integer) v);
        } else if (v instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) v);
        } else if (v instanceof Double) {
            out.writeByte(DOUBLE);
            out.writeDouble((Double) v);
        } else if (v instanceof Float) {
            out.writeByte(FLOAT);
            out.writeFloat((Float) v);
        } else if (v instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean((Boolean) v);
        } else if (v instanceof Short) {
            out.writeByte(SHORT);
            out.writeShort((Short) v);
        } else if (v instanceof Byte) {
            out.writeByte(BYTE);
            out.writeByte((Byte) v);
        } else if (v instanceof Character) {
            out.writeByte(CHAR);
            out.writeChar((Character) v);
        } else if (v instanceof BigDecimal) {
            out.writeByte(DECIMAL);
            writeString(out, v.toString());
        } else if (v instanceof BigInteger) {
            out.writeByte(BIGINT);
            writeString(out, v.toString());
        } else if (v instanceof Date) {
            out.writeByte(DATE);
            out.writeLong(((Date) v).getTime());
        } else if (v instanceof Enum) {
            out.writeByte(ENUM);
            writeString(out, ((Enum<?>) v).getDeclaringClass().getName());
            writeString(out, ((Enum<?>) v).name());
        } else if (seen.containsKey(v)) {
            out.writeByte(REF);
            out.writeInt(seen.get(v));
        } else {
            seen.put(v, seen.size());
            writeContainer(out, v, seen);
        }
    }

    private static void writeContainer(DataOutputStream out, Object v, Map<Object, Integer> seen)
            throws IOException, ReflectiveOperationException {
        Class<?> type = v.getClass();
        if (v instanceof Collection) {
            out.writeByte(COLLECTION);
            writeString(out, type.getName());
            out.writeInt(((Collection<?>) v).size());
            for (Object item : (Collection<?>) v) {
                write(out, item, seen);
            }
        } else if (v instanceof Map) {
            out.writeByte(MAP);
            writeString(out, type.getName());
            out.writeInt(((Map<?, ?>) v).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) v).entrySet()) {
                write(out, entry.getKey(), seen);
                write(out, entry.getValue(), seen);
            }
        } else if (type.isArray()) {
            out.writeByte(ARRAY);
            writeString(out, type.getName());
            int length = Array.getLength(v);
            out.writeInt(length);
            for (int i = 0; i < length; i++) {
                write(out, Array.get(v, i), seen);
            }
        } else {
            if (type.getName().startsWith("java.") || type.getName().startsWith("javax.")) {
                throw new IllegalArgumentException("cannot store a " + type.getName());
            }
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            out.writeByte(OBJECT);
            writeString(out, type.getName());
            out.writeInt(fields.size());
            for (Field field : fields) {
                writeString(out, field.getDeclaringClass().getName());
                writeString(out, field.getName());
                write(out, field.get(v), seen);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(DataInputStream in, List<Object> seen)
            throws IOException, ReflectiveOperationException {
        byte tag = in.readByte();
        switch (tag) {
            case NULL: return null;
            case STRING: return readString(in);
            case INT: return in.readInt();
            case LONG: return in.readLong();
            case DOUBLE: return in.readDouble();
            case FLOAT: return in.readFloat();
            case BOOLEAN: return in.readBoolean();
            case SHORT: return in.readShort();
            case BYTE: return in.readByte();
            case CHAR: return in.readChar();
            case DECIMAL: return new BigDecimal(readString(in));
            case BIGINT: return new BigInteger(readString(in));
            case DATE: return new Date(in.readLong());
            case ENUM: {
                Class type = load(readString(in));
                return Enum.valueOf(type, readString(in));
            }
            case REF: return seen.get(in.readInt());
            case COLLECTION: {
                Class<?> type = load(readString(in));
                Collection<Object> collection = (Collection<Object>) create(type,
                        Set.class.isAssignableFrom(type) ? LinkedHashSet.class : ArrayList.class);
                seen.add(collection);
                int size = in.readInt();
                for (int i = 0; i < size; i++) {
                    collection.add(read(in, seen));
                }
                return collection;
            }
            case MAP: {
                Map<Object, Object> map = (Map<Object, Object>) create(load(readString(in)), LinkedHashMap.class);
                seen.add(map);
                int size = in.readInt();
                for (int i = 0; i < size; i++) {
                    Object key = read(in, seen);
                    map.put(key, read(in, seen));
                }
                return map;
            }
            case ARRAY: {
                Class<?> type = load(readString(in));
                Object array = Array.newInstance(type.getComponentType(), in.readInt());
                seen.add(array);
                for (int i = 0; i < Array.getLength(array); i++) {
                    Array.set(array, i, read(in, seen));
                }
                return array;
            }
            case OBJECT: {
                Object object = instantiate(load(readString(in)));
                seen.add(object);
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    Class<?> owner = load(readString(in));
                    String name = readString(in);
                    Object value = read(in, seen);
                    Field field;
                    try {
                        field = owner.getDeclaredField(name);
                    } catch (NoSuchFieldException e) {
                        continue; // the field was dropped from the class since the value was stored
                    }
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(object, value);
                    }
                }
                return object;
            }
            default:
                throw new IOException("unknown tag " + tag);
        }
    }

    /** A collection or map of the stored class if it has a public no-argument constructor. */
    private static Object create(Class<?> type, Class<?> fallback) throws ReflectiveOperationException {
        try {
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return fallback.getConstructor().newInstance();
        }
    }

    private static Object instantiate(Class<?> type) throws ReflectiveOperationException {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            return unsafeClass.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), type);
        }
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        return Class.forName(name, false, WaspHash.class.getClassLoader());
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
