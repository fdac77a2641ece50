/*
 * Prepares the Android parts of a plain Maven build from two AAR list files under target. AARs are
 * unpacked and their resources rewritten only when the list contents change, which a stamp file
 * records. aapt then packages all resources and emits a merged symbol table, and per-library R
 * classes are generated from that table. State flows through static paths that main sets first, so
 * key and isSupport work only after main has set repo. The support-then-others order is fixed once
 * in libs and reused for attr de-duplication, the aapt -S list and R generation.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step run by Maven in generate-sources (java build/AndroidPrep.java BASEDIR REPO ANDROID_ALL_JAR).
 * Maven puts no AAR on a class path, so this
 * 1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes),
 *    taking android/support/** only from com.android.support AARs and androidx/** only from androidx AARs;
 * 2. copies the AARs' res/ with the fix-ups Debian's aapt (v1) needs: aapt2-style <id/> items, attrs defined again
 *    by a later library made references, androidx layouts that share a support layout's name renamed;
 * 3. runs aapt over the app's res/ (first), the support AARs, then the androidx ones, writing target/resources.ap_
 *    and the merged R.txt;
 * 4. writes each library package's R.java from that library's own R.txt with the merged ids;
 * 5. writes Robolectric's com/android/tools/test_config.properties.
 */
public class AndroidPrep {
    /**
     * Set at the start of main: base is the project directory, target is base/target, and repo is
     * the local Maven repository that every AAR path must lie under for key to work.
     */
    static Path base, target, repo;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        repo = Paths.get(args[1]).toAbsolutePath();
        target = base.resolve("target");
        List<Path> runtime = aars(target.resolve("aars-runtime.txt"));
        List<Path> test = aars(target.resolve("aars-test.txt"));
        // An AAR needed both at runtime and in tests is unpacked once, into target/classes, which
        // the Maven test class path also includes.
        test.removeAll(runtime);

        Path aarDir = target.resolve("aar");
        // The stamp is the two sorted path lists as text, e.g. [/r/a.aar, /r/b.aar]|[]. Adding or
        // removing an AAR, or changing a version (which changes its path), alters the stamp and
        // forces a full re-unpack.
        String stamp = runtime + "|" + test;
        Path stampFile = aarDir.resolve("stamp.txt");
        boolean fresh = !Files.exists(stampFile) || !Files.readString(stampFile).equals(stamp);
        if (fresh) {
            // The aar directory is wiped first so the res fix-ups below always start from the
            // AARs' original files, not files rewritten by an earlier run.
            deleteTree(aarDir);
            for (Path aar : runtime) unpack(aar, aarDir.resolve(key(aar)), target.resolve("classes"));
            for (Path aar : test) unpack(aar, aarDir.resolve(key(aar)), target.resolve("test-classes"));
        }

