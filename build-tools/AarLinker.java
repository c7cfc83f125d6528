// Build step run by Maven in generate-sources (Java source mode, nothing to compile): unpacks the
// support library's AARs that dependency:copy-dependencies left under target/aar/{main,test}, puts
// their classes on the class paths (main AARs into target/classes, test AARs into
// target/test-classes), then runs Debian's aapt once to make R for the app and for each library
// package that has resources, and the resource apk that Robolectric loads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarLinker {
    public static void main(String[] args) throws Exception {
        // The aapt inputs further down are relative paths such as src/main/res, so this step must
        // run with the project directory as its working directory, which aapt also inherits.
        Path target = Paths.get(args[0]);
        List<String> resDirs = new ArrayList<>();
        // A TreeSet keeps the package list sorted and free of duplicates, so two AARs with the
        // same manifest package add one entry and the --extra-packages value is the same on every
        // run.
        Set<String> packages = new TreeSet<>();
        for (String scope : new String[] {"main", "test"}) {
            Path dir = target.resolve("aar").resolve(scope);
            // A scope with no copied AARs is skipped, so a project without test AARs still gets
            // its R classes.
            if (!Files.isDirectory(dir)) continue;
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            List<Path> aars;
            try (Stream<Path> s = Files.walk(dir)) {
                // Sorting fixes the unpack order and the order of the -S arguments, so repeated
                // builds give the same result.
                aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
            }
            for (Path aar : aars) {
                // Each AAR gets its own folder named after its file name, with every ".aar"
                // removed, e.g. foo.aar unpacks to aar-unpacked/foo; main and test AARs share this
                // one parent folder.
                Path out = target.resolve("aar-unpacked").resolve(aar.getFileName().toString().replace(".aar", ""));
                // A null prefix unpacks every entry, because the res folder, R.txt and
                // AndroidManifest.xml are all read below.
                unzip(aar, out, null);
                try (Stream<Path> s = Files.walk(out)) {
                    // Every jar inside the AAR is merged into the scope's class folder, skipping
                    // META-INF so jar manifests and signature files are not copied onto the class
                    // path.
                    for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList()))
                        unzip(jar, classes, "META-INF/");
                }
                Path res = out.resolve("res");
                // Only res folders with at least one entry become -S arguments.
                if (Files.isDirectory(res) && Files.list(res).findAny().isPresent())
                    resDirs.add(res.toString());
                Path rTxt = out.resolve("R.txt");
                // A missing or empty R.txt means the library has no resources, so no R class is
                // made for its package.
                if (Files.exists(rTxt) && Files.size(rTxt) > 0)
                    packages.add(manifestPackage(out.resolve("AndroidManifest.xml")));
            }
        }
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -m creates package folders under -J for the R sources, -F writes the resource apk, -I
        // supplies the framework resources that android: references resolve against, and
        // --auto-add-overlay lets library resources absent from the app's own res be added.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", "src/main/res"));
        if (Files.isDirectory(Paths.get("src/main/assets"))) cmd.addAll(Arrays.asList("-A", "src/main/assets"));
        for (String r : resDirs) cmd.addAll(Arrays.asList("-S", r));
        // Packages are joined with colons, e.g. "a.b" and "c.d" give "a.b:c.d"; with none the flag
        // is left out.
        if (!packages.isEmpty()) cmd.addAll(Arrays.asList("--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to the build log; a non-zero exit fails the build through
        // the exception.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    /**
     * Writes every entry under into, replacing files that already exist, so when two archives hold
     * the same path the one unpacked later wins; a null skipPrefix skips nothing.
     */
    static void unzip(Path zip, Path into, String skipPrefix) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (skipPrefix != null && e.getName().startsWith(skipPrefix)) continue;
                // normalize folds "." and ".." segments in the entry name into the resolved path.
                Path out = into.resolve(e.getName()).normalize();
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // Parent folders are made for each file because an archive need not list its
                // directory entries.
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        String text = new String(Files.readAllBytes(manifest), "UTF-8");
        // 9 is the length of package=" so i points at the first character of the value; the first
        // package attribute in the text wins, e.g. package="a.b" gives "a.b".
        int i = text.indexOf("package=\"") + 9;
        return text.substring(i, text.indexOf('"', i));
    }
}
