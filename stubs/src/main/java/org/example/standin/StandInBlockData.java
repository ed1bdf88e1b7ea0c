// Part of the stand-in for the Paper server.
package org.example.standin;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

/**
 * Block data: a proxy implementing the block data interfaces of its material (so
 * {@code instanceof Ageable} holds for crops only) over a map of properties. A getter
 * {@code getAge()}/{@code isLit()} reads the property "age"/"lit", a setter writes it,
 * {@code getMaximumAge()}/{@code getMinimumLevel()} give the material's range.
 */
final class StandInBlockData implements InvocationHandler {

    private static final Set<String> NOT_PROPERTIES = Set.of("getMaterial", "getAsString", "clone",
            "hashCode", "toString", "getClass");
    /** A freshly placed block's data, by material ordinal; made on first use. */
    private static final StandInBlockData[] DEFAULTS = new StandInBlockData[Material.values().length];

    private final Material material;
    /** Makes the proxy for this material's interfaces. */
    private final Constructor<?> proxyConstructor;
    private final Map<String, Object> properties;
    /** In the defaults of a material without properties: its one instance, as nothing can change it. */
    private BlockData shared;

    private StandInBlockData(Material material, Constructor<?> proxyConstructor, Map<String, Object> properties) {
        this.material = material;
        this.proxyConstructor = proxyConstructor;
        this.properties = properties;
    }

    /** The data of a freshly placed block of this material. */
    static BlockData create(Material material) {
        return defaultsOf(material).copy();
    }

    private static StandInBlockData defaultsOf(Material material) {
        StandInBlockData defaults = DEFAULTS[material.ordinal()];
        if (defaults == null) {
            // Two threads may both make them; either result is the same.
            defaults = defaults(material);
            DEFAULTS[material.ordinal()] = defaults;
        }
        return defaults;
    }

    /** A copy of block data, so the world never shares its data with a caller. */
    static BlockData copy(BlockData data) {
        StandInBlockData handler = handlerOf(data);
        return handler == null ? data : handler.copy();
    }

    /** A property's value ("powered", "lit"...), or null when the data has no such property. */
    static Object property(BlockData data, String property) {
        StandInBlockData handler = handlerOf(data);
        return handler == null ? null : handler.properties.get(property);
    }

    /**
     * Sets a property the data has ("level", "facing"...) from text ("3", "east"), read as the type
     * of its value: a whole number in the material's range, true or false, or a constant's name.
     *
     * @throws IllegalArgumentException when the data has no such property or the text does not fit
     */
    static void setProperty(BlockData data, String property, String text) {
        StandInBlockData handler = handlerOf(data);
        Object current = handler == null ? null : handler.properties.get(property);
        if (current == null) {
            throw new IllegalArgumentException(data.getMaterial() + " has no property " + property);
        }
        Object value = parse(current instanceof Enum<?> constant ? constant.getDeclaringClass() : current.getClass(),
                property, text);
        if (value instanceof Integer number && (number < StandInMaterials.minimum(handler.material, property)
                || number > StandInMaterials.maximum(handler.material, property))) {
            throw new IllegalArgumentException(property + " of " + handler.material + " is "
                    + StandInMaterials.minimum(handler.material, property) + "-"
                    + StandInMaterials.maximum(handler.material, property) + ", not " + text);
        }
        handler.properties.put(property, value);
    }