        // Resource order: support world first, then androidx and the rest.
        List<Path> libs = new ArrayList<>();
        // Two stable passes: support AARs first, the rest after, each keeping the sorted order
        // that aars produced.
        runtime.stream().filter(a -> isSupport(a)).forEach(libs::add);
        runtime.stream().filter(a -> !isSupport(a)).forEach(libs::add);
        // Maps an original layout name to its new name. It is built from scratch on a fresh run;
        // otherwise it is reloaded from layout-renames.txt, because once the files are renamed
        // they no longer show which names collided.
        Map<String, String> layoutRenames = new HashMap<>();
        if (fresh) {
            Set<String> supportLayouts = new HashSet<>();
            // All support layout names are gathered before any renaming, so a collision is found
            // whichever support library holds the name.
            for (Path aar : libs) if (isSupport(aar)) supportLayouts.addAll(layouts(aarDir.resolve(key(aar)).resolve("res")));
            Set<String> definedAttrs = new HashSet<>();
            // Runs in libs order with one shared set, so the first library in that order to define
            // an attr keeps the definition, and fixValues turns later definitions into references.
            for (Path aar : libs) {
                Path res = aarDir.resolve(key(aar)).resolve("res");
                if (!Files.isDirectory(res)) continue;
                // Any non-support library, not only androidx, gets the suffix when one of its
                // layout names matches a support layout; e.g. abc_list_item becomes
                // abc_list_item_androidx.
                if (!isSupport(aar)) for (String l : layouts(res)) if (supportLayouts.contains(l)) layoutRenames.put(l, l + "_androidx");
                fixValues(res, definedAttrs);
            }
            // Renaming is a separate pass after the map is complete, because an earlier library's
            // XML may reference a colliding layout that only a later library defines.
            for (Path aar : libs) {
                Path res = aarDir.resolve(key(aar)).resolve("res");
                if (!isSupport(aar) && Files.isDirectory(res)) renameLayouts(res, layoutRenames);
            }
            // The map is saved as one space-separated pair per line, for later runs with an
            // unchanged stamp to read back.
            Files.writeString(aarDir.resolve("layout-renames.txt"), layoutRenames.entrySet().stream()
                    .map(e -> e.getKey() + " " + e.getValue()).collect(Collectors.joining("\n")));
            // The stamp file lives inside aarDir, which was just wiped, so a run that fails before
            // this point leaves no stamp and the next run starts over.
            Files.writeString(stampFile, stamp);
        } else {
            // The reloaded map has to match the renamed files still on disk from the last fresh
            // run; blank lines are skipped.
            for (String line : Files.readAllLines(aarDir.resolve("layout-renames.txt")))
                if (!line.isBlank()) layoutRenames.put(line.split(" ")[0], line.split(" ")[1]);
        }

