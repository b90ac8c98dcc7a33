package net.minecraft;

/** Stand-in for Minecraft's Identifier (class_2960): a namespace and a path. */
public class class_2960 {
    private final String namespace;
    private final String path;

    /**
     * Takes any strings, without the character checks Minecraft's Identifier makes on namespace
     * and path.
     */
    public class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Identifier.of */
    public static class_2960 method_43902(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
