/*
 * Exercises every CMApplication call end to end: each test builds a fresh host through start(),
 * writes ActionScript and project files into the JUnit temporary folder with write(), and compares
 * the answers after text() decodes them from UTF-8 bytes. The expected strings follow the rules of
 * the scan in RegistrarStub, so a change to that scan needs matching changes here. The After hook
 * calls stop on whatever app the test set, so each test has to assign app before anything can
 * fail.
 */
package com.adobe.flash.codemodel.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every CMApplication call, through the stand-in code model bundles that the build puts into
 * target/plugins.
 */
public class CMApplicationTest {

    /**
     * Absolute and ending in the separator; every bundle root handed to start in these tests has
     * this form.
     */
    private static final String TARGET = new File("target").getAbsolutePath() + File.separator;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CMApplication app;
    private File workspace;

    /** Starts the host on bundleRoot with a fresh workspace and bundle storage. */
    private boolean start(String bundleRoot, int fileCap) throws IOException {
        app = new CMApplication();
        // A subfolder that doesn't exist yet, so startReachesTheStandIn can check that start
        // creates it.
        workspace = new File(tmp.newFolder(), "workspace");
        return app.start(workspace.getPath(), bundleRoot, tmp.newFolder().getPath(), fileCap);
    }

    @After
    public void stop() {
        app.stop();
    }

    private String write(String name, String code) throws IOException {
        // Parent folders are created so names like "src/a/Alpha.as" land in their package folder;
        // the returned path is what the tests pass as a file or project location.
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), code.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static String text(byte[] answer) {
        // Throws on a null answer, so tests that expect null use assertNull on the raw result.
        return new String(answer, StandardCharsets.UTF_8);
    }

    @Test
    public void startFailsWithoutBundlesAndCallsAnswerFalseOrNull() throws IOException {
        File root = tmp.newFolder("root");
        // A plugins folder with no bundles: start answers false, and later calls are expected to
        // answer false or null rather than throw.
        new File(root, "plugins").mkdir();
        assertFalse(start(root.getPath() + File.separator, 10));
        assertFalse(app.areBracesBalanced(""));
        assertNull(app.getProjectKeywords(write("p.fla", ""), "src:" + root + ";"));
    }

    @Test
    public void startReachesTheStandIn() throws IOException {
        assertTrue(start(TARGET, 10));
        assertTrue(workspace.isDirectory());
        assertTrue(app.areBracesBalanced(""));
    }

    @Test
    public void retryAfterStaleStorageWaitsForTheFirstFrameworkToStop() throws IOException {
        File storage = tmp.newFolder("storage"), root = tmp.newFolder("moved");
        new File(root, "plugins").mkdir();
        // The bundle jars are copied so that the second start has the same bundles under a
        // different root.
        for (File jar : new File(TARGET, "plugins").listFiles()) {
            Files.copy(jar.toPath(), new File(root, "plugins/" + jar.getName()).toPath());
        }
        app = new CMApplication();
        // The first start fills storage with the bundles from TARGET; the second reuses that
        // storage with the copied root and must still come up and answer.
        assertTrue(app.start(tmp.newFolder().getPath(), TARGET, storage.getPath(), 10));
        app.stop();
        // The storage still holds the bundles from TARGET, so the first start fails on them.
        assertTrue(app.start(tmp.newFolder().getPath(), root.getPath() + File.separator, storage.getPath(), 10));
        assertTrue(app.areBracesBalanced(""));
    }

    @Test
    public void projectLifecycle() throws IOException {
        assertTrue(start(TARGET, 10));
        String project = write("p.fla", "");
        // Two entries: the src folder and a lib folder that never exists, which loading must
        // tolerate.
        String classPath = "src:" + tmp.newFolder("src") + ";lib:" + tmp.getRoot() + "/none;";
        write("src/a/Alpha.as", "package a { public class Alpha {} }");
        // A project whose file is absent can't be loaded.
        assertFalse(app.loadProject(project + ".missing", classPath));
        // Nothing is stored for the project yet, so any class path counts as changed; after the
        // load the same one doesn't, and one more entry does.
        assertTrue(app.projectChanged(project, classPath));
        assertTrue(app.loadProject(project, classPath));
        assertFalse(app.projectChanged(project, classPath));
        assertTrue(app.projectChanged(project, classPath + "lib:x;"));

        String file = write("f.as", "");
        assertTrue(app.openFileInProject(project, file, false));
        // Alfred appears after the load, and loading again with the same class path keeps the
        // earlier scan, so only Alpha matches the prefix "Al" (the two characters before offset
        // 2); the forced reload rescans and answers both, sorted and joined with CRLF.
        write("src/a/Alfred.as", "package a { public class Alfred {} }");
        assertTrue(app.loadProject(project, classPath));
        assertEquals("Alpha", text(app.getCompletionProposals(file, "Al", 2, false)));
        assertTrue(app.loadProject(project, classPath, true));
        assertEquals("Alfred\r\nAlpha", text(app.getCompletionProposals(file, "Al", 2, false)));

        // Unloading answers true, then false; the stored class path outlives the unload, so
        // projectChanged stays false until deleteProject removes it, and a second delete answers
        // false.
        assertTrue(app.unloadProject(project));
        assertFalse(app.unloadProject(project));
        assertFalse(app.projectChanged(project, classPath));
        assertTrue(app.deleteProject(project));
        assertTrue(app.projectChanged(project, classPath));
        assertFalse(app.deleteProject(project));
    }

