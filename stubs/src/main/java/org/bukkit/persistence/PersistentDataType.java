// Part of the stand-in for the Paper server.
package org.bukkit.persistence;

/**
 * The type of a value in a {@link PersistentDataContainer}: the primitive type it is stored as and the
 * complex type callers see. The constants store their values as they are.
 */
public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    /** A type whose stored and seen values are the same. */
    final class PrimitivePersistentDataType<T> implements PersistentDataType<T, T> {

        private final Class<T> type;

        PrimitivePersistentDataType(Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getPrimitiveType() {
            return type;
        }

        @Override
        public Class<T> getComplexType() {
            return type;
        }

        @Override
        public String toString() {
            return "PersistentDataType[" + type.getSimpleName() + "]";
        }
    }
}
