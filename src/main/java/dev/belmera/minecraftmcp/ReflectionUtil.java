/*
 * Calls methods by name on objects and classes that are reached only at run time. invoke,
 * tryInvoke and invokeStatic all go through call, which finds a public method whose parameters
 * accept the arguments and then makes it callable through a public declaring type, or by forcing
 * access. classExists probes for a class without initializing it. list turns the many shapes of
 * returned collections into a List.
 */
package dev.belmera.minecraftmcp;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Calls into optional mods (FTB Quests, FTB Library) by name, so this mod loads without them.
 */
public final class ReflectionUtil {
    private ReflectionUtil() {
    }

    public static boolean classExists(String className) {
        try {
            // Passing false means static initializers do not run; LinkageError covers a class that
            // is present but whose dependencies are not.
            Class.forName(className, false, ReflectionUtil.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError exception) {
            return false;
        }
    }

    public static Object invoke(Object target, String methodName, Object... args) {
        // target must be non-null. The lookup uses its runtime class, and static methods can match
        // here too.
        return call(target.getClass(), target, methodName, args);
    }

    /**
     * Like invoke, but a null target or any failure gives null.
     */
    public static Object tryInvoke(Object target, String methodName, Object... args) {
        if (target == null) return null;
        try {
            return invoke(target, methodName, args);
        } catch (RuntimeException | LinkageError exception) {
            return null;
        }
    }

    public static Object invokeStatic(String className, String methodName, Object... args) {
        try {
            // A null target makes find accept only static methods.
            return call(Class.forName(className, false, ReflectionUtil.class.getClassLoader()), null, methodName, args);
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("No class " + className, exception);
        }
    }

    /**
     * Null gives an empty list; a List is returned as is; other collections, streams and arrays
     * are copied.
     */
    public static List<?> list(Object value) {
        if (value == null) return List.of();
        if (value instanceof List<?> list) return list;
        // A stream can be read only once, so the caller's stream is used up here.
        if (value instanceof Stream<?> stream) return stream.toList();
        List<Object> result = new ArrayList<>();
        if (value instanceof Iterable<?> iterable) {
            iterable.forEach(result::add);
        } else if (value.getClass().isArray()) {
            // Primitive arrays are boxed element by element, e.g. int[]{1, 2} becomes a list of
            // Integer 1 and 2.
            for (int index = 0; index < Array.getLength(value); index++) result.add(Array.get(value, index));
        } else {
            // A Map, for example, is neither Iterable nor an array, so it ends up here.
            throw new IllegalStateException("Not a list: " + value.getClass().getName());
        }
        return result;
    }

    private static Object call(Class<?> type, Object target, String methodName, Object[] args) {
        // When several overloads fit, the first one getMethods returns is used, and that order is
        // not specified.
        Method method = find(type, target == null, methodName, args);
        if (method == null) {
            throw new IllegalStateException("No method " + methodName + " on " + type.getName());
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException exception) {
            // Unwraps the target's own exception so its text shows in the message.
            throw new IllegalStateException(methodName + " failed: " + exception.getCause(), exception.getCause());
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot access " + methodName + " on " + type.getName(), exception);
        }
    }

    // Public methods, inherited ones included, matched by name and argument compatibility.
    private static Method find(Class<?> type, boolean onlyStatic, String name, Object[] args) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && (!onlyStatic || Modifier.isStatic(method.getModifiers()))
                    && fits(method.getParameterTypes(), args)) {
                return accessible(method);
            }
        }
        return null;
    }

    private static boolean fits(Class<?>[] parameters, Object[] args) {
        // Arity must match exactly; a varargs method fits only when its array is passed as the
        // last argument.
        if (parameters.length != args.length) return false;
        for (int index = 0; index < args.length; index++) {
            Class<?> parameter = parameters[index];
            // A null argument fits any non-primitive parameter. Other arguments must be instances
            // of the boxed parameter type: an Integer fits int, but not long, because no widening
            // is applied.
            if (args[index] == null ? parameter.isPrimitive() : !box(parameter).isInstance(args[index])) return false;
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        // Primitive types map to their wrappers; reference types come back unchanged.
        return MethodType.methodType(type).wrap().returnType();
    }

    /**
     * A public method of a non-public class (an anonymous subclass, say) is called through the
     * public type that declares it; failing that, access is forced.
     */
    private static Method accessible(Method method) {
        if (Modifier.isPublic(method.getDeclaringClass().getModifiers())) return method;
        Method declared = publicDeclaration(method.getDeclaringClass(), method);
        if (declared != null) return declared;
        method.setAccessible(true);
        return method;
    }

    /**
     * Searches depth-first: the type itself if public, then each interface, then the superclass
     * chain. The null superclass above Object ends the search.
     */
    static Method publicDeclaration(Class<?> type, Method method) {
        if (type == null) return null;
        if (Modifier.isPublic(type.getModifiers())) {
            try {
                Method found = type.getMethod(method.getName(), method.getParameterTypes());
                // getMethod can return a method inherited from a non-public class, so the
                // declaring class is checked again.
                if (Modifier.isPublic(found.getDeclaringClass().getModifiers())) return found;
            } catch (NoSuchMethodException ignored) {
                // Not declared here; the supertypes are tried next.
            }
        }
        for (Class<?> face : type.getInterfaces()) {
            Method found = publicDeclaration(face, method);
            if (found != null) return found;
        }
        return publicDeclaration(type.getSuperclass(), method);
    }
}
