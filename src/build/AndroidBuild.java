/*
 * Prepares Android resources and generated sources before compilation, with main running every
 * step in a fixed order. main first sets the shared static paths base, target and android, and
 * every other method resolves its files against them, so none of them may run before it. AAR
 * archives are unpacked, their jars are extracted into the class folders, and the Kotlin link
 * folder is refreshed. Then, unless the linked resource package is newer than all its inputs, the
 * AAR resources are rewritten, an extra framework package is built, aapt links everything and R
 * classes are written from the resulting R.txt. The test configuration file is written again on
 * every run.
 */
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin in generate-sources (java source launcher):
 * unpacks the AARs onto the class path, rewrites their res/ for Debian's aapt (v1), links the app's
 * resources into target/android/resources.ap_, writes R.java for the app and each AAR package, the
 * list of Kotlin sources to compile, and Robolectric's test_config.properties.
 * Arguments: project base dir, android-all jar.
 */
public class AndroidBuild {
    /**
     * Framework resource package that link passes to aapt as an include, and that frameworkExtra
     * dumps to find the attrs and colors it already defines.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Set only at the start of main and null until then, so every helper needs main to have run
     * first.
     */
    static Path base, target, android;

    public static void main(String[] args) throws Exception {
        // args[0] is the project folder, made absolute so the paths written into aapt-command.txt
        // and the properties file do not depend on the working directory.
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        android = target.resolve("android");
        Path androidAll = Paths.get(args[1]);
        Files.createDirectories(android);
        // Only the main AARs are kept, because their res, R.txt and manifest feed the resource
        // steps; test AARs add classes only.
        List<Path> aars = unpack(target.resolve("aar"), target.resolve("classes"));
        unpack(target.resolve("aar-test"), target.resolve("test-classes"));
        // Runs on every call, outside the up-to-date check, so the Kotlin link folder always
        // follows the current exclusion list.
        writeKotlinSources();
        Path apk = android.resolve("resources.ap_");
        // The four steps below must keep this order: link includes framework-extra.apk from
        // frameworkExtra and the folders from rewriteRes, and writeR reads the R.txt that link
        // produces.
        if (!upToDate(apk, aars)) {
            Map<String, Path> res = rewriteRes(aars);
            frameworkExtra(androidAll);
            link(res);
            writeR(aars);
        }
        Path props = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        // The package name here matches the one writeR uses for the app's own R class.
        Files.writeString(props, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\nandroid_custom_package=com.obdefen.manager\n");
    }

    /** Unzips each AAR once; its classes.jar and libs/*.jar go into classesDir. */
    static List<Path> unpack(Path dir, Path classesDir) throws IOException {
        // Holds every AAR's unpack folder, including those skipped as already done, so the
        // resource steps see the full set.
        List<Path> out = new ArrayList<>();
        // A missing folder gives an empty list rather than an error.
        if (!Files.isDirectory(dir)) return out;
        List<Path> files;
        // Sorted so the returned list, and with it the order writeR reads AAR R.txt files in, is
        // the same between runs.
        try (Stream<Path> s = Files.list(dir)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path aar : files) {
            // Only a trailing .aar is stripped; for example lib-1.0.aar unpacks to
            // android/aar/lib-1.0.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path into = android.resolve("aar").resolve(name);
            out.add(into);
            Path done = into.resolve(".done");
            // .done is written only after all jars are extracted, so an interrupted unpack is
            // redone; a missing classes folder also forces a redo.
            if (Files.exists(done) && Files.exists(classesDir)) continue;
            unzip(aar, into);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(into.resolve("classes.jar"))) jars.add(into.resolve("classes.jar"));
            if (Files.isDirectory(into.resolve("libs")))
                try (Stream<Path> s = Files.list(into.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            // All jars share one classes folder, so a later jar's entry replaces an earlier one
            // with the same name.
            for (Path jar : jars) unzip(jar, classesDir);
            // Empty marker: only its existence and its modification time matter, and upToDate
            // compares that time.
            Files.writeString(done, "");
        }
        return out;
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // && binds tighter than ||, so an entry is skipped when it is a directory, or when
                // it is a .SF file under META-INF.
                if (e.isDirectory() || e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
                Path p = into.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves the target folder, such as ../x, is
                // dropped instead of written.
                if (!p.startsWith(into)) continue;
                // Parent folders are created from each file's path, because directory entries were
                // skipped.
                Files.createDirectories(p.getParent());
                // Copies only the current entry, since the stream's reads stop at the end of that
                // entry.
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Kotlin sources are those under src/main/java that pom.xml's exclusion list leaves in. */
    static void writeKotlinSources() throws IOException {
        String pom = Files.readString(base.resolve("pom.xml"));
        // Only the first <excludes> block in pom.xml is used: DOTALL lets it span lines, and the
        // non-greedy match stops at the first closing tag.
        Matcher block = Pattern.compile("<excludes>(.*?)</excludes>", Pattern.DOTALL).matcher(pom);
        Set<String> excluded = new HashSet<>();
        if (block.find()) {
            // Each exclude is compared literally with a path relative to src/main/java; wildcards
            // are not expanded.
            Matcher m = Pattern.compile("<exclude>(.*?)</exclude>").matcher(block.group(1));
            while (m.find()) excluded.add(m.group(1).trim());
        }
        Path src = base.resolve("src/main/java");
        List<String> kt;
        try (Stream<Path> s = Files.walk(src)) {
            kt = s.filter(p -> p.toString().endsWith(".kt"))
                    .filter(p -> !excluded.contains(src.relativize(p).toString().replace('\\', '/')))
                    .map(Path::toString).sorted().collect(Collectors.toList());
        }
        Path list = android.resolve("kotlin-sources");
        Files.createDirectories(list);
        // kotlin-maven-plugin compiles the .kt files found in this folder: links to the included ones.
        try (Stream<Path> s = Files.walk(list)) {
            // Reverse order deletes children before their folders; the list folder itself is kept.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) if (!p.equals(list)) Files.delete(p);
        }
        for (String f : kt) {
            // The link mirrors the file's package path, for example src/main/java/a/B.kt becomes
            // kotlin-sources/a/B.kt.
            Path link = list.resolve(src.relativize(Paths.get(f)));
            Files.createDirectories(link.getParent());
            // The links point at the real sources, so edits to an included file need no rerun;
            // adding or excluding a file does.
            Files.createSymbolicLink(link, Paths.get(f));
        }
    }

    static boolean upToDate(Path apk, List<Path> aars) throws IOException {
        if (!Files.exists(apk)) return false;
        // Time of the last link; any input strictly newer forces a rebuild.
        long t = Files.getLastModifiedTime(apk).toMillis();
        // This script is an input, so a change to the rewrite rules relinks.
        List<Path> inputs = new ArrayList<>(List.of(base.resolve("src/main/AndroidManifest.xml"), base.resolve("src/build/AndroidBuild.java")));
        for (String d : List.of("src/main/res", "src/main/assets")) {
            Path p = base.resolve(d);
            // The walk includes folders as well as files, so adding or removing a resource, which
            // changes its folder's time, also counts.
            if (Files.isDirectory(p)) try (Stream<Path> s = Files.walk(p)) { s.forEach(inputs::add); }
        }
        for (Path aar : aars) inputs.add(aar.resolve(".done"));
        // Inputs that no longer exist are ignored.
        for (Path p : inputs) if (Files.exists(p) && Files.getLastModifiedTime(p).toMillis() > t) return false;
        return true;
    }

    /** Copies each AAR's res/ into target/android/res/NAME in the syntax aapt v1 accepts. */
    static Map<String, Path> rewriteRes(List<Path> aars) throws IOException {
        // Keyed by AAR folder name, so link passes the -S folders in name order.
        Map<String, Path> out = new TreeMap<>();
        for (Path aar : aars) {
            Path res = aar.resolve("res");
            if (!Files.isDirectory(res)) continue;
            // Deleted first so files that left the AAR do not linger in the output.
            Path to = android.resolve("res").resolve(aar.getFileName().toString());
            deleteTree(to);
            List<Path> files;
            try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
            Map<String, String> macros = new HashMap<>();
            // Macros from every values XML are collected before any file is rewritten, so a
            // reference can use a macro defined in another file.
            Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
            for (Path f : files)
                if (f.toString().endsWith(".xml") && res.relativize(f).toString().startsWith("values")) {
                    Matcher m = macro.matcher(Files.readString(f));
                    while (m.find()) macros.put(m.group(1), m.group(2).trim());
                }
            for (Path f : files) {
                Path dest = to.resolve(res.relativize(f).toString());
                Files.createDirectories(dest.getParent());
                // Non-XML files such as images are copied byte for byte.
                if (!f.toString().endsWith(".xml")) { Files.copy(f, dest); continue; }
                String x = Files.readString(f);
                boolean values = res.relativize(f).toString().startsWith("values");
                if (values) {
                    // Macro definitions are removed from values files; their bodies are put in at
                    // the places that use them, below.
                    x = macro.matcher(x).replaceAll("");
                    // Both <id name="x"/> and <id name="x"></id> become the generic item form.
                    x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    x = x.replaceAll("<id name=\"([^\"]+)\"\\s*></id>", "<item type=\"id\" name=\"$1\"/>");
                    // Drops format from attrs named android:..., in either order of name and
                    // format.
                    x = x.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                            .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
                    // Only a number followed by % and an optional p matches, for example 50% or
                    // 12.5%p becomes a fraction item; 16dp stays a dimen.
                    x = x.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%p?)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                } else {
                    // In layouts and other non-values XML, every @id/ reference becomes @+id/, so
                    // an id is created where it is used instead of needing to exist already.
                    x = x.replace("=\"@id/", "=\"@+id/");
                }
                // Up to three passes, so a macro whose value names another macro expands up to
                // three levels; a reference is replaced only when a quote or < follows it, as in
                // an attribute value or element text.
                for (int i = 0; i < 3 && x.contains("@macro/"); i++)
                    for (Map.Entry<String, String> e : macros.entrySet()) x = x.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"").replace(">@macro/" + e.getKey() + "<", ">" + e.getValue() + "<");
                Files.writeString(dest, x);
            }
            // Only AARs that have a res folder get an entry.
            out.put(aar.getFileName().toString(), to);
        }
        return out;
    }

    /** A package "android" with the attrs and colours of android-all that Debian's framework-res (API 29) lacks. */
    static void frameworkExtra(Path androidAll) throws Exception {
        Set<String> have = new HashSet<>();
        // Errors share the output stream, and the whole stream is read before waitFor, so the
        // process cannot stall on a full pipe.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        // Keys such as attr/colorAccent come from every android:attr/... and android:color/...
        // found in the dump text.
        Matcher m = Pattern.compile("android:(attr|color)/(\\w+)").matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) have.add(m.group(1) + "/" + m.group(2));
        p.waitFor();
        StringBuilder values = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        // A null parent loads android.R from the android-all jar alone, not from the build's class
        // path.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String type : List.of("attr", "color")) {
                // The third byte of an id is its type; for example 0x01010000 gives (0x01010000 >>
                // 16) & 0xff = 0x01, which is kept for attr.
                int typeByte = type.equals("attr") ? 0x01 : 0x06;
                for (Field f : cl.loadClass("android.R$" + type).getFields()) {
                    // Only static int fields count as ids.
                    if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers())) continue;
                    int id = f.getInt(null);
                    // Skips ids of another type and names the framework dump already has.
                    if (((id >> 16) & 0xff) != typeByte || have.contains(type + "/" + f.getName())) continue;
                    values.append(type.equals("attr") ? "<attr name=\"" + f.getName() + "\"/>\n" : "<color name=\"" + f.getName() + "\">#00000000</color>\n");
                    // Each entry pins its resource to the android-all id; for example 0x01010000
                    // is written as 0x1010000, so both packages use the same number.
                    pub.append("<public type=\"" + type + "\" name=\"" + f.getName() + "\" id=\"0x" + Integer.toHexString(id) + "\"/>\n");
                }
            }
        }
        Path dir = android.resolve("framework-extra");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        // The package name android makes these resources resolve as android:attr/... beside the
        // framework's own.
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/values.xml"), values + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        // -f overwrites the apk from an earlier run.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(), "-S", dir.resolve("res").toString(),
                "-F", android.resolve("framework-extra.apk").toString()));
    }

    static void link(Map<String, Path> res) throws Exception {
        // -m creates package folders under -J, and --auto-add-overlay lets later -S folders add
        // new resources instead of only overriding existing ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
        // The app's res comes first, so its resources take precedence over the AAR folders that
        // follow.
        if (Files.isDirectory(base.resolve("src/main/res"))) cmd.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        for (Path r : res.values()) cmd.addAll(List.of("-S", r.toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        Path raapt = android.resolve("r-aapt");
        Files.createDirectories(raapt);
        // Both includes must exist, and framework-extra.apk comes from frameworkExtra in the same
        // run; --output-text-symbols writes the R.txt that writeR reads.
        cmd.addAll(List.of("-I", android.resolve("framework-extra.apk").toString(), "-I", FRAMEWORK,
                "-J", raapt.toString(), "--output-text-symbols", android.toString(), "-F", android.resolve("resources.ap_").toString()));
        // Saved before running, so the command is on disk even when aapt fails.
        Files.writeString(android.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        run(cmd);
    }

    /** R.java for the app package (all symbols) and for each AAR package (its own names, the app's ids). */
    static void writeR(List<Path> aars) throws IOException {
        // Keyed by type/name so an AAR symbol can find the app's line; order follows R.txt, and a
        // repeated key keeps its first place but takes the later line.
        Map<String, String> lines = new LinkedHashMap<>();
        for (String l : Files.readAllLines(android.resolve("R.txt"))) {
            // R.txt lines read "type class name value", and the limit of 4 keeps an int[] value
            // such as { 0x1, 0x2 } whole.
            String[] p = l.split(" ", 4);
            if (p.length == 4) lines.put(p[1] + "/" + p[2], l);
        }
        Path out = target.resolve("generated-sources/r");
        // Old R classes are cleared, since an AAR package can disappear between runs.
        deleteTree(out);
        writeRClass(out, "com.obdefen.manager", lines.values());
        int skipped = 0;
        for (Path aar : aars) {
            Path rtxt = aar.resolve("R.txt");
            // AARs with no R.txt, or an empty one, get no R class.
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(aar.resolve("AndroidManifest.xml")));
            // An AAR whose manifest has no package attribute is skipped.
            if (!m.find()) continue;
            List<String> mine = new ArrayList<>();
            for (String l : Files.readAllLines(rtxt)) {
                String[] p = l.split(" ", 4);
                if (p.length < 4) continue;
                // The AAR's own values are ignored in favour of the app's linked line, so both R
                // classes give the same ids.
                String have = lines.get(p[1] + "/" + p[2]);
                // Symbols missing from the app's R.txt are only counted.
                if (have == null) skipped++; else mine.add(have);
            }
            // An AAR with the app's package gets no class of its own, since it would overwrite the
            // app's R.java at the same path.
            if (!m.group(1).equals("com.obdefen.manager")) writeRClass(out, m.group(1), mine);
        }
        System.out.println("[android] R: skipped " + skipped + " AAR R.txt symbols that no resource defines");
    }

    static void writeRClass(Path out, String pkg, Collection<String> symbols) throws IOException {
        // Nested classes are sorted by type name, while the lines within a type keep their input
        // order; every line must have four parts.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String l : symbols) {
            String[] p = l.split(" ", 4);
            types.computeIfAbsent(p[1], k -> new StringBuilder())
                    .append("        public static final ").append(p[0]).append(' ').append(p[2]).append(" = ")
                    .append(p[0].equals("int[]") ? "new int[]" + p[3] : p[3]).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet())
            sb.append("    public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("    }\n");
        // The path follows the package, for example a.b gives a/b/R.java.
        Path f = out.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.append("}\n"));
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a process that prints a lot cannot block on
        // a full pipe.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // Lines that contain either listed phrase are not echoed; every other line gets the [aapt]
        // prefix.
        for (String l : output.split("\n"))
            if (!l.isBlank() && !l.contains("entry count inconsistent") && !l.contains("ResourceType")) System.out.println("[aapt] " + l);
        // Output is printed before the exit check, so aapt's messages show even when the build
        // stops.
        if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + ")");
    }

    static void deleteTree(Path p) throws IOException {
        // A missing path does nothing.
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before parents, so each folder is empty by the time it
            // is deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
