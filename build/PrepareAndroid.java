// ビルド補助: Mavenが扱えないAARを展開し、aaptでRとリソースapkを作り、Robolectricの設定を書く
// 使い方: java build/PrepareAndroid.java <プロジェクトのディレクトリ>

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    /**
     * Framework resource apk handed to aapt with -I, so that references to platform resources in
     * the app and library res dirs can resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // Project directory comes from the first argument, or the working directory when none is
        // given. It is made absolute so that every path passed to aapt and written to the
        // properties file is absolute.
        Path base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        Path target = base.resolve("target");
        Path classes = target.resolve("aar-classes");
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        Files.createDirectories(gen);
        Files.createDirectories(target.resolve("tmp"));

        // -f overwrites existing outputs, -m puts R.java in package subdirectories under -J, and
        // --auto-add-overlay lets library res dirs add new resources. The app's own manifest and
        // res come first; each AAR with resources appends its own -S below.
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString()));
        // Asset dirs are gathered separately and appended only after every -S entry.
        List<String> assets = new ArrayList<>();
        // Package names of AARs that have resources. They are joined with ':' into
        // --extra-packages so that aapt also writes an R class in each library's package.
        List<String> packages = new ArrayList<>();

        List<Path> aars;
        // Files.list throws if target/aars does not exist, so that directory must be filled before
        // this runs. Sorting keeps the -S order, and so the aapt command, the same between runs.
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // Unpack dir is named after the file without ".aar", e.g. target/aars/foo-1.0.aar goes
            // to target/aar/foo-1.0.
            Path dir = target.resolve("aar").resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            // An existing unpack dir marks the AAR as done, so both unzipping and class extraction
            // are skipped for it. The res and assets checks below still run every time.
            if (!Files.isDirectory(dir)) {
                unzip(aar, dir);
                List<Path> jars = new ArrayList<>();
                jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs"))) {
                    try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                        s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                    }
                }
                // Every jar of every AAR goes into the same aar-classes dir, and a later entry
                // with the same path overwrites an earlier one. classes.jar is checked with exists
                // because it is added without looking.
                for (Path jar : jars) {
                    if (Files.exists(jar)) {
                        unzip(jar, classes);
                    }
                }
            }
            if (notEmpty(dir.resolve("res"))) {
                command.add("-S");
                command.add(dir.resolve("res").toString());
                // Takes the first package="..." found in the manifest. A manifest without one
                // still adds its -S, but no extra package.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), "UTF-8"));
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
            if (notEmpty(dir.resolve("assets"))) {
                assets.add("-A");
                assets.add(dir.resolve("assets").toString());
            }
        }
        command.addAll(assets);
        command.addAll(Arrays.asList("--extra-packages", String.join(":", packages),
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));

        // inheritIO sends aapt's output to this process's console. A nonzero exit aborts before
        // the test config is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Path mirrors the com/android/tools/test_config.properties resource name that Robolectric
        // loads. The keys point it at the manifest, the resources.ap_ that aapt just produced, and
        // the R package.
        Path config = target.resolve("robolectric/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", base.resolve("src/main/AndroidManifest.xml").toString());
        p.setProperty("android_resource_apk", target.resolve("resources.ap_").toString());
        p.setProperty("android_custom_package", "sysatec.nfapplication");
        try (OutputStream out = Files.newOutputStream(config)) {
            p.store(out, null);
        }
    }

    /**
     * True only for a directory holding at least one regular file at any depth. A res dir with
     * only empty subdirs counts as empty and stays off the aapt command.
     */
    static boolean notEmpty(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    /**
     * Extracts every file entry of zip under to, creating parent dirs as needed and replacing
     * existing files. Directory entries are skipped because createDirectories makes them on
     * demand.
     */
    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                if (e.isDirectory()) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