    private static Object parse(Class<?> type, String property, String text) {
        if (type == Integer.class && text.matches("-?\\d+")) {
            return Integer.parseInt(text);
        }
        if (type == Boolean.class && (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(text);
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(text)) {
                    return constant;
                }
            }
        }
        throw new IllegalArgumentException(text + " is no value of " + property);
    }

    private static StandInBlockData handlerOf(Object data) {
        if (data != null && Proxy.isProxyClass(data.getClass())
                && Proxy.getInvocationHandler(data) instanceof StandInBlockData handler) {
            return handler;
        }
        return null;
    }

    private static StandInBlockData defaults(Material material) {
        Class<?>[] types = StandInMaterials.blockDataTypes(material);
        Constructor<?> proxyConstructor;
        try {
            proxyConstructor = Proxy.newProxyInstance(BlockData.class.getClassLoader(), types, (proxy, method, args) -> null)
                    .getClass().getConstructor(InvocationHandler.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        StandInBlockData data = new StandInBlockData(material, proxyConstructor, new TreeMap<>());
        for (Class<?> type : types) {
            for (Method method : type.getMethods()) {
                String property = propertyRead(method);
                if (property != null && !data.properties.containsKey(property)) {
                    data.properties.put(property, data.initialValue(property, method.getReturnType()));
                }
            }
        }
        if (data.properties.isEmpty()) {
            data.shared = data.newProxy();
        }
        return data;
    }

    private BlockData copy() {
        if (properties.isEmpty()) {
            BlockData shared = defaultsOf(material).shared;
            if (shared != null) {
                return shared;
            }
        }
        return new StandInBlockData(material, proxyConstructor, new TreeMap<>(properties)).newProxy();
    }

    private BlockData newProxy() {
        try {
            return (BlockData) proxyConstructor.newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The property a no-argument getter reads, or null when the method reads none. */
    private static String propertyRead(Method method) {
        String name = method.getName();
        if (method.getParameterCount() != 0 || method.getReturnType() == void.class
                || NOT_PROPERTIES.contains(name) || name.startsWith("getMaximum") || name.startsWith("getMinimum")) {
            return null;
        }
        if (name.startsWith("get") && name.length() > 3) {
            return decapitalize(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /** The value a property has on a freshly placed block. */
    private Object initialValue(String property, Class<?> type) {
        if (type == boolean.class) {
            return property.equals("lit") && StandInMaterials.litByDefault(material);
        }
        if (type == int.class) {
            return StandInMaterials.minimum(material, property);
        }
        if (type == BlockFace.class) {
            return BlockFace.NORTH;
        }
        if (type.isEnum()) {
            Object[] constants = type.getEnumConstants();
            for (Object constant : constants) {
                // Bisected blocks are placed as their lower half.
                if (((Enum<?>) constant).name().equals("BOTTOM")) {
                    return constant;
                }
            }
            return constants.length > 0 && !property.equals("half") ? constants[0] : null;
        }
        return null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        int argCount = args == null ? 0 : args.length;
        if (argCount == 0 && name.equals("getMaterial")) {
            return material;
        }
        if (argCount == 1 && (name.equals("equals") || name.equals("matches"))) {
            StandInBlockData other = handlerOf(args[0]);
            return other != null && other.material == material && other.properties.equals(properties);
        }
        if (argCount == 0) {
            switch (name) {
                case "hashCode":
                    return material.hashCode() * 31 + properties.hashCode();
                case "toString":
                case "getAsString":
                    return asString();
                case "clone":
                    // For a material without properties this returns the same shared object,
                    // unlike Paper, whose clone always gives a new one. Only equals holds either
                    // way.
                    return copy();
                default:
                    break;
            }
            if (name.startsWith("getMaximum")) {
                return StandInMaterials.maximum(material, decapitalize(name.substring(10)));
            }
            if (name.startsWith("getMinimum")) {
                return StandInMaterials.minimum(material, decapitalize(name.substring(10)));
            }
            String property = propertyRead(method);
            if (property != null) {
                if (!properties.containsKey(property)) {
                    properties.put(property, initialValue(property, method.getReturnType()));
                }
                return properties.get(property);
            }
        }
        if (argCount == 1 && name.startsWith("set") && name.length() > 3) {
            // Any value is stored, even one outside the material's range. Paper throws
            // IllegalArgumentException for a value the property cannot take.
            properties.put(decapitalize(name.substring(3)), args[0]);
            return null;
        }
        // Every other method throws here, where Paper's block data would answer it.
        throw new UnsupportedOperationException("BlockData." + name + " is not part of the stand-in");
    }

    /** As the game writes block data: minecraft:oak_door[facing=north,open=false]. */
    private String asString() {
        StringBuilder text = new StringBuilder("minecraft:").append(material.name().toLowerCase(Locale.ROOT));
        if (!properties.isEmpty()) {
            StringJoiner values = new StringJoiner(",", "[", "]");
            properties.forEach((property, value) -> values.add(property + "="
                    + (value instanceof Enum<?> constant ? constant.name().toLowerCase(Locale.ROOT) : value)));
            text.append(values);
        }
        return text.toString();
    }
}