        // aapt over app res first, then the libraries.
        Path gen = target.resolve("generated-sources/r");
        // The generated R directory is rebuilt on every run, so no R.java survives from a library
        // dropped since the last run.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path symbols = target.resolve("r-symbols");
        Files.createDirectories(symbols);
        // -m creates package directories under the -J output, and --auto-add-overlay lets later -S
        // directories add resources missing from earlier ones. aapt gives earlier -S directories
        // precedence on conflicts, so the app's res wins. --output-text-symbols writes the merged
        // R.txt into r-symbols.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-A", base.resolve("src/main/assets").toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-J", gen.toString(), "--output-text-symbols", symbols.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path aar : libs) {
            Path res = aarDir.resolve(key(aar)).resolve("res");
            // Only non-empty res directories are passed, in libs order after the app's own.
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) { cmd.add("-S"); cmd.add(res.toString()); }
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero aapt exit aborts the build before any R class or test config is written;
        // inheritIO sends aapt's messages to the build log.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The permission class is kept in the sources (com.zalrevio.ydgcxtlcbeta.Manifest).
        Files.deleteIfExists(gen.resolve("com/zalrevio/ydgcxtlcbeta/Manifest.java"));

        // args[2] is the framework class jar whose android.R$attr supplies the ids for android:
        // attributes in styleables.
        writeLibraryRs(libs, aarDir, symbols.resolve("R.txt"), gen, layoutRenames, Paths.get(args[2]));

        // The file is placed under test-classes so it is on the test class path; it points at the
        // resources.ap_ that aapt just wrote and at the app manifest.
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.zalrevio.ydgcxtlcbeta\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n");
    }

    /**
     * Splits the list on the platform path separator, keeps only .aar entries and sorts them, so
     * the stamp and the resource order do not depend on the order Maven wrote them. A missing list
     * file gives an empty list.
     */
    static List<Path> aars(Path listFile) throws IOException {
        if (!Files.exists(listFile)) return new ArrayList<>();
        return Arrays.stream(Files.readString(listFile).trim().split(File.pathSeparator))
                .filter(s -> s.endsWith(".aar")).map(Paths::get).sorted().collect(Collectors.toList());
    }

    /** group_artifact_version from the path in the local repository. */
    static String key(Path aar) {
        // Example: repo/androidx/core/core/1.0.0/core-1.0.0.aar relativizes to five names. The
        // group is the first n-3 names joined with dots, giving androidx.core_core_1.0.0, so the
        // AAR must sit at group/artifact/version/file under repo.
        Path rel = repo.relativize(aar);
        int n = rel.getNameCount();
        String group = rel.subpath(0, n - 3).toString().replace(File.separatorChar, '.');
        return group + "_" + rel.getName(n - 3) + "_" + rel.getName(n - 2);
    }

    static boolean isSupport(Path aar) {
        // The trailing underscore keeps out groups such as com.android.support.constraint, whose
        // key continues with a dot instead.
        return key(aar).startsWith("com.android.support_");
    }

    static void unpack(Path aar, Path dir, Path classesOut) throws IOException {
        String k = key(aar);
        // androidx is matched on the group's first segment, so every androidx.* group counts.
        boolean support = k.startsWith("com.android.support_"), androidx = k.startsWith("androidx.");
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                // Classes come only from classes.jar and from jars under libs/. Any other AAR
                // entry besides res/, R.txt and the manifest is ignored.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    // The inner jar is read as a stream straight from the AAR, without being
                    // extracted to disk.
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            String cn = c.getName();
                            if (c.isDirectory() || cn.startsWith("META-INF/") || cn.endsWith("module-info.class")) continue;
                            if (cn.startsWith("android/support/") && !support) continue;
                            if (cn.startsWith("androidx/") && !androidx) continue;
                            Path out = classesOut.resolve(cn);
                            Files.createDirectories(out.getParent());
                            // Files.copy reads only up to the end of the current jar entry.
                            // REPLACE_EXISTING lets a class from a later AAR in the list overwrite
                            // the same path, and lets a re-unpack overwrite files left by a
                            // previous run.
                            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (name.startsWith("res/") || name.equals("R.txt") || name.equals("AndroidManifest.xml")) {
                    // Resources, R.txt and the manifest go under this AAR's own aar/<key>
                    // directory for the later steps.
                    Path out = dir.resolve(name);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    static Set<String> layouts(Path res) throws IOException {
        Set<String> names = new HashSet<>();
        if (!Files.isDirectory(res)) return names;
        try (Stream<Path> s = Files.walk(res)) {
            // Matches files in any directory whose name starts with layout, so qualified folders
            // such as layout-v21 count, and a name found in several folders is added once.
            s.filter(f -> f.getParent().getFileName().toString().startsWith("layout") && f.toString().endsWith(".xml"))
                    .forEach(f -> names.add(f.getFileName().toString().replace(".xml", "")));
        }
        return names;
    }

    /** aapt2-style ids become items; attrs already defined by an earlier library become bare references. */
    static void fixValues(Path res, Set<String> definedAttrs) throws Exception {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            // Collects XML under every values* folder, qualified ones included.
            files = s.filter(f -> f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml"))
                    .collect(Collectors.toList());
        }
        // Attrs this library defines are held apart and added to definedAttrs only after all its
        // files are done. So duplicate definitions spread across one library's own files are all
        // kept, and a library never turns its own attrs into references.
        Set<String> mine = new HashSet<>();
        for (Path f : files) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document doc = dbf.newDocumentBuilder().parse(f.toFile());
            boolean changed = false;
            // elements copies the live NodeList first, so replacing nodes during the loop skips
            // none. <id name="x"/> becomes <item type="id" name="x"/>, and any other attribute of
            // the id is dropped.
            for (Element id : elements(doc.getDocumentElement(), "id")) {
                Element item = doc.createElement("item");
                item.setAttribute("type", "id");
                item.setAttribute("name", id.getAttribute("name"));
                id.getParentNode().replaceChild(item, id);
                changed = true;
            }
            for (Element attr : elements(doc.getDocumentElement(), "attr")) {
                String name = attr.getAttribute("name");
                // An attr counts as a definition when it has a format or child elements such as
                // enum or flag values. A bare attr is already a reference and is left alone, as
                // are android: attrs.
                boolean defines = attr.hasAttribute("format") || attr.getElementsByTagName("*").getLength() > 0;
                if (!defines || name.startsWith("android:")) continue;
                if (definedAttrs.contains(name)) {
                    // A top-level duplicate is dropped outright. One nested in another element, as
                    // in a styleable, is kept so the styleable still lists it, but it is stripped
                    // to a bare reference.
                    if (attr.getParentNode() == doc.getDocumentElement()) {
                        attr.getParentNode().removeChild(attr);
                    } else {
                        attr.removeAttribute("format");
                        while (attr.getFirstChild() != null) attr.removeChild(attr.getFirstChild());
                    }
                    changed = true;
                } else {
                    mine.add(name);
                }
            }
            if (changed) {
                // Only changed files are rewritten, serialised from the DOM in UTF-8.
                var t = TransformerFactory.newInstance().newTransformer();
                t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
                t.transform(new DOMSource(doc), new StreamResult(f.toFile()));
            }
        }
        definedAttrs.addAll(mine);
    }

    /**
     * Copies getElementsByTagName's live list, which holds matches at any depth, into a fixed list
     * so callers can change the document while looping.
     */
    static List<Element> elements(Element root, String tag) {
        NodeList nl = root.getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) list.add((Element) nl.item(i));
        return list;
    }

    static void renameLayouts(Path res, Map<String, String> renames) throws IOException {
        if (renames.isEmpty()) return;
        // Matches layout references in every XML file, values and drawables included, and rewrites
        // only names in the map, e.g. @layout/abc_x to @layout/abc_x_androidx.
        Pattern ref = Pattern.compile("@layout/([A-Za-z0-9_]+)");
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            String text = Files.readString(f, StandardCharsets.UTF_8);
            String fixed = ref.matcher(text).replaceAll(m -> "@layout/" + renames.getOrDefault(m.group(1), m.group(1)));
            if (!fixed.equals(text)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
            String name = f.getFileName().toString().replace(".xml", "");
            // A file's references are rewritten before it is moved, so the renamed file carries
            // the updated text; only files in layout* folders are renamed.
            if (f.getParent().getFileName().toString().startsWith("layout") && renames.containsKey(name))
                Files.move(f, f.resolveSibling(renames.get(name) + ".xml"));
        }
    }

    static void writeLibraryRs(List<Path> libs, Path aarDir, Path mergedRTxt, Path gen, Map<String, String> renames,
                               Path androidAll) throws Exception {
        // Keys such as layout/abc_x map to the id text aapt wrote, e.g. 0x7f0b0001. Styleable
        // lines are skipped because they hold positions, not ids.
        Map<String, String> merged = new HashMap<>();
        for (String line : Files.readAllLines(mergedRTxt)) {
            String[] w = line.split(" ", 4);
            if (w[0].equals("int") && !w[1].equals("styleable")) merged.put(w[1] + "/" + w[2], w[3]);
        }
        Map<String, Integer> frameworkAttrs = new HashMap<>();
        // A class loader with no parent reads android.R$attr from the given jar alone; each public
        // static int field gives one framework attr id.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (Field f : cl.loadClass("android.R$attr").getFields()) frameworkAttrs.put(f.getName(), f.getInt(null));
        }
        // Keyed by manifest package, then by type, then by field name. The TreeMaps keep the
        // output sorted, and several AARs that share a package fill one R class.
        Map<String, Map<String, Map<String, String>>> packages = new TreeMap<>();
        for (Path aar : libs) {
            Path dir = aarDir.resolve(key(aar));
            if (!Files.exists(dir.resolve("R.txt")) || !Files.exists(dir.resolve("AndroidManifest.xml"))) continue;
            // The package is the manifest's first package attribute. An AAR without an R.txt, a
            // manifest or a package gets no R.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (!m.find()) continue;
            boolean support = isSupport(aar);
            Map<String, Map<String, String>> types = packages.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            String styleable = null;
            List<String> children = new ArrayList<>();
            List<String> lines = new ArrayList<>(Files.readAllLines(dir.resolve("R.txt")));
            // The end sentinel has fewer than three words, so its only effect is to flush a
            // styleable still open at the end of the file.
            lines.add("end");
            for (String line : lines) {
                String[] w = line.split(" ", 4);
                // An int styleable line whose name starts with the open styleable's name plus an
                // underscore is one of its entries; e.g. under Foo, the line for Foo_bar adds bar.
                if (w.length >= 3 && w[0].equals("int") && w[1].equals("styleable") && styleable != null && w[2].startsWith(styleable + "_")) {
                    children.add(w[2].substring(styleable.length() + 1));
                    continue;
                }
                // Any other line first closes the open styleable and writes it, then is handled
                // itself.
                if (styleable != null) {
                    writeStyleable(types.computeIfAbsent("styleable", k -> new TreeMap<>()), styleable, children, merged, frameworkAttrs);
                    styleable = null;
                    children = new ArrayList<>();
                }
                if (w.length < 3) continue;
                if (w[0].equals("int[]")) {
                    styleable = w[2];
                } else {
                    String name = w[2];
                    // A non-support library's layout is looked up under its renamed name but keeps
                    // its original field name, so the library's R.layout.abc_x gets the id of
                    // abc_x_androidx.
                    String lookup = !support && w[1].equals("layout") ? renames.getOrDefault(name, name) : name;
                    String value = merged.get(w[1] + "/" + lookup);
                    // Symbols missing from the merged table are left out of the library's R
                    // instead of being given a value.
                    if (value != null) types.computeIfAbsent(w[1], k -> new TreeMap<>()).put(name, "int " + name + " = " + value);
                }
            }
        }
        for (var pkg : packages.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (var type : pkg.getValue().entrySet()) {
                sb.append("    public static final class ").append(type.getKey()).append(" {\n");
                for (String field : type.getValue().values()) sb.append("        public static final ").append(field).append(";\n");
                sb.append("    }\n");
            }
            sb.append("}\n");
            // E.g. package androidx.core writes androidx/core/R.java under the generated source
            // root.
            Path out = gen.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        }
    }

    /** The library's styleable with merged attr ids, sorted by id as obtainStyledAttributes needs, indices renumbered. */
    static void writeStyleable(Map<String, String> fields, String styleable, List<String> children,
                               Map<String, String> merged, Map<String, Integer> frameworkAttrs) {
        List<long[]> ids = new ArrayList<>();
        for (int i = 0; i < children.size(); i++) {
            String c = children.get(i);
            Long id = null;
            // android_ children take the framework id of the name after the eight-character
            // prefix. Other children take the merged attr id, which Long.decode reads from its hex
            // text. An attr found in neither place gets 0.
            if (c.startsWith("android_") && frameworkAttrs.containsKey(c.substring(8))) id = (long) frameworkAttrs.get(c.substring(8));
            else if (merged.containsKey("attr/" + c)) id = Long.decode(merged.get("attr/" + c));
            // Each pair holds the id and the child's original position in the library's R.txt.
            ids.add(new long[]{id == null ? 0 : id, i});
        }
        List<long[]> sorted = new ArrayList<>(ids);
        // List.sort is stable, so children with equal ids, such as several zeros, keep their R.txt
        // order.
        sorted.sort(Comparator.comparingLong(a -> a[0]));
        fields.put(styleable, "int[] " + styleable + " = { " + sorted.stream()
                .map(a -> "0x" + Long.toHexString(a[0])).collect(Collectors.joining(", ")) + " }");
        // Indices follow the sorted order. E.g. children [b, android_x] with ids 0x7f010002 and
        // 0x01010001 give the array { 0x1010001, 0x7f010002 }, with Foo_android_x = 0 and Foo_b =
        // 1.
        for (int j = 0; j < sorted.size(); j++) {
            String c = children.get((int) sorted.get(j)[1]);
            fields.put(styleable + "_" + c, "int " + styleable + "_" + c + " = " + j);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse lexical order puts every path ahead of its parent directory, so each
            // directory is already empty when it is deleted; a missing directory is a no-op.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
