// Build helper, run by the JDK from the pom: Maven puts no AAR on a class path, so this copies
// each AAR's classes.jar and libs/*.jar entries into a class folder, and one AAR's res/ apart.
// Usage: java UnpackAars.java <folder of .aar files> <class folder> [<aar name prefix> <res folder>]
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[1]);
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) return;
        for (File aar : aars) {
            boolean withRes = args.length > 3 && aar.getName().startsWith(args[2]);
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (withRes && n.startsWith("res/") && !e.isDirectory()) {
                        copy(zip.getInputStream(e), Paths.get(args[3]).resolve(n.substring(4)));
                    }
                }
            }
        }
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (!e.isDirectory() && !e.getName().equals("META-INF/MANIFEST.MF")) {
                    copy(jar, dest.resolve(e.getName()));
                }
            }
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
