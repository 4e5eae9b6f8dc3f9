/*
 * Build step (run by Maven at generate-sources with `java tools/Prep.java <project dir> <build dir>`): Maven
 * can put no AAR on a class path, so this unpacks the AndroidX / Material AARs that
 * dependency:copy-dependencies left in target/aars, compiles the app's and the libraries'
 * resources with Debian's aapt into target/android/app-resources.apk plus R classes, and writes
 * the Robolectric config that points the tests at them.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Prepares class files and a compiled resource package so JVM tests can run Android code. main
 * drives the whole path: unpack copies each AAR's jars into a class directory, and for main AARs
 * it also copies and rewrites res files and records the package and R.txt types. main then runs
 * aapt once over the app res, followed by the library res dirs ordered by rank. Finally it loosens
 * the generated app R, writes one R per library that subclasses it, and writes the test
 * properties. The static base and target are set first in main and used by the rest of it.
 */
public class Prep {
    static final String APP = "com.bravania.app";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Absolute project and build directories taken from the two command-line arguments.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        // The install runs only when aapt or the framework apk is missing; if apt-get exits
        // non-zero, run throws and the build stops.
        if (!new File(FRAMEWORK).exists() || !onPath("aapt"))
            run(List.of("sh", "-c", "apt-get update && apt-get install -y aapt android-framework-res"));
        Path work = target.resolve("android");
        // Clears the res extracted on an earlier run, so files from an AAR that is no longer
        // present never reach aapt.
        deleteTree(work.resolve("res"));
        Map<String, Path> libRes = new TreeMap<>();     // 库包名 → 改写后的 res
        // Package name → resource types read from that library's R.txt, used later to generate its
        // R class.
        Map<String, Set<String>> libTypes = new TreeMap<>();
        for (Path aar : list(target.resolve("aars/main"))) unpack(aar, target.resolve("classes"), work, libRes, libTypes);
        // Test AARs only add jars to test-classes; a null work makes unpack skip their manifest,
        // R.txt and res entries.
        for (Path aar : list(target.resolve("aars/test"))) unpack(aar, target.resolve("test-classes"), null, null, null);

        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m writes R.java into gen as package directories, and --auto-add-overlay lets later -S
        // dirs add resources missing from earlier ones; the app's own res is listed first.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "--min-sdk-version", "24", "--target-sdk-version", "34",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", gen.toString(), "-F", work.resolve("app-resources.apk").toString(),
                "-A", base.resolve("src/main/assets").toString(), "-S", base.resolve("src/main/res").toString()));
        // 依赖方在前：material 覆盖 appcompat，appcompat 覆盖 core。
        List<String> order = new ArrayList<>(libRes.keySet());
        // List.sort is stable, so packages with equal rank keep the TreeMap's alphabetical order:
        // material (0), appcompat (1), others (2), androidx.core (3).
        order.sort(Comparator.comparingInt(Prep::rank));
        for (String p : order) { cmd.add("-S"); cmd.add(libRes.get(p).toString()); }
        run(cmd);

        // 应用 R 的各类型改为可继承，每个库的 R.<type> 是它的空子类（资源都合在应用包里，id 相同）。
        Path appR = gen.resolve(APP.replace('.', '/') + "/R.java");
        // aapt emits the nested type classes as final; removing final on every occurrence lets the
        // library R types below extend them.
        Files.writeString(appR, Files.readString(appR).replace("public static final class ", "public static class "));
        for (Map.Entry<String, Set<String>> e : libTypes.entrySet()) {
            // The app's own package is skipped because aapt already wrote its R.
            if (e.getKey().equals(APP)) continue;
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\npublic final class R {\n");
            // For example, types {attr, id} give R.attr extends com.bravania.app.R.attr and R.id
            // extends com.bravania.app.R.id, so library code reading its own R fields gets the
            // app's ids through inheritance.
            for (String t : e.getValue()) sb.append("  public static class ").append(t).append(" extends ").append(APP).append(".R.").append(t).append(" {}\n");
            Path f = gen.resolve(e.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.append("}\n").toString());
        }

        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + work.resolve("app-resources.apk")
                + "\nandroid_custom_package=" + APP + "\n");
    }

    /**
     * A lower rank is passed to aapt earlier. material and appcompat match by prefix, so their
     * subpackages count too, while androidx.core matches only exactly; a package such as
     * androidx.core.ktx therefore gets 2.
     */
    static int rank(String pkg) {
        if (pkg.startsWith("com.google.android.material")) return 0;
        if (pkg.startsWith("androidx.appcompat")) return 1;
        if (pkg.equals("androidx.core")) return 3;
        return 2;
    }

    /**
     * Reads an AAR in one pass, and its jars are unpacked whether or not work is null. pkg comes
     * from the manifest's package attribute, and types from the second field of each R.txt line
     * with more than two fields. For example, "int attr colorPrimary 0x7f010001" adds attr.
     */
    static void unpack(Path aar, Path classes, Path work, Map<String, Path> libRes, Map<String, Set<String>> libTypes) throws Exception {
        String pkg = null; Set<String> types = new TreeSet<>();
        Path res = null;
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = z.getInputStream(e)) { unzip(in, classes); }
                } else if (work == null) {
                    continue;
                } else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("R.txt")) {
                    for (String line : new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        String[] p = line.trim().split(" ");
                        if (p.length > 2) types.add(p[1]);
                    }
                } else if (n.startsWith("res/") && !e.isDirectory() && !n.contains("-v31/")) {   // API 31 的动态取色 aapt 不认识
                    // The directory is created on the first res entry and named after the AAR
                    // without .aar, so entry res/values/values.xml of foo.aar lands in
                    // res/foo/values/values.xml.
                    if (res == null) res = work.resolve("res").resolve(aar.getFileName().toString().replace(".aar", ""));
                    Path out = res.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    Files.write(out, z.getInputStream(e).readAllBytes());
                }
            }
        }
        // Without a manifest package or any R.txt types, a library gets no R class and is not
        // passed to aapt, though its jars were already unpacked.
        if (work == null || pkg == null || types.isEmpty()) return;
        libTypes.computeIfAbsent(pkg, k -> new TreeSet<>()).addAll(types);
        // If two AARs declare the same package, their types merge, but libRes keeps only the later
        // AAR's res dir.
        if (res != null) { rewrite(res); libRes.put(pkg, res); }
    }

    /** aapt 1 读不了的 AAPT2 写法改成它认得的。 */
    static void rewrite(Path res) throws Exception {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path f : files) {
            String x = Files.readString(f), y = x;
            // For example, <id name="a"/> becomes <item type="id" name="a"/>, format is removed
            // from attrs named android:*, @id/ references become @+id/ so they declare the id, and
            // <dimen name="w">50%</dimen> becomes a fraction item.
            y = y.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                 .replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1")
                 .replace("=\"@id/", "=\"@+id/")
                 .replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            if (!y.equals(x)) Files.writeString(f, y);
            // extractInline parses the file from disk, so it sees the content written just above.
            if (y.contains("<aapt:attr")) extractInline(f);
        }
    }

    /** 内联的 <aapt:attr> 拆成同目录下的独立文件。 */
    static void extractInline(Path f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(f.toFile());
        NodeList list = doc.getElementsByTagNameNS("http://schemas.android.com/aapt", "attr");
        String stem = f.getFileName().toString().replace(".xml", "");
        // Runs backwards because the NodeList is live and shrinks as nodes are removed. The index
        // also names the output, so stem ic_x with two blocks writes ic_x_inline1.xml, then
        // ic_x_inline0.xml.
        for (int i = list.getLength() - 1; i >= 0; i--) {
            Element a = (Element) list.item(i);
            Element child = null;
            // The last element child of the aapt:attr becomes the extracted resource.
            for (Node n = a.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) child = (Element) n;
            String name = stem + "_inline" + i;
            Document sub = dbf.newDocumentBuilder().newDocument();
            Element copy = (Element) sub.importNode(child, true);
            // Declares the android namespace on the new root, since the copied subtree is no
            // longer inside the original document that declared it.
            copy.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", "http://schemas.android.com/apk/res/android");
            sub.appendChild(copy);
            write(sub, f.resolveSibling(name + ".xml"));
            Element parent = (Element) a.getParentNode();
            String attr = a.getAttribute("name");
            // The reference type is the directory name up to its first hyphen, so in drawable-v24
            // the attribute gets @drawable/ic_x_inline0, set under the block's name attribute.
            parent.setAttributeNS("http://schemas.android.com/apk/res/android", attr, "@" + f.getParent().getFileName().toString().split("-")[0] + "/" + name);
            parent.removeChild(a);
        }
        // The original file is written once, after all its blocks have been replaced.
        write(doc, f);
    }

    static void write(Document d, Path out) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.transform(new DOMSource(d), new StreamResult(out.toFile()));
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            // Skips META-INF so jar manifests and signatures don't gather in the class directory;
            // a later jar overwrites same-named classes from an earlier one.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = dir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        // Also searches subdirectories, and sorts by path so the unpack order, and with it which
        // file wins an overwrite, is the same on every run.
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    }

    static boolean onPath(String exe) {
        // Returns true at the first PATH entry that holds an executable file with that name.
        for (String d : System.getenv("PATH").split(File.pathSeparator)) if (new File(d, exe).canExecute()) return true;
        return false;
    }

    static void run(List<String> cmd) throws Exception {
        // The tool's output goes straight to the build log, and a non-zero exit aborts with the
        // full command line in the message.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse path order puts children before their parents, so each directory is already
        // empty when it is deleted.
        try (Stream<Path> s = Files.walk(p)) { for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q); }
    }
}
