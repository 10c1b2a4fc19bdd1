/*
 * Build helper (JDK only, run by Maven as a single-file program): unpacks the AAR dependencies, puts their classes
 * on the class path, and compiles the app's resources together with theirs through aapt so that every R exists.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.*;

public class AarTool {

    /**
     * Captures the first package attribute value in the manifest, allowing spaces around the
     * equals sign.
     */
    private static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
    /**
     * Matches only the self-closing form whose sole attribute is name, so an id tag with other
     * attributes or a body is left unchanged.
     */
    private static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        // Arguments come in "--key value" pairs; substring(2) drops the two leading dashes, so
        // "--out target/aar" gives the key "out", a repeated key keeps its last value and an
        // unpaired trailing argument is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            opt.put(args[i].substring(2), args[i + 1]);
        }
        Path out = Paths.get(opt.get("out"));
        Path classes = Paths.get(opt.get("classes"));
        Files.createDirectories(classes);
        // The list file holds AAR paths joined by the platform path separator; trim drops a
        // trailing newline, and an empty file means no AARs.
        String list = new String(Files.readAllBytes(Paths.get(opt.get("aars"))), StandardCharsets.UTF_8).trim();
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        for (String aar : list.isEmpty() ? new String[0] : list.split(File.pathSeparator)) {
            // For example "/repo/foo-1.0.aar" unpacks into out/foo-1.0, so two AARs with the same
            // file name share one folder.
            String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = out.resolve(name);
            unzip(Files.newInputStream(Paths.get(aar)), dir);
            Path jar = dir.resolve("classes.jar");
            if (Files.exists(jar)) {
                // Classes from every jar land in one folder, and a later class with the same path
                // replaces an earlier one.
                unzipClasses(jar, classes);
            }
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (DirectoryStream<Path> jars = Files.newDirectoryStream(libs, "*.jar")) {
                    for (Path lib : jars) {
                        unzipClasses(lib, classes);
                    }
                }
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                // The rewrite happens in place before the folder is listed, so aapt only reads
                // rewritten files.
                rewriteIdTags(res);
                resDirs.add(res);
            }
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = PACKAGE.matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
                if (m.find()) {
                    // The linked set keeps first-seen order and drops a package named by more than
                    // one AAR.
                    packages.add(m.group(1));
                }
            }
        }
        // Without --aapt the run only unpacks and collects classes.
        if (opt.containsKey("aapt")) {
            runAapt(opt, out, resDirs, packages);
        }
    }

    private static void runAapt(Map<String, String> opt, Path out, List<Path> resDirs, Set<String> packages)
            throws Exception {
        Path gen = Paths.get(opt.get("gen"));
        Path apk = Paths.get(opt.get("apk"));
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());
        // The app's own res folder is passed first and each AAR's res follows in list order; -m
        // with -J writes the R sources under gen.
        List<String> cmd = new ArrayList<>(Arrays.asList(opt.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "-M", opt.get("manifest"), "-I", opt.get("framework"), "-J", gen.toString(), "-F", apk.toString(),
                "-S", opt.get("res")));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        if (opt.containsKey("assets") && Files.isDirectory(Paths.get(opt.get("assets")))) {
            cmd.add("-A");
            cmd.add(opt.get("assets"));
        }
        // With --extra-packages aapt also writes an R class for each library package, joined here
        // with colons.
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        // The saved command joins its arguments with spaces and no quoting, so it serves for
        // reading rather than rerunning.
        Files.write(out.resolve("aapt-command.txt"), String.join(" ", cmd).getBytes(StandardCharsets.UTF_8));
        // The aapt output goes to this process's own streams, and waitFor blocks until aapt exits.
        int code = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (code != 0) {
            throw new IllegalStateException("aapt failed with exit code " + code);
        }
    }

    /** aapt 1 knows only <item type="id" name="x"/>, not the newer <id name="x"/>. */
    private static void rewriteIdTags(Path res) throws IOException {
        // Only folders named values or values-something are scanned, and only the XML files
        // directly inside them.
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res, "values*")) {
            for (Path values : dirs) {
                try (DirectoryStream<Path> files = Files.newDirectoryStream(values, "*.xml")) {
                    for (Path file : files) {
                        String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                        String fixed = ID_TAG.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
                        // A file is written back only when a tag was replaced.
                        if (!fixed.equals(xml)) {
                            Files.write(file, fixed.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        }
    }

    private static void unzipClasses(Path jar, Path classes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            unzip(zip, classes, true);
        }
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            unzip(zip, dir, false);
        }
    }

    private static void unzip(ZipInputStream zip, Path dir, boolean classesOnly) throws IOException {
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            // In class mode only .class entries outside META-INF are kept, so resources and
            // versioned classes under META-INF are skipped.
            if (e.isDirectory() || (classesOnly && (!e.getName().endsWith(".class")
                    || e.getName().startsWith("META-INF/")))) {
                continue;
            }
            Path target = dir.resolve(e.getName()).normalize();
            // An entry whose normalized path leads outside dir, such as "../x", is skipped.
            if (!target.startsWith(dir)) {
                continue;
            }
            Files.createDirectories(target.getParent());
            // Copying from the zip stream reads just the current entry up to its end.
            Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