    @Test
    public void openFiles() throws IOException {
        // A cap of one open file drives the refusals below.
        assertTrue(start(TARGET, 1));
        String apple = write("a.as", "class Apple {}"), berry = write("b.as", "class Berry {}");
        assertFalse(app.openFile(apple + ".missing"));
        assertTrue(app.openFile(apple));
        // Refused because the cap is reached; openFileInProject fails as well, on the cap and
        // because p.fla was never loaded.
        assertFalse(app.openFile(berry));
        assertFalse(app.openFileInProject(write("p.fla", ""), berry, false));
        // At offset 0 the prefix is empty, so every declared name matches.
        assertEquals("Apple", text(app.getCompletionProposals(apple, 0, false)));

        // Only an open file takes new text, and queries read that held text rather than the disk
        // copy.
        assertTrue(app.openFileChanged(apple, "class Avocado {}"));
        assertFalse(app.openFileChanged(berry, "class Banana {}"));
        assertEquals("Avocado", text(app.getCompletionProposals(apple, 0, false)));
        // The disk copy is rewritten, and diskFileChanged re-reads it for the open file only.
        write("a.as", "class Apricot {}");
        assertTrue(app.diskFileChanged(apple));
        assertFalse(app.diskFileChanged(berry));
        assertEquals("Apricot", text(app.getCompletionProposals(apple, 0, false)));

        assertTrue(app.closeFile(apple));
        assertFalse(app.closeFile(apple));
        // After closing, a query on the file answers an empty string, not null.
        assertEquals("", text(app.getCompletionProposals(apple, 0, false)));
        // Cap 0 blocks any opening; back at 1, berry opens because apple has been closed.
        app.setFileCap(0);
        assertFalse(app.openFile(berry));
        app.setFileCap(1);
        assertTrue(app.openFile(berry));
    }

    @Test
    public void completion() throws IOException {
        assertTrue(start(TARGET, 10));
        String code = "package p { public class Cat { public var count:int;\n"
                + " public function call():void { var cold:int; } } }\nco";
        String file = write("c.as", code);
        assertTrue(app.openFile(file));
        // With the offset at the end the prefix is "co": count matches, and cold is a local inside
        // a function body, so it is left out.
        assertEquals("count", text(app.getCompletionProposals(file, code.length(), false)));
        // The passed code is used instead of the file's text; the prefix "c" matches call and
        // count, and Cat is left out because matching is case sensitive.
        assertEquals("call\r\ncount", text(app.getCompletionProposals(file, code + "\nc", code.length() + 2, false)));
        // With typeIdentifier set, only classes and interfaces are offered.
        assertEquals("Cat", text(app.getCompletionProposals(file, code, 0, true)));
    }

    @Test
    public void hints() throws IOException {
        assertTrue(start(TARGET, 10));
        String code = "package { public function add(a:int, b:int = 1):int { return a + b; }\n"
                + " function f():void { add(1, max(2, 3), ";
        String file = write("h.as", code);
        assertTrue(app.openFile(file));
        // The innermost open parenthesis before the end belongs to add, since max(2, 3) is closed;
        // the signature keeps the default value, with white space collapsed.
        assertEquals("add(a:int, b:int = 1):int", text(app.getContextInformation(file, code.length(), false)));
        // Just inside max( the called name is declared nowhere, so there is no hint.
        assertEquals("", text(app.getContextInformation(file, code, code.indexOf("max(") + 4, false)));
    }

