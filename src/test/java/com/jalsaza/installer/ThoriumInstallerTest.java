/*
 * Runs the installer's checks without a display. Jars are built on the fly, and each one's
 * self-test runs in a child JVM whose exit code and merged output are checked. The self-test
 * should pass only when it is started with -jar from a jar that holds fabric.mod.json; starting
 * from the class folder or from a jar without that file fails with exit code 1. The folder check
 * is called directly with a missing folder, a folder with the wrong layout, and each kind of
 * folder it should accept.
 */
package com.jalsaza.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer. Only the headless parts run here: --self-test in a child JVM, and the folder check the
 * window's Install button runs first. The download step is never run (no network).
 */
class ThoriumInstallerTest {
    /**
     * Root of the compiled classes, found once from where ThoriumInstaller was loaded; the jar
     * entries and the -cp run both come from it.
     */
    private static final Path CLASSES = classesFolder();

    private static Path classesFolder() {
        try {
            // The code source location is a URL, so toURI turns it into a Path; any failure
            // surfaces as an IllegalStateException while the class initialises.
            return Path.of(ThoriumInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Packs the installer's classes (and fabric.mod.json when asked) into a jar with the mod jar's Main-Class. */
    private static Path jar(Path file, boolean withModJson) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, ThoriumInstaller.class.getName());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file), manifest);
                Stream<Path> files = Files.walk(CLASSES.resolve("com/jalsaza/installer"))) {
            List<Path> entries = new ArrayList<>(files.filter(Files::isRegularFile).toList());
            if (withModJson) entries.add(CLASSES.resolve("fabric.mod.json"));
            for (Path entry : entries) {
                // Entry names are relative to the classes root, with backslashes turned into
                // slashes, because jar entry names use '/' even where paths use '\'.
                out.putNextEntry(new JarEntry(CLASSES.relativize(entry).toString().replace('\\', '/')));
                Files.copy(entry, (OutputStream) out);
                out.closeEntry();
            }
        }
        return file;
    }

    private static String[] run(String... arguments) throws Exception {
        // Uses the java binary of the running JVM, so the child runs on the same Java; headless
        // mode keeps AWT from needing a display.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true"));
        command.addAll(List.of(arguments));
        // Standard error is merged into the output, so the failure messages checked below all
        // appear in one string.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a child that writes a lot cannot stall
        // on a full pipe while the parent waits.
        String output = new String(process.getInputStream().readAllBytes());
        // Index 0 holds the exit code as text and index 1 the full output, which the assertions
        // show as their failure message.
        return new String[] {Integer.toString(process.waitFor()), output};
    }

    @Test
    void selfTestPassesOnlyFromAJarHoldingFabricModJson(@TempDir Path dir) throws Exception {
        String[] fromJar = run("-jar", jar(dir.resolve("thoriumsmp-1.0.0.jar"), true).toString(), "--self-test");
        assertEquals("0", fromJar[0], fromJar[1]);
        assertTrue(fromJar[1].contains("Thorium Nexus installer self-test passed."), fromJar[1]);
        // toRealPath resolves any links in the temporary folder, so the path compares equal to the
        // one the installer prints for its own jar.
        assertTrue(fromJar[1].contains("Installer JAR: " + dir.resolve("thoriumsmp-1.0.0.jar").toRealPath()), fromJar[1]);

        // Started from the class folder instead of a jar, the self-test fails with exit code 1.
        String[] fromClasses = run("-cp", CLASSES.toString(), ThoriumInstaller.class.getName(), "--self-test");
        assertEquals("1", fromClasses[0], fromClasses[1]);
        assertTrue(fromClasses[1].contains("Thorium Nexus installer self-test failed: Run the built Thorium Nexus JAR directly to install it."),
                fromClasses[1]);

        // A jar with the right Main-Class but no fabric.mod.json fails as well, with a message of
        // its own.
        String[] withoutModJson = run("-jar", jar(dir.resolve("bare.jar"), false).toString(), "--self-test");
        assertEquals("1", withoutModJson[0], withoutModJson[1]);
        assertTrue(withoutModJson[1].contains("fabric.mod.json is missing from the executable mod JAR."), withoutModJson[1]);
    }

    /** The check Install runs before anything else; private, so reached by reflection (no display needed). */
    @Test
    void installRefusesAMissingFolderOrOneWithoutLauncherData(@TempDir Path dir) throws Exception {
        // The method is static, which is why each invoke passes null as the receiver.
        Method validate = ThoriumInstaller.class.getDeclaredMethod("validateMinecraftDirectory", Path.class);
        validate.setAccessible(true);
        // Reflection wraps what the method throws in an InvocationTargetException, so the message
        // is read from getCause.
        InvocationTargetException missing = assertThrows(InvocationTargetException.class, () -> validate.invoke(null, dir.resolve("nope")));
        assertEquals("Select an existing Minecraft Launcher folder.", missing.getCause().getMessage());

        Path folder = Files.createDirectories(dir.resolve(".minecraft"));
        // A plain file named versions does not count; a directory is needed.
        Files.writeString(folder.resolve("versions"), "a file, not a folder");
        InvocationTargetException noData = assertThrows(InvocationTargetException.class, () -> validate.invoke(null, folder));
        assertTrue(noData.getCause().getMessage().startsWith("That folder does not look like the official Minecraft Launcher folder."));

        // Either launcher file on its own is enough to pass, and passing means invoke returns
        // without throwing.
        for (String marker : new String[] {"launcher_profiles.json", "launcher_accounts.json"}) {
            Path withMarker = Files.createDirectories(dir.resolve(marker + "-dir"));
            Files.writeString(withMarker.resolve(marker), "{}");
            validate.invoke(null, withMarker);
        }
        // getParent gives the folder v, which holds only an empty versions directory and is still
        // accepted.
        Path withVersions = Files.createDirectories(dir.resolve("v/versions")).getParent();
        validate.invoke(null, withVersions);
    }
}
