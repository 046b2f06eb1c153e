/*
 * Compiles a caller's Java snippet in memory, runs it and reports the outcome as a JSON object.
 * evaluate wraps the snippet in a generated class whose static run method first declares shortcuts
 * such as minecraft, player and level. It compiles that source with the system compiler against
 * the path from classpath(), and class bytes go into a map instead of onto disk. On compile errors
 * it returns positioned diagnostics. Otherwise a fresh class loader defines the bytes, run is
 * invoked reflectively, and either the thrown exception or the value passed through render is
 * returned.
 */
package dev.belmera.minecraftmcp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Backs minecraft_java_eval: compiles the code in memory against the running classpath and runs
 * it on the calling thread, which is the client thread.
 */
public final class JavaEvalRuntime {
    /**
     * Must match the class declared in PREFIX and the name given to loadClass; with no package,
     * this is also the binary name the compiler writes.
     */
    private static final String CLASS_NAME = "McpEval";
    /**
     * Everything before the user's code sits on one line, so the user's line numbers hold in
     * diagnostics and stack traces; only columns on line 1 are shifted.
     */
    private static final String PREFIX = "import java.util.*; import net.minecraft.client.Minecraft; "
        + "public final class " + CLASS_NAME + " { public static Object run() throws Exception { "
        + "Minecraft minecraft = Minecraft.getInstance(); Minecraft client = minecraft; "
        + "net.minecraft.client.gui.screens.Screen screen = minecraft.screen; "
        + "net.minecraft.client.player.LocalPlayer player = minecraft.player; "
        + "net.minecraft.client.multiplayer.ClientLevel level = minecraft.level; "
        + "net.minecraft.client.multiplayer.ClientLevel world = level; "
        + "net.minecraft.client.Options options = minecraft.options; "
        + "net.minecraft.client.multiplayer.MultiPlayerGameMode gameMode = minecraft.gameMode; ";

    private JavaEvalRuntime() {
    }

    public static JsonObject evaluate(String code, String mode) throws Exception {
        // In expression mode the code must be one expression. In statements mode it becomes the
        // body of run, which returns Object, so it has to end in a return or throw or it fails to
        // compile.
        String head = switch (mode) {
            case "expression" -> PREFIX + "return (Object) (";
            case "statements" -> PREFIX;
            default -> throw new IllegalArgumentException("mode must be expression or statements");
        };
        // The closing part starts on a new line, so a trailing // comment cannot swallow it.
        String source = head + code + ("expression".equals(mode) ? "\n);}}" : "\n}}");
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // The system compiler is null when the running Java lacks the javac module, as a plain
        // runtime image does.
        if (compiler == null) {
            throw new IllegalStateException("No Java compiler available; run Minecraft on a JDK");
        }
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // Keyed by binary class name, because anonymous or nested classes in the snippet produce
        // extra entries such as McpEval$1 besides McpEval.
        Map<String, ByteArrayOutputStream> classes = new HashMap<>();
        boolean compiled;
        // Only output files are redirected; sources and class path lookups go to the standard
        // manager, which try-with-resources closes once compilation ends.
        try (JavaFileManager files = new ForwardingJavaFileManager<>(compiler.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8)) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + className.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        // computeIfAbsent hands back the same buffer if the compiler opens a
                        // class's output more than once.
                        return classes.computeIfAbsent(className, name -> new ByteArrayOutputStream());
                    }
                };
            }
        }) {
            JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///" + CLASS_NAME + ".java"), JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return source;
                }
            };
            // -proc:none turns off annotation processing, and call() is false when any error was
            // reported.
            compiled = compiler.getTask(null, files, diagnostics, List.of("-classpath", classpath(), "-proc:none"), null, List.of(file)).call();
        }
        if (!compiled) {
            JsonArray errors = new JsonArray();
            for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                if (diagnostic.getKind() != Diagnostic.Kind.ERROR) continue;
                long line = diagnostic.getLineNumber();
                long column = diagnostic.getColumnNumber() - (line == 1 ? head.length() : 0);
                errors.add(JsonUtil.object("line", line, "column", column, "message", diagnostic.getMessage(Locale.ROOT)));
            }
            return JsonUtil.object("ok", false, "phase", "compile", "diagnostics", errors);
        }
        // A new loader per call, so each evaluation defines its own McpEval without clashing with
        // earlier ones. The parent is asked first, and findClass only runs for names it cannot
        // supply.
        ClassLoader loader = new ClassLoader(JavaEvalRuntime.class.getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                ByteArrayOutputStream bytes = classes.get(name);
                if (bytes == null) return super.findClass(name);
                return defineClass(name, bytes.toByteArray(), 0, bytes.size());
            }
        };
        Object value;
        try {
            // run is static, so the receiver is null; anything the snippet throws arrives wrapped
            // in InvocationTargetException.
            value = loader.loadClass(CLASS_NAME).getMethod("run").invoke(null);
        } catch (InvocationTargetException exception) {
            Throwable thrown = exception.getCause();
            // Only the first 20 frames are kept; the list becomes a JSON array of strings through
            // JsonUtil.
            List<String> stack = Arrays.stream(thrown.getStackTrace()).limit(20).map(String::valueOf).toList();
            return JsonUtil.object("ok", false, "phase", "runtime", "exception",
                JsonUtil.object("class", thrown.getClass().getName(), "message", thrown.getMessage(), "stack", stack));
        }
        return JsonUtil.object("ok", true, "mode", mode, "result_class", value == null ? null : value.getClass().getName(),
            "result", render(value));
    }

    // Leaf values as SafeJavaEval shows them; anything else as its text.
    private static Object render(Object value) {
        if (value instanceof ItemStack stack) return MinecraftSnapshot.itemStack(stack);
        if (value instanceof Component component) return component.getString();
        // Plain values pass through for JsonUtil to convert; everything else, collections
        // included, is turned into text, e.g. List.of(1, 2) becomes "[1, 2]".
        boolean plain = value == null || value instanceof JsonElement || value instanceof Boolean
            || value instanceof Number || value instanceof String;
        return plain ? value : String.valueOf(value);
    }

    /**
     * The JVM class path plus the URLs of URL class loaders and the jars or directories holding
     * this mod, Minecraft and Gson, so the code compiles under launchers with their own loaders.
     */
    private static String classpath() {
        // The set drops duplicate entries but keeps first-seen order; the loader walk below stops
        // at the bootstrap loader, which is null.
        Set<String> entries = new LinkedHashSet<>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        for (ClassLoader loader = JavaEvalRuntime.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader urls) {
                for (URL url : urls.getURLs()) add(entries, url);
            }
        }
        for (Class<?> type : List.of(JavaEvalRuntime.class, Minecraft.class, JsonObject.class)) {
            CodeSource source = type.getProtectionDomain().getCodeSource();
            if (source != null && source.getLocation() != null) add(entries, source.getLocation());
        }
        // Splitting an empty java.class.path yields one empty entry, which is removed here.
        entries.remove("");
        return String.join(File.pathSeparator, entries);
    }

    private static void add(Set<String> entries, URL url) {
        try {
            // toURI or Path.of throws for URLs that are not file paths, such as other URI schemes;
            // those entries are skipped.
            entries.add(Path.of(url.toURI()).toString());
        } catch (Exception exception) {
            // Locations that are not plain files cannot go on javac's class path.
        }
    }
}
