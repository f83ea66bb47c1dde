import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Puts the classes of each AAR that Maven copied (one folder per scope) on the class path:
 * classes.jar and libs/*.jar are unzipped into the main classes, test-scope AARs into the test
 * classes. Maven itself leaves AARs off the class path.
 */
public class UnpackAars {
  public static void main(String[] args) throws IOException {
    Path aars = Paths.get(args[0]);
    if (!Files.isDirectory(aars)) return;
    try (DirectoryStream<Path> scopes = Files.newDirectoryStream(aars)) {
      for (Path scope : scopes) {
        Path into = Paths.get(scope.getFileName().toString().equals("test") ? args[2] : args[1]);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(scope, "*.aar")) {
          for (Path aar : files) unpack(aar, into);
        }
      }
    }
  }

  static void unpack(Path aar, Path into) throws IOException {
    try (ZipFile zip = new ZipFile(aar.toFile())) {
      for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
        String name = entry.getName();
        if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
          try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry))) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
              if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
              Path target = into.resolve(e.getName()).normalize();
              if (!target.startsWith(into.normalize())) continue;
              Files.createDirectories(target.getParent());
              Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
            }
          }
        }
      }
    }
  }
}
