/*
 * Scans every .java file under src/main/java and strips its comments and folds its joined string
 * literals. Regular expressions then pull resource names out of the text and look each one up on
 * the test classpath. Each file's package declaration gives the folder used for relative names and
 * for its Bundle.properties lookup. Absolute paths, folder constants joined with a file name, and
 * relative getResource names are gathered per file in one sorted set before lookup, while palette
 * icons and bundle keys get lookups of their own. Every absent name is collected, so one failure
 * reports them all.
 */
package org.cymetix;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Lists every classpath resource that the sources name as a literal (an absolute
 * "/org/cymetix/..." path, a name relative to the calling class's package, a palette icon named
 * to ToolIcon, a Bundle.properties key asked of NbBundle) and fails on each one that is absent.
 * SVG icons and the optional cuneiform font are left out: their loaders tolerate a missing file.
 */
class ResourcePathsTest {

    /**
     * One alternation matches text blocks, double-quoted strings (which may not cross a line),
     * char literals and both comment forms, so a quote inside a comment or a comment marker inside
     * a string is never read as the other. Text blocks come first so their opening triple quote is
     * not taken as an empty string plus a quote.
     */
    private static final Pattern LITERALS_AND_COMMENTS = Pattern.compile(
            "\"\"\"[\\s\\S]*?\"\"\"|\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\])+'|//[^\\n]*|/\\*[\\s\\S]*?\\*/");
    /**
     * The leading slash is optional in the source but kept out of the group, so
     * "org/cymetix/a.png" and "/org/cymetix/a.png" both become "/org/cymetix/a.png" and count
     * once.
     */
    private static final Pattern ABSOLUTE = Pattern.compile(
            "\"/?(org/cymetix/[\\w/.-]+\\.(?:png|jpg|jpeg|gif|csv|tsv|json|xml))\"");
    /**
     * Catches a name given a folder literal ending in a slash, e.g. ICONS = "/org/cymetix/x/", so
     * that ICONS + "a.png" later resolves to "/org/cymetix/x/a.png".
     */
    private static final Pattern FOLDER_CONSTANT = Pattern.compile("(\\w+)\\s*=\\s*\"(/org/cymetix/[\\w/.-]*/)\"");
    /**
     * Only class-based lookups whose name does not start with a slash; these resolve against the
     * caller's package, which is why their matches are prefixed with the package folder. Unlike
     * ABSOLUTE, xml is not among the extensions.
     */
    private static final Pattern RELATIVE = Pattern.compile(
            "(?:\\w+\\.class|getClass\\(\\))\\s*\\.\\s*getResource(?:AsStream)?\\(\\s*\"([^\"/][^\"]*\\.(?:png|jpg|jpeg|gif|csv|tsv|json))\"");
    /**
     * Palette icon names are relative and are looked up under several iconset folders rather than
     * the package folder.
     */
    private static final Pattern TOOL_ICON = Pattern.compile("new\\s+ToolIcon\\(\\s*\"([^\"/][^\"]*)\"");
    private static final Pattern BUNDLE_KEY = Pattern.compile(
            "NbBundle\\s*\\.\\s*getMessage\\(\\s*\\w+\\.class\\s*,\\s*\"([^\"]+)\"");
    /**
     * MULTILINE lets ^ match at the start of the package line even when a header comment comes
     * before it.
     */
    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

