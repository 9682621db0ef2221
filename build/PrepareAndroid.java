import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The Android part of a Maven build that has no Android SDK and no Gradle.
 * Run by exec-maven-plugin in generate-sources as a JDK single-file program:
 *
 *   java build/PrepareAndroid.java key=value ...
 *
 * 1. unpacks each AAR (listed, in Maven's order, by dependency:build-classpath) into work/NAME/,
 *    rewriting the few things Debian's aapt (v1) rejects in AAR values files (normalizeRes),
 * 2. copies the classes of its classes.jar and libs/*.jar into target/classes (test-only AARs:
 *    target/test-classes), since Maven puts no AAR on a class path,
 * 3. merges the AARs' manifests into the app's (permissions and application components),
 * 4. runs Debian's aapt over the app's res/ plus every AAR's res/ (app first, then the AARs in
 *    Maven's order: the first match wins) plus a generated ids.xml, against the API 29
 *    framework-res.apk, writing R.java for the app package and one for each AAR package that
 *    has resources or a non-empty R.txt (rClasses=stubs: empty subclasses of the app's R;
 *    full: aapt --extra-packages), and the resource apk (.ap_),
 * 5. writes com/android/tools/test_config.properties for Robolectric (binary resources).
 * Unpacked AARs and copied classes are reused while the AAR file is unchanged; after changing
 * dependency versions run `mvn clean` so no class of an old version stays in target/classes.
 */
public class PrepareAndroid {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";

    static Map<String, String> opts = new LinkedHashMap<>();

    static String opt(String key) {
        String v = opts.get(key);
        if (v == null) throw new IllegalArgumentException("missing argument " + key + "=...");
        return v;
    }

    static Path path(String key) {
        return Paths.get(opt(key)).toAbsolutePath().normalize();
    }

    record Aar(Path file, String name, Path dir, String pkg) {
        Path res() { return dir.resolve("res"); }
        boolean hasRes() throws IOException {
            if (!Files.isDirectory(res())) return false;
            try (Stream<Path> s = Files.list(res())) { return s.findAny().isPresent(); }
        }
        /** Its classes may use an R of its package: it has resources, or its R.txt lists some. */
        boolean needsR() throws IOException {
            Path rTxt = dir.resolve("R.txt");
            return hasRes() || (Files.exists(rTxt) && Files.size(rTxt) > 0);
        }
    }

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int i = a.indexOf('=');
            if (i < 0) throw new IllegalArgumentException("expected key=value, got " + a);
            opts.put(a.substring(0, i), a.substring(i + 1));
        }
        long start = System.nanoTime();
        if (opts.containsKey("stagedSrc")) stageSources();
        Path work = path("work");
        Path localRepo = path("localRepo");
        Files.createDirectories(work);

        List<Aar> mainAars = unpackAll(readList(path("mainAars")), work, localRepo, path("classes"));
        List<Aar> testAars = unpackAll(readList(path("testAars")), work, localRepo, path("testClasses"));

        String appPkg = opt("package");
        Path mergedManifest = path("mergedManifest");
        mergeManifests(path("manifest"), mainAars, appPkg, mergedManifest);

        runAapt(mainAars, appPkg, mergedManifest);

        Path testConfig = path("testConfig");
        Files.createDirectories(testConfig.getParent());
        String props = "android_merged_manifest=" + mergedManifest + "\n"
                + "android_resource_apk=" + path("apk") + "\n"
                + "android_custom_package=" + appPkg + "\n";
        Files.writeString(testConfig, props, StandardCharsets.UTF_8);

        System.out.printf("[android] %d main AARs, %d test AARs, resources in %s (%.1f s)%n",
                mainAars.size(), testAars.size(), path("apk").getFileName(), (System.nanoTime() - start) / 1e9);
    }

    /**
     * Copies the Java and Kotlin sources into stagedSrc, leaving out the pom's exclude list
     * (paths or globs relative to javaSrc, one per line or comma-separated) and extraExcludes
     * (the same, from the command line): both compilers then read the same set of files.
     */
    static void stageSources() throws IOException {
        Path src = path("javaSrc");
        Path staged = path("stagedSrc");
        List<java.nio.file.PathMatcher> excluded = new ArrayList<>();
        for (String list : new String[] {opts.getOrDefault("excludes", ""), opts.getOrDefault("extraExcludes", "")}) {
            for (String e : list.split("[,\\s]+")) {
                if (!e.isBlank()) excluded.add(src.getFileSystem().getPathMatcher("glob:" + e.trim()));
            }
        }
        Set<Path> kept = new LinkedHashSet<>();
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                Path rel = src.relativize(f);
                if (excluded.stream().anyMatch(m -> m.matches(rel))) continue;
                kept.add(rel);
                Path to = staged.resolve(rel);
                if (Files.exists(to) && Files.size(to) == Files.size(f)
                        && Files.getLastModifiedTime(to).equals(Files.getLastModifiedTime(f))) continue;
                Files.createDirectories(to.getParent());
                Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        if (Files.isDirectory(staged)) {
            try (Stream<Path> s = Files.walk(staged)) {
                for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                    if (!kept.contains(staged.relativize(f))) Files.delete(f);
                }
            }
        }
        System.out.printf("[android] %d source files staged in %s%n", kept.size(), staged);
    }

    static List<Path> readList(Path listFile) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(listFile)) return out;
        String s = Files.readString(listFile).trim();
        if (s.isEmpty()) return out;
        for (String p : s.split(java.io.File.pathSeparator)) {
            if (!p.isBlank()) out.add(Paths.get(p.trim()));
        }
        return out;
    }

    /** group.artifact from the local repository layout, else the file name. */
    static String nameOf(Path aar, Path localRepo) {
        if (aar.startsWith(localRepo)) {
            Path rel = localRepo.relativize(aar);
            int n = rel.getNameCount();
            if (n >= 4) {
                String group = rel.subpath(0, n - 3).toString().replace(java.io.File.separatorChar, '.');
                return group + "_" + rel.getName(n - 3);
            }
        }
        String f = aar.getFileName().toString();
        return f.endsWith(".aar") ? f.substring(0, f.length() - 4) : f;
    }

    static List<Aar> unpackAll(List<Path> files, Path work, Path localRepo, Path classesDir) throws Exception {
        List<Aar> out = new ArrayList<>();
        Files.createDirectories(classesDir);
        for (Path f : files) {
            String name = nameOf(f, localRepo);
            Path dir = work.resolve(name);
            Path stamp = dir.resolve(".unpacked-from");
            String stampText = f + " " + Files.size(f) + " " + Files.getLastModifiedTime(f).toMillis()
                    + " normalizeRes=" + opts.getOrDefault("normalizeRes", "true")
                    + " dropResAboveApi=" + opts.getOrDefault("dropResAboveApi", "");
            if (!Files.exists(stamp) || !Files.readString(stamp).equals(stampText)) {
                deleteTree(dir);
                Files.createDirectories(dir);
                try (ZipFile zip = new ZipFile(f.toFile())) {
                    var en = zip.entries();
                    while (en.hasMoreElements()) {
                        ZipEntry e = en.nextElement();
                        if (e.isDirectory()) continue;
                        Path to = dir.resolve(e.getName()).normalize();
                        if (!to.startsWith(dir)) throw new IOException("bad entry " + e.getName() + " in " + f);
                        Files.createDirectories(to.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                if (Boolean.parseBoolean(opts.getOrDefault("normalizeRes", "true"))) normalizeRes(dir.resolve("res"));
                String maxApi = opts.getOrDefault("dropResAboveApi", "");
                if (!maxApi.isBlank()) dropResAbove(dir.resolve("res"), Integer.parseInt(maxApi.trim()));
                Files.writeString(stamp, stampText);
            }
            // classes.jar and libs/*.jar -> class directory
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
                }
            }
            // a marker in the class directory says which AAR file its classes came from
            Path marker = classesDir.resolve("META-INF/aar-classes").resolve(name);
            if (!Files.exists(marker) || !Files.readString(marker).equals(stampText)) {
                for (Path jar : jars) extractClasses(jar, classesDir);
                Files.createDirectories(marker.getParent());
                Files.writeString(marker, stampText);
            }

            String pkg = null;
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                pkg = parse(manifest).getDocumentElement().getAttribute("package");
            }
            out.add(new Aar(f, name, dir, pkg));
        }
        return out;
    }

    static final java.util.regex.Pattern ATTR_TAG = java.util.regex.Pattern.compile("<attr\\b[^>]*>");

    /**
     * Rewrites what Debian's aapt (v1) rejects in AAR values files though aapt2 accepts it:
     * the short form {@code <id name="x"/>} becomes {@code <item type="id" name="x"/>}, and a
     * framework attribute re-declared with a format inside a declare-styleable
     * ({@code <attr format="float" name="android:alpha"/>}) loses the format.
     */
    static void normalizeRes(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).toList();
        }
        for (Path f : files) {
            String in = Files.readString(f, StandardCharsets.UTF_8);
            String out = in.replaceAll("<id(\\s)", "<item type=\"id\"$1").replace("</id>", "</item>");
            var m = ATTR_TAG.matcher(out);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String tag = m.group();
                if (tag.contains("name=\"android:")) tag = tag.replaceAll("\\sformat=\"[^\"]*\"", "");
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(tag));
            }
            m.appendTail(sb);
            out = sb.toString();
            if (!out.equals(in)) Files.writeString(f, out, StandardCharsets.UTF_8);
        }
    }

    static final java.util.regex.Pattern API_QUALIFIER = java.util.regex.Pattern.compile("-v(\\d+)(?:-|$)");

    /**
     * Opt-in (dropResAboveApi=29): deletes an AAR's res/xxx-vNN folders for NN above the
     * framework aapt links against; they may name framework resources it lacks
     * (material 1.6's values-v31 uses @android:color/system_neutral1_1000). On such an SDK
     * Robolectric then uses the unversioned resources instead.
     */
    static void dropResAbove(Path res, int maxApi) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.list(res)) {
            for (Path d : (Iterable<Path>) s::iterator) {
                var m = API_QUALIFIER.matcher(d.getFileName().toString());
                if (m.find() && Integer.parseInt(m.group(1)) > maxApi) deleteTree(d);
            }
        }
    }

    static void extractClasses(Path jar, Path classesDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                String n = e.getName();
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
                Path to = classesDir.resolve(n).normalize();
                if (!to.startsWith(classesDir)) throw new IOException("bad entry " + n + " in " + jar);
                Files.createDirectories(to.getParent());
                Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static Document parse(Path xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(xml.toFile());
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element el && (tag == null || el.getTagName().equals(tag))) out.add(el);
        }
        return out;
    }

    static String fullName(String name, String pkg) {
        if (name == null || name.isEmpty() || pkg == null) return name;
        if (name.startsWith(".")) return pkg + name;
        if (!name.contains(".")) return pkg + "." + name;
        return name;
    }

    /**
     * A small manifest merger: permissions and the application's components (activity, service,
     * receiver, provider, meta-data, ...) of each AAR are added to the app's manifest unless it
     * already declares them; for a component declared twice, meta-data is merged (the
     * androidx.startup InitializationProvider). ${applicationId} is replaced, tools:* dropped.
     */
    static void mergeManifests(Path appManifest, List<Aar> aars, String appPkg, Path out) throws Exception {
        Document doc = parse(appManifest);
        Element root = doc.getDocumentElement();
        List<Element> apps = children(root, "application");
        Element app = apps.isEmpty() ? (Element) root.appendChild(doc.createElement("application")) : apps.get(0);

        Set<String> perms = new LinkedHashSet<>();
        for (Element p : children(root, "uses-permission")) perms.add(p.getAttributeNS(ANDROID_NS, "name"));
        Map<String, Element> components = new LinkedHashMap<>();
        for (Element c : children(app, null)) {
            components.put(c.getTagName() + " " + fullName(c.getAttributeNS(ANDROID_NS, "name"), appPkg), c);
        }

        for (Aar aar : aars) {
            Path m = aar.dir().resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            Element libRoot = parse(m).getDocumentElement();
            for (Element p : children(libRoot, "uses-permission")) {
                String name = p.getAttributeNS(ANDROID_NS, "name");
                if (perms.add(name)) {
                    Element imported = (Element) doc.importNode(p, true);
                    app.getParentNode().insertBefore(imported, app);
                }
            }
            for (Element libApp : children(libRoot, "application")) {
                for (Element c : children(libApp, null)) {
                    Element imported = (Element) doc.importNode(c, true);
                    String name = imported.getAttributeNS(ANDROID_NS, "name");
                    boolean isClass = !imported.getTagName().equals("meta-data") && !imported.getTagName().equals("property");
                    if (!name.isEmpty() && isClass) imported.setAttributeNS(ANDROID_NS, "android:name", fullName(name, aar.pkg()));
                    String key = imported.getTagName() + " " + imported.getAttributeNS(ANDROID_NS, "name");
                    Element existing = components.get(key);
                    if (existing == null) {
                        app.appendChild(imported);
                        components.put(key, imported);
                    } else {
                        Set<String> have = new LinkedHashSet<>();
                        for (Element md : children(existing, "meta-data")) have.add(md.getAttributeNS(ANDROID_NS, "name"));
                        for (Element md : children(imported, "meta-data")) {
                            if (have.add(md.getAttributeNS(ANDROID_NS, "name"))) existing.appendChild(md.cloneNode(true));
                        }
                    }
                }
            }
        }
        cleanup(root, appPkg);
        stripBlankText(root);
        Files.createDirectories(out.getParent());
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        try (OutputStream os = Files.newOutputStream(out)) {
            t.transform(new DOMSource(doc), new StreamResult(os));
        }
    }

    static void stripBlankText(Node n) {
        for (Node c = n.getFirstChild(); c != null; ) {
            Node next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getTextContent().isBlank()) n.removeChild(c);
            else stripBlankText(c);
            c = next;
        }
    }

    /** Drop tools:* attributes and replace ${applicationId}. */
    static void cleanup(Element e, String appPkg) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if (TOOLS_NS.equals(a.getNamespaceURI())
                    || ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()) && TOOLS_NS.equals(a.getValue()))) {
                e.removeAttributeNode(a);
            } else if (a.getValue().contains("${applicationId}")) {
                a.setValue(a.getValue().replace("${applicationId}", appPkg));
            }
        }
        for (Element c : children(e, null)) cleanup(c, appPkg);
    }

    static void runAapt(List<Aar> aars, String appPkg, Path manifest) throws Exception {
        Path rDir = path("rDir");
        Path apk = path("apk");
        Path symbols = path("symbolsDir");
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Files.createDirectories(symbols);
        Files.createDirectories(apk.getParent());

        List<String> cmd = new ArrayList<>(List.of(opt("aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(),
                "-I", path("framework").toString(),
                "-J", rDir.toString(),
                "--output-text-symbols", symbols.toString(),
                "-F", apk.toString()));
        if (!opts.getOrDefault("aaptExtra", "").isBlank()) {
            cmd.addAll(List.of(opts.get("aaptExtra").trim().split("\\s+")));
        }
        cmd.add("-S");
        cmd.add(path("res").toString());
        Set<String> extra = new LinkedHashSet<>();
        for (Aar aar : aars) {
            if (aar.hasRes()) {
                cmd.add("-S");
                cmd.add(aar.res().toString());
            }
            if (aar.needsR() && aar.pkg() != null && !aar.pkg().isEmpty() && !aar.pkg().equals(appPkg)) {
                extra.add(aar.pkg());
            }
        }
        boolean stubs = "stubs".equals(opts.getOrDefault("rClasses", "full"));
        if (!extra.isEmpty() && !stubs) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", extra));
        }
        // aapt (v1) fails on a forward reference (@id/x used above the @+id/x that declares it,
        // as in material's layouts): declare every @+id of every res dir up front, lowest priority.
        Path idsRes = symbols.resolve("ids-res");
        Path idsXml = idsRes.resolve("values").resolve("ids.xml");
        Files.createDirectories(idsXml.getParent());
        Set<String> ids = new java.util.TreeSet<>();
        collectIds(path("res"), ids);
        for (Aar aar : aars) collectIds(aar.res(), ids);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) x.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(idsXml, x.append("</resources>\n").toString(), StandardCharsets.UTF_8);
        cmd.add("-S");
        cmd.add(idsRes.toString());

        Path assets = Paths.get(opt("assets"));
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toAbsolutePath().toString());
        }
        Files.writeString(symbols.resolve("aapt-command.txt"), String.join("\n", cmd) + "\n");
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) {
            throw new IllegalStateException("aapt failed (exit " + rc + "); command in " + symbols.resolve("aapt-command.txt"));
        }
        if (stubs) stubLibraryRs(rDir, appPkg, extra);
    }

    /**
     * rClasses=stubs: instead of aapt's full copy of R per AAR package (each with every merged
     * resource), the app's R gets non-final nested classes and each library R is a set of empty
     * subclasses of them. Library bytecode (getstatic androidx/appcompat/R$attr.x) resolves the
     * inherited field at run time; source code can still name androidx.appcompat.R.attr.x.
     */
    static void stubLibraryRs(Path rDir, String appPkg, Set<String> libs) throws IOException {
        Path appR = rDir.resolve(appPkg.replace('.', '/')).resolve("R.java");
        String src = Files.readString(appR, StandardCharsets.UTF_8);
        var nested = java.util.regex.Pattern.compile("public static final class (\\w+) \\{").matcher(src);
        List<String> kinds = new ArrayList<>();
        while (nested.find()) kinds.add(nested.group(1));
        Files.writeString(appR, src.replaceAll("public static final class (\\w+) \\{", "public static class $1 {"),
                StandardCharsets.UTF_8);
        for (String lib : libs) {
            StringBuilder b = new StringBuilder("/* Generated by PrepareAndroid (rClasses=stubs). */\n");
            b.append("package ").append(lib).append(";\n\npublic final class R {\n    private R() {}\n");
            for (String k : kinds) {
                b.append("    public static final class ").append(k).append(" extends ")
                        .append(appPkg).append(".R.").append(k).append(" { private ").append(k).append("() {} }\n");
            }
            Path out = rDir.resolve(lib.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, b.append("}\n").toString(), StandardCharsets.UTF_8);
        }
    }

    static final java.util.regex.Pattern PLUS_ID = java.util.regex.Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");

    static void collectIds(Path res, Set<String> ids) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).toList();
        }
        for (Path f : files) {
            var m = PLUS_ID.matcher(Files.readString(f, StandardCharsets.UTF_8));
            while (m.find()) ids.add(m.group(1));
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
