// Stand-in for the host platform's file service: files are kept in the run's temp folder; a URL is a file path (absolute, or relative to that folder).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileService {
    private static Path folder;

    /** The run's temp folder, made on first use. */
    public static synchronized Path folder() {
        try {
            if (folder == null) {
                folder = Files.createTempDirectory("hsas-files");
            }
            return folder;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Path resolve(String url) {
        Path p = Paths.get(url);
        return p.isAbsolute() ? p : folder().resolve(url);
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(resolve(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the bytes under the name in the temp folder and returns the file's URL. */
    public String upload(String name, byte[] bytes) {
        try {
            Path file = folder().resolve(name);
            Files.write(file, bytes);
            return file.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