    @Test
    void everyResourceTheSourcesNameIsOnTheClasspath() throws IOException {
        // The basedir property is read first, and the working directory is used when it is unset.
        Path root = Path.of(System.getProperty("basedir", System.getProperty("user.dir")));
        Path sources = root.resolve("src/main/java");
        // assumeTrue aborts the test as skipped, not failed, when no source tree is found from
        // where it runs.
        assumeTrue(Files.isDirectory(sources), "the sources are not beside this run: " + sources);
        List<String> missing = new ArrayList<>();
        try (Stream<Path> files = Files.walk(sources)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                // Matching runs on the joined text, so a path written as "/org/cymetix/" + "a.png"
                // is seen whole, and paths mentioned only in comments are ignored.
                String text = joinedLiterals(Files.readString(file));
                Matcher pkg = PACKAGE.matcher(text);
                // For example, package org.cymetix.kernal.io gives "/org/cymetix/kernal/io/"; a
                // file without a package gets "/".
                String folder = pkg.find() ? "/" + pkg.group(1).replace('.', '/') + "/" : "/";
                // A TreeSet drops a path named several times in one file and keeps the report in
                // sorted order.
                TreeSet<String> paths = new TreeSet<>();
                ABSOLUTE.matcher(text).results().forEach(m -> paths.add("/" + m.group(1)));
                for (MatchResult folderConstant : FOLDER_CONSTANT.matcher(text).results().toList()) {
                    // A pattern is compiled for each constant found; \b keeps a constant FOO from
                    // matching inside MYFOO. Only png, jpg and gif names are joined here.
                    Pattern.compile("\\b" + folderConstant.group(1) + "\\s*\\+\\s*\"([\\w.-]+\\.(?:png|jpg|gif))\"")
                            .matcher(text).results().forEach(m -> paths.add(folderConstant.group(2) + m.group(1)));
                }
                RELATIVE.matcher(text).results().forEach(m -> paths.add(folder + m.group(1)));
                for (String path : paths) {
                    // Every collected path starts with a slash, so getResource resolves it from
                    // the classpath root.
                    if (getClass().getResource(path) == null) missing.add(path + "  (named in " + file.getFileName() + ")");
                }
                for (String icon : TOOL_ICON.matcher(text).results().map(m -> m.group(1)).toList()) {
                    // An icon counts as present when any one of the three sets holds it.
                    if (Stream.of("iconset3/", "iconset2/", "iconset1/").noneMatch(set ->
                            getClass().getResource("/org/cymetix/manager/palette/" + set + icon) != null)) {
                        missing.add("palette icon " + icon + "  (named in " + file.getFileName() + ")");
                    }
                }
                List<String> keys = BUNDLE_KEY.matcher(text).results().map(m -> m.group(1)).toList();
                // Files that ask for no bundle keys skip loading a bundle.
                if (keys.isEmpty()) continue;
                Properties bundle = new Properties();
                try (InputStream in = getClass().getResourceAsStream(folder + "Bundle.properties")) {
                    // A missing Bundle.properties yields a null stream and an empty bundle, so
                    // every key the file asks for is then reported.
                    if (in != null) bundle.load(in);
                }
                for (String key : keys) {
                    if (bundle.getProperty(key) == null) missing.add(folder + "Bundle.properties: " + key);
                }
            }
        }
        // All missing names arrive in one failure, one per line, each with the file that named it.
        assertTrue(missing.isEmpty(), "missing resources:\n" + String.join("\n", missing));
    }

    /** Drops comments, keeps string literals, and joins literals that are added up ("a" + "b"). */
    private static String joinedLiterals(String source) {
        // Text between tokens is copied unchanged, and last marks where the next gap begins.
        StringBuilder out = new StringBuilder();
        Matcher m = LITERALS_AND_COMMENTS.matcher(source);
        int last = 0;
        while (m.find()) {
            String token = m.group();
            String between = source.substring(last, m.start());
            // Only comments start with a slash, since strings start with a quote and chars with an
            // apostrophe; a comment becomes a space so the tokens on either side stay apart.
            if (token.startsWith("/")) {
                out.append(between).append(' ');
            } else if (token.startsWith("\"") && !token.startsWith("\"\"\"")
                    && between.strip().equals("+") && out.length() > 0 && out.charAt(out.length() - 1) == '"') {
                // With only "+" between this string and the closing quote of the previous one,
                // that quote is dropped and the new string is appended without its opening quote:
                // "a" + "b" becomes "ab", and longer chains fold step by step.
                out.setLength(out.length() - 1);
                out.append(token, 1, token.length());
            } else {
                // A text block is replaced by an empty string literal, so its content is never
                // scanned for paths.
                out.append(between).append(token.startsWith("\"\"\"") ? "\"\"" : token);
            }
            last = m.end();
        }
        // The text after the last token is appended so the package line and trailing code stay in
        // place.
        return out.append(source.substring(last)).toString();
    }
}