    @Test
    public void autoImportAndProposalInserted() throws IOException {
        assertTrue(start(TARGET, 10));
        String project = write("p.fla", "");
        // Shapes.as is written after the first load, so it is the forced reload that brings Circle
        // and Square into the project.
        assertTrue(app.loadProject(project, "src:" + tmp.newFolder("src") + ";"));
        write("src/Shapes.as", "package shapes { public class Circle {} public class Square {} }");
        assertTrue(app.loadProject(project, "src:" + tmp.getRoot() + "/src;", true));
        String code = "package app { import shapes.Square; var c:Circle; var s:Square; }";
        String file = write("f.as", code);
        assertTrue(app.openFileInProject(project, file, false));
        // Both offsets sit right after an identifier: circle after "var c:Circle", and square
        // after the last Square, not the one in the import.
        int circle = code.indexOf("Circle") + 6, square = code.lastIndexOf("Square") + 6;
        // Circle comes from another package and isn't imported, so an import is proposed; Square
        // is already imported and gets nothing.
        assertEquals("import shapes.Circle;", text(app.getAutoImportProposal(file, circle, 0)));
        assertEquals("", text(app.getAutoImportProposal(file, code, square, 0)));
        // Code inside package shapes itself needs no import; inPackage.length() - 3 is just past
        // Circle, before "; }".
        assertEquals("import shapes.Circle;", text(app.proposalInserted(file, 0, circle)));
        String inPackage = "package shapes { var c:Circle; }";
        assertEquals("", text(app.proposalInserted(file, inPackage, 0, inPackage.length() - 3)));
    }

    @Test
    public void qualifiedNameAndHelpId() throws IOException {
        assertTrue(start(TARGET, 10));
        String code = "package geo { import flash.display.Sprite;\n"
                + " public class Map extends Sprite { public function zoom():void {} } }";
        // The sprite offset lands inside the identifier after extends, because the whole name
        // around the offset is looked up; map and zoom sit at their first character.
        int sprite = code.lastIndexOf("Sprite") + 2, map = code.indexOf("Map"), zoom = code.indexOf("zoom");
        // A null file location is passed along with the code; Sprite resolves through its import.
        assertEquals("flash.display.Sprite", text(app.getFullyQualifiedName(null, code, sprite, false)));
        // For a type the name and the help id read the same; a member is joined with "." in the
        // name and with "#" in the help id, and a keyword such as void resolves to "".
        assertEquals("geo.Map", text(app.getHelpId(null, code, map, false)));
        assertEquals("geo.Map.zoom", text(app.getFullyQualifiedName(null, code, zoom, false)));
        assertEquals("geo.Map#zoom", text(app.getHelpId(null, code, zoom, false)));
        assertEquals("", text(app.getHelpId(null, code, code.indexOf("void"), false)));
    }

    @Test
    public void braces() throws IOException {
        assertTrue(start(TARGET, 10));
        // Each kind of bracket is counted on its own.
        assertTrue(app.areBracesBalanced("f(a[1]) { }"));
        assertFalse(app.areBracesBalanced("{ ( }"));
        // Closers with nothing open are ignored, so extra closers still count as balanced, while
        // an opener left open does not.
        assertTrue(app.areBracesBalanced("}) x"));
        assertFalse(app.areBracesBalanced(") ("));
        // Brackets inside string literals and comments are not counted.
        assertTrue(app.areBracesBalanced("'{' // {\n /* ( */"));
    }

    @Test
    public void projectKeywords() throws IOException {
        assertTrue(start(TARGET, 10));
        // The expected list below leaves out the nested function, the local and the "use
        // namespace" line, and lists the getter as pace.
        write("src/a/b/Runner.as", "package a.b {\n"
                + " public interface IRun { function run():void; }\n"
                + " public class Runner implements IRun { public var speed:Number; static const MAX:int = 1;\n"
                + "  namespace inner; public function run():void { var local:int; function nested():void {} }\n"
                + "  public function get pace():Number { use namespace inner; return speed; } }\n"
                + " public function go():void {} public var count:int; public namespace ns; }");
        String lines = "PackageName:a.b\r\nInterface:a.b:IRun\r\nMember:a.b.IRun:run\r\nClassName:a.b:Runner\r\n"
                + "Member:a.b.Runner:speed\r\nMember:a.b.Runner:MAX\r\nMember:a.b.Runner:inner\r\n"
                + "Member:a.b.Runner:run\r\nMember:a.b.Runner:pace\r\nFunction:a.b:go\r\nVariable:a.b:count\r\n"
                + "NamespaceName:a.b:ns";
        String classPath = "src:" + tmp.getRoot() + "/src;lib:" + tmp.getRoot() + "/none;";
        // The project was never loaded, so the keywords come from the given class path alone; its
        // missing lib folder adds nothing.
        assertEquals(lines, text(app.getProjectKeywords("unloaded.fla", classPath)));
    }
}
