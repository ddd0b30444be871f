import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Run by Maven (antrun) before compiling: unpacks each AAR's classes.jar into the class output
 * (test AARs into the test output), compiles the app's res with every AAR's res through aapt into
 * a resource apk, compiles the libraries' R classes (the app's own R.java stays the committed one)
 * and writes com/android/tools/test_config.properties, by which Robolectric finds the app.
 * Args: aapt framework-res.apk src/main buildDir classesDir testClassesDir mainAars testAars
 */
public class AndroidRes {
    static final String APP = "com.taldalor.reelplay";

    public static void main(String[] a) throws Exception {
        String aapt = a[0], framework = a[1];
        Path src = Path.of(a[2]), work = Path.of(a[3], "android"), classes = Path.of(a[4]), testClasses = Path.of(a[5]);
        List<Path> mainAars = paths(a[6]), testAars = paths(a[7]);
        Path manifest = src.resolve("AndroidManifest.xml"), res = src.resolve("res"), apk = work.resolve("resources.ap_");
        String key = mainAars + "|" + testAars, props = "com/android/tools/test_config.properties";
        Path stamp = work.resolve("stamp"), mainMark = classes.resolve(".aars"), testMark = testClasses.resolve(".aars");
        if (Files.exists(stamp) && Files.exists(classes.resolve(props)) && key.equals(read(mainMark)) && key.equals(read(testMark))
                && newest(List.of(res, manifest)) < Files.getLastModifiedTime(stamp).toMillis()) {
            return;
        }
        delete(work);
        Path gen = work.resolve("gen");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "-M", manifest.toString(),
                "-I", framework, "-S", res.toString(), "-J", gen.toString(), "-F", apk.toString()));
        Set<String> pkgs = new TreeSet<>();
        int n = 0;
        for (Path aar : concat(mainAars, testAars)) {
            Path out = mainAars.contains(aar) ? classes : testClasses, libRes = work.resolve("lib" + (n++));
            boolean hasRes = false;
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(z.getInputStream(e), out);
                    } else if (name.startsWith("res/")) {
                        Path f = libRes.resolve(name);
                        Files.createDirectories(f.getParent());
                        byte[] b = z.getInputStream(e).readAllBytes();
                        if (name.endsWith(".xml")) b = fix(new String(b, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Files.write(f, b);
                        hasRes = true;
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkgs.add(m.group(1));
                    }
                }
            }
            if (hasRes) cmd.addAll(List.of("-S", libRes.resolve("res").toString()));
        }
        pkgs.remove(APP);
        cmd.addAll(List.of("--extra-packages", String.join(":", pkgs)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Files.delete(gen.resolve(APP.replace('.', '/')).resolve("R.java"));
        List<String> rs = new ArrayList<>();
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path r : s.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList())) {
                String t = Files.readString(r);
                // framework-res here predates android:lStar: point the library's index at app:lStar.
                t = t.replaceFirst("(public static final int ColorStateListItem_lStar\\s*=\\s*\\d+;)",
                        "$1 public static final int ColorStateListItem_android_lStar=ColorStateListItem_lStar;");
                Files.writeString(r, t);
                rs.add(r.toString());
            }
        }
        List<String> jc = new ArrayList<>(List.of("-nowarn", "-proc:none", "--release", "17", "-d", classes.toString()));
        jc.addAll(rs);
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, jc.toArray(new String[0])) != 0)
            throw new IllegalStateException("javac of R classes failed");
        Path cfg = classes.resolve(props);
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_resource_apk=" + esc(apk) + "\nandroid_merged_manifest=" + esc(manifest)
                + "\nandroid_custom_package=" + APP + "\n");
        Files.writeString(mainMark, key);
        Files.createDirectories(testClasses);
        Files.writeString(testMark, key);
        Files.writeString(stamp, key);
    }

    /** Debian's aapt rejects <id name="x"/>; its framework-res has no android:lStar. */
    static String fix(String x) {
        x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
        x = x.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
        return x.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path f = out.resolve(e.getName());
            Files.createDirectories(f.getParent());
            if (e.getName().startsWith("META-INF/services/")) Files.write(f, z.readAllBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            else Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static List<Path> paths(String s) {
        return Arrays.stream(s.split(File.pathSeparator)).filter(x -> !x.isBlank()).map(Path::of).collect(Collectors.toList());
    }

    static List<Path> concat(List<Path> x, List<Path> y) {
        List<Path> r = new ArrayList<>(x);
        r.addAll(y);
        return r;
    }

    static String read(Path p) throws IOException {
        return Files.exists(p) ? Files.readString(p) : null;
    }

    static long newest(List<Path> roots) throws IOException {
        long t = 0;
        for (Path r : roots) {
            try (Stream<Path> s = Files.walk(r)) {
                for (Path f : s.collect(Collectors.toList())) t = Math.max(t, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return t;
    }

    static String esc(Path p) {
        return p.toAbsolutePath().toString().replace("\\", "\\\\").replace(":", "\\:");
    }

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
