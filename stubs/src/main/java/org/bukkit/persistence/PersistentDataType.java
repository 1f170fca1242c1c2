// Stand-in of the server API for running and testing the plugin.
package org.bukkit.persistence;

/** How a complex value C is stored as a primitive value P in a PersistentDataContainer. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();

    /**
     * Bukkit's toPrimitive and fromPrimitive also take a PersistentDataAdapterContext; here they
     * take only the value.
     */
    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    /** A type stored as itself. */
    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        PrimitivePersistentDataType(Class<P> type) { this.type = type; }

        @Override public Class<P> getPrimitiveType() { return type; }
        @Override public P toPrimitive(P complex) { return complex; }
        @Override public P fromPrimitive(P primitive) { return primitive; }
    }
}
