/*
 * Resolves a dotted path such as player.getHealth() against the running Minecraft client and
 * returns a JSON report of the value it reaches. evaluate checks the text and splits it on dots.
 * root maps the first segment to a client object. Each later segment either calls a zero-argument
 * method whose name passes isAllowedMethod or reads a public instance field, and every hop is
 * recorded in a trace. The final value goes through json and walk, which convert it under clamped
 * depth, element and string limits. The class keeps no mutable static state, so each call is
 * independent.
 */
package dev.belmera.minecraftmcp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class SafeJavaEval {
    /**
     * One segment is an identifier, optionally followed by empty parentheses that mark a method
     * call rather than a field read.
     */
    private static final Pattern SEGMENT = Pattern.compile(
        "[A-Za-z_$][A-Za-z0-9_$]*(?:\\(\\))?"
    );
    private static final Set<String> ALLOWED_METHODS = Set.of(
        "children",
        "isEmpty",
        "size",
        "toString"
    );
    private static final String[] ALLOWED_PREFIXES = {
        "get",
        "is",
        "has",
        "can",
        "should"
    };

    private SafeJavaEval() {
    }

    public static JsonObject evaluate(
        String expression,
        int maxDepth,
        int maxElements,
        int maxStringLength
    ) {
        if (expression == null || expression.isBlank()) {
            throw new IllegalArgumentException("expression cannot be blank");
        }
        if (expression.length() > 1024) {
            throw new IllegalArgumentException("expression is too long");
        }
        // The root segment is not matched against SEGMENT; root rejects unknown names instead. An
        // input of "." splits into an empty array, which the length check rejects.
        String[] segments = expression.trim().split("\\.");
        if (segments.length < 1 || segments.length > 24) {
            throw new IllegalArgumentException(
                "expression must contain 1 to 24 segments"
            );
        }
        Object value = root(segments[0]);
        JsonArray trace = new JsonArray();
        trace.add(step(segments[0], value));
        // The value is replaced hop by hop, so any hop that yields null stops the walk at the next
        // segment, before any reflection runs on null.
        for (int index = 1; index < segments.length; index++) {
            String segment = segments[index];
            if (!SEGMENT.matcher(segment).matches()) {
                throw new IllegalArgumentException(
                    "Unsupported expression segment: " + segment
                );
            }
            if (value == null) {
                throw new IllegalStateException("Null before segment: " + segment);
            }
            value = segment.endsWith("()")
                ? callGetter(value, segment.substring(0, segment.length() - 2))
                : readField(value, segment);
            trace.add(step(segment, value));
        }
        // Caller limits are clamped before rendering. For example, maxDepth 0 becomes 1 and 50
        // becomes 12, and maxStringLength 10 becomes 64. The identity-based set means two distinct
        // but equal objects are never mistaken for a cycle.
        JsonElement result = json(
            value,
            0,
            Math.max(1, Math.min(12, maxDepth)),
            Math.max(1, Math.min(1024, maxElements)),
            Math.max(64, Math.min(65536, maxStringLength)),
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>())
        );
        return JsonUtil.object(
            "expression",
            expression,
            "result_class",
            value == null ? null : value.getClass().getName(),
            "result",
            result,
            "trace",
            trace
        );
    }

    /**
     * Only the listed names are accepted, and several have two spellings. Fields such as screen or
     * player can be null, for example when no world is loaded, and the trace then shows that null.
     */
    private static Object root(String name) {
        Minecraft minecraft = Minecraft.getInstance();
        return switch (name) {
            case "minecraft", "client" -> minecraft;
            case "screen" -> minecraft.screen;
            case "player" -> minecraft.player;
            case "level", "world" -> minecraft.level;
            case "options" -> minecraft.options;
            case "gameMode" -> minecraft.gameMode;
            default -> throw new IllegalArgumentException(
                "Unknown eval root: " + name
            );
        };
    }

    private static Object callGetter(Object target, String name) {
        if (!isAllowedMethod(name)) {
            throw new IllegalArgumentException(
                "Method is not allowed in safe eval: " + name
            );
        }
        // getMethods returns only public methods, including inherited ones, and the first matching
        // non-static zero-argument method is invoked, through a public class or interface that
        // declares it when there is one.
        for (Method method : target.getClass().getMethods()) {
            if (
                method.getName().equals(name) &&
                method.getParameterCount() == 0 &&
                !Modifier.isStatic(method.getModifiers())
            ) {
                // A void method has no readable value, so a name that resolves to one is rejected
                // rather than run for nothing.
                if (method.getReturnType() == void.class) {
                    throw new IllegalArgumentException(
                        "Void method is not readable: " + name
                    );
                }
                try {
                    // Reflectively invoking a public method through a non-public declaring class
                    // fails with IllegalAccessException, so a public declaration is looked up in
                    // that case. When the lookup gives null, the method found by getMethods is
                    // used as is.
                    Method declared = Modifier.isPublic(method.getDeclaringClass().getModifiers())
                        ? null
                        : ReflectionUtil.publicDeclaration(method.getDeclaringClass(), method);
                    // An exception thrown by the getter arrives as InvocationTargetException, a
                    // ReflectiveOperationException, and is rewrapped with the class and method
                    // name below.
                    return (declared == null ? method : declared).invoke(target);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException(
                        "Getter failed: " + target.getClass().getName() + "." + name,
                        exception
                    );
                }
            }
        }
        throw new IllegalArgumentException(
            "No public zero-argument method: " + target.getClass().getName() +
                "." + name
        );
    }

    /**
     * getField finds public fields only, including inherited ones. The static-field
     * IllegalArgumentException is not caught by the catch clauses that follow and reaches the
     * caller unchanged.
     */
    private static Object readField(Object target, String name) {
        try {
            Field field = target.getClass().getField(name);
            if (Modifier.isStatic(field.getModifiers())) {
                throw new IllegalArgumentException("Static fields are not supported");
            }
            return field.get(target);
        } catch (NoSuchFieldException exception) {
            throw new IllegalArgumentException(
                "No public field: " + target.getClass().getName() + "." + name
            );
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(
                "Field is not accessible: " + name,
                exception
            );
        }
    }

    // Only accessor-like names are callable; names hinting at mutation are rejected.
    private static boolean isAllowedMethod(String name) {
        // Names in the fixed set skip the prefix rule, because they do not start with an accessor
        // prefix.
        if (ALLOWED_METHODS.contains(name)) {
            return true;
        }
        // This check runs before the prefix loop so that names such as getOrCreateTag are refused
        // even though they start with get.
        if (name.contains("OrCreate") || name.contains("AndSet")) {
            return false;
        }
        // The letter after the prefix must be upper case. getName passes, but getter fails because
        // the character after get is a lower-case t, and a bare get fails the length check.
        for (String prefix : ALLOWED_PREFIXES) {
            if (
                name.startsWith(prefix) &&
                name.length() > prefix.length() &&
                Character.isUpperCase(name.charAt(prefix.length()))
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the class name and a null flag for each hop, never the value itself, so the trace
     * stays small whatever the path reaches.
     */
    private static JsonObject step(String segment, Object value) {
        return JsonUtil.object(
            "segment",
            segment,
            "class",
            value == null ? null : value.getClass().getName(),
            "null",
            value == null
        );
    }

    private static JsonElement json(
        Object value,
        int depth,
        int maxDepth,
        int maxElements,
        int maxString,
        Set<Object> visited
    ) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        // Scalar and display types are converted before the depth check, so they are never cut
        // off, even at the depth limit. ItemStack rendering is handed to
        // MinecraftSnapshot.itemStack.
        if (value instanceof Boolean booleanValue) {
            return new JsonPrimitive(booleanValue);
        }
        if (value instanceof Number number) {
            return new JsonPrimitive(number);
        }
        if (value instanceof Character character) {
            return new JsonPrimitive(character);
        }
        if (value instanceof CharSequence text) {
            return new JsonPrimitive(limit(text.toString(), maxString));
        }
        if (value instanceof Enum<?> enumValue) {
            return new JsonPrimitive(enumValue.name());
        }
        if (value instanceof UUID || value instanceof ResourceLocation) {
            return new JsonPrimitive(value.toString());
        }
        if (value instanceof Component component) {
            return new JsonPrimitive(limit(component.getString(), maxString));
        }
        if (value instanceof ItemStack stack) {
            return MinecraftSnapshot.itemStack(stack);
        }
        // Containers and other objects at depth maxDepth or deeper are reduced to their class
        // name. With maxDepth 1, a root list is walked, but a list inside it at depth 1 is
        // truncated.
        if (depth >= maxDepth) {
            return JsonUtil.object(
                "class",
                value.getClass().getName(),
                "truncated",
                true
            );
        }
        // visited holds the objects on the current path, so only an object that contains itself
        // is a cycle; a shared object reached twice is rendered both times.
        if (!visited.add(value)) {
            return JsonUtil.object(
                "class",
                value.getClass().getName(),
                "cycle",
                true
            );
        }
        // The finally block removes the value again once its subtree is done, even if rendering
        // throws, so siblings that share the object still render it in full.
        try {
            return walk(value, depth, maxDepth, maxElements, maxString, visited);
        } finally {
            visited.remove(value);
        }
    }

    private static JsonElement walk(
        Object value,
        int depth,
        int maxDepth,
        int maxElements,
        int maxString,
        Set<Object> visited
    ) {
        // Collection is tested before Iterable so that its size() can be reported. The loop's
        // count check stops iteration after maxElements children.
        if (value instanceof Collection<?> collection) {
            JsonArray array = new JsonArray();
            int count = 0;
            for (Object element : collection) {
                if (count++ >= maxElements) {
                    break;
                }
                array.add(json(
                    element,
                    depth + 1,
                    maxDepth,
                    maxElements,
                    maxString,
                    visited
                ));
            }
            return JsonUtil.object(
                "size",
                collection.size(),
                "values",
                array,
                "truncated",
                collection.size() > maxElements
            );
        }
        // A Map is not an Iterable, so it needs its own branch. Each key and each value is
        // rendered as a child one level deeper, under the same element cap.
        if (value instanceof Map<?, ?> map) {
            JsonArray entries = new JsonArray();
            int count = 0;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (count++ >= maxElements) {
                    break;
                }
                entries.add(JsonUtil.object(
                    "key",
                    json(entry.getKey(), depth + 1, maxDepth, maxElements, maxString, visited),
                    "value",
                    json(entry.getValue(), depth + 1, maxDepth, maxElements, maxString, visited)
                ));
            }
            return JsonUtil.object(
                "size",
                map.size(),
                "entries",
                entries,
                "truncated",
                map.size() > maxElements
            );
        }
        // Arrays, including primitive arrays, are read through java.lang.reflect.Array, which
        // boxes primitive elements so that json can treat them as Numbers or Booleans.
        if (value.getClass().isArray()) {
            JsonArray array = new JsonArray();
            int length = java.lang.reflect.Array.getLength(value);
            for (int index = 0; index < Math.min(length, maxElements); index++) {
                array.add(json(
                    java.lang.reflect.Array.get(value, index),
                    depth + 1,
                    maxDepth,
                    maxElements,
                    maxString,
                    visited
                ));
            }
            return JsonUtil.object(
                "size",
                length,
                "values",
                array,
                "truncated",
                length > maxElements
            );
        }
        if (value instanceof Iterable<?> iterable) {
            JsonArray array = new JsonArray();
            int count = 0;
            for (Object element : iterable) {
                if (count++ >= maxElements) {
                    break;
                }
                array.add(json(
                    element,
                    depth + 1,
                    maxDepth,
                    maxElements,
                    maxString,
                    visited
                ));
            }
            // No size is known here, so truncation is inferred from count, which is incremented
            // even on the breaking check. With maxElements 2, three elements leave count at 3, so
            // truncated is true. Exactly two elements leave count at 2, so it is false.
            return JsonUtil.object("values", array, "truncated", count > maxElements);
        }
        // Anything left over is shown through its toString, capped by limit.
        return JsonUtil.object(
            "class",
            value.getClass().getName(),
            "text",
            limit(String.valueOf(value), maxString)
        );
    }

    /**
     * A cut string keeps maximum characters plus a one-character ellipsis, so output can be one
     * character longer than maximum.
     */
    private static String limit(String value, int maximum) {
        return value.length() <= maximum
            ? value
            : value.substring(0, maximum) + "…";
    }
}
