/*
 * Example, doing the part of the authoring tool that calls CMApplication (it can't be had): it
 * starts the host on target/ with the stand-in code model and asks each query once. After
 * mvn -B package, from the project's root:
 *   java -cp target/codemodel-host-1.0.0.jar example/Example.java SOURCE_FOLDER FILE.as OFFSET
 */
import com.adobe.flash.codemodel.host.CMApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the host on the bundles under target/, loads one project whose class path holds the given
 * source folder, opens the given file in it, and prints the answer to each query at the given
 * offset.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The workspace is a fresh temporary folder, so caches from an earlier run are never
        // reused.
        File workspace = Files.createTempDirectory("workspace").toFile();
        // The project file only has to exist, so it is created empty; the tests expect loading a
        // project whose file is absent to answer false.
        File project = new File(workspace, "project.fla");
        project.createNewFile();
        // The class path is a list of kind-prefixed entries, each ended by ';'; with SOURCE_FOLDER
        // as, it reads "src:as;".
        String classPath = "src:" + args[0] + ";", file = args[1];
        int offset = Integer.parseInt(args[2]);
        String code = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);

        CMApplication app = CMApplication.getApplication();
        // The bundle root is absolute and ends in the separator, the same form the tests give
        // start.
        String bundleRoot = new File("target").getAbsolutePath() + File.separator;
        // The arguments are the cache folder, the bundle root, the bundle storage folder and the
        // cap on open files.
        System.out.println("start: " + app.start(workspace + "/cm-cache", bundleRoot, workspace + "/bundle-cache", 100));
        System.out.println("loadProject: " + app.loadProject(project.getPath(), classPath));
        System.out.println("openFileInProject: " + app.openFileInProject(project.getPath(), file, false));
        // These four queries take no text, so they need openFileInProject first and must come
        // before closeFile.
        print("getCompletionProposals", app.getCompletionProposals(file, offset, false));
        print("getContextInformation", app.getContextInformation(file, offset, false));
        print("getAutoImportProposal", app.getAutoImportProposal(file, offset, 0));
        print("proposalInserted", app.proposalInserted(file, 0, offset));
        // These two take the file's text as an argument.
        print("getFullyQualifiedName", app.getFullyQualifiedName(file, code, offset, false));
        print("getHelpId", app.getHelpId(file, code, offset, false));
        System.out.println("areBracesBalanced: " + app.areBracesBalanced(code));
        print("getProjectKeywords", app.getProjectKeywords(project.getPath(), classPath));
        System.out.println("closeFile: " + app.closeFile(file));
        System.out.println("unloadProject: " + app.unloadProject(project.getPath()));
        app.stop();
    }

    /**
     * A null answer prints as "null" instead of reaching the String constructor.
     */
    private static void print(String query, byte[] answer) {
        System.out.println(query + ":\n" + (answer == null ? null : new String(answer, StandardCharsets.UTF_8)));
    }
}
