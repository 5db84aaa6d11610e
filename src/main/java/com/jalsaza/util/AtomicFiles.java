package com.jalsaza.util;

import com.jalsaza.ThoriumSMP;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/*
 * Replaces a file in one step: the content goes to a temporary file in the same folder, is flushed
 * to disk, and is then moved over the target. A reader sees either the old or the new file, never
 * a half-written one. Failures are thrown as they come (an AccessDeniedException stays one, so
 * callers can retry a transient sharing violation) and the temporary file is removed.
 */
public final class AtomicFiles {
    private AtomicFiles() {
    }

    @FunctionalInterface
    public interface WriterAction {
        void write(Writer writer) throws IOException;
    }

    public static void writeString(Path target, String content) throws IOException {
        write(target, writer -> writer.write(content));
    }

    public static void write(Path target, WriterAction action) throws IOException {
        Path absolute = target.toAbsolutePath();
        Path directory = absolute.getParent();
        if (directory != null) {
            Files.createDirectories(directory);
        }
        Path temporary = Files.createTempFile(directory, absolute.getFileName().toString() + ".", ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                 Writer writer = new BufferedWriter(Channels.newWriter(channel, StandardCharsets.UTF_8))) {
                action.write(writer);
                writer.flush();
                channel.force(true);
            }
            move(temporary, absolute);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Keeps a copy of a file that could not be read beside it, so that the next save, written from
     * whatever was loaded, does not erase its content unseen.
     */
    public static void keepUnreadableCopy(Path path) {
        Path copy = path.resolveSibling(path.getFileName() + ".corrupt-" + System.currentTimeMillis());
        try {
            Files.copy(path, copy);
            ThoriumSMP.LOGGER.warn("Kept a copy of the unreadable {} at {}.", path, copy);
        } catch (IOException exception) {
            ThoriumSMP.LOGGER.error("Could not keep a copy of the unreadable {}.", path, exception);
        }
    }

    private static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            // Some file systems cannot rename atomically over an existing file; a plain replace
            // still never leaves a partly written target.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
