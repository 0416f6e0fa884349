/*
 * Part of the Windows receiving client stand-in (see WindowsPeer): the shared Documents folder as
 * the PC sees it, as plain files. A write goes to a temporary name first and is then renamed, so the
 * tablet never reads half a file under the real name.
 */
package cn.seldanex.windows;

import cn.seldanex.link.Mailbox;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public final class PlainFolder implements Mailbox.Folder {
    private final File directory;

    public PlainFolder(File directory) { this.directory = directory; }

    @Override public List<Mailbox.Entry> list() throws IOException {
        File[] files = directory.listFiles(file -> file.isFile() && !file.getName().endsWith(".part"));
        if (files == null) throw new IOException("folder unavailable: " + directory);
        List<Mailbox.Entry> entries = new ArrayList<>();
        for (File file : files) entries.add(new Mailbox.Entry(file.getName(), file.length()));
        return entries;
    }

    @Override public byte[] read(String name, int maximum) throws IOException {
        File file = new File(directory, name);
        if (!file.isFile()) throw new FileNotFoundException(name);
        if (file.length() > maximum) throw new IOException("file over limit: " + name);
        return Files.readAllBytes(file.toPath());
    }

    @Override public void write(String name, byte[] value) throws IOException {
        File part = new File(directory, name + ".part");
        Files.write(part.toPath(), value);
        Files.move(part.toPath(), new File(directory, name).toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
    }

    @Override public void delete(String name) throws IOException {
        Files.deleteIfExists(new File(directory, name).toPath());
    }
}
