// Build helper, run by the JDK from the pom: Maven puts no AAR on a class path, so this copies
// each AAR's classes.jar and libs/*.jar entries into a class folder, and the named AARs' res/ apart,
// each into <res folder>/<aar name>.
// Usage: java UnpackAars.java <folder of .aar files> <class folder> [<res folder> <aar name>...]
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.zip.*;

public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[1]);
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) return;
        for (File aar : aars) {
            String name = aar.getName().substring(0, aar.getName().length() - 4);
            boolean withRes = args.length > 3 && Arrays.asList(args).subList(3, args.length).contains(name);
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (withRes && n.startsWith("res/") && !e.isDirectory()) {
                        InputStream res = zip.getInputStream(e);
                        if (n.equals("res/values/values.xml")) res = withoutLStar(res);
                        copy(res, Paths.get(args[2], name).resolve(n.substring(4)));
                    }
                }
            }
        }
    }

    /**
     * aapt links against Debian's framework-res, which is API 29 and has no android:lStar (API 31):
     * androidx.core's ColorStateListItem styleable names it, so that one line is left out.
     */
    static InputStream withoutLStar(InputStream in) throws IOException {
        String xml = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
            .filter(line -> !line.trim().equals("<attr name=\"android:lStar\"/>"))
            .collect(Collectors.joining("\n", "", "\n"));
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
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
