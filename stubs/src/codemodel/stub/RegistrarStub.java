/*
 * Stand-in for the code model bundles, which can't be had: it answers every IRegistrarService call
 * from a token-level scan of the ActionScript 3 text it is given. No real parser, no type
 * inference.
 */
package codemodel.stub;

import com.adobe.flash.services.IRegistrarService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps the workspace, the loaded projects with the scan of their class path, and the open files
 * with their text. Lists are joined with "\r\n"; nothing found is "".
 */
public class RegistrarStub implements IRegistrarService {

    private File workspace;
    private int fileCap = Integer.MAX_VALUE;
    private final Map<String, String> projectPaths = new HashMap<String, String>();
    private final Map<String, List<SourceScan>> projectScans = new HashMap<String, List<SourceScan>>();
    private final Map<String, String> openFiles = new HashMap<String, String>();
    private final Map<String, String> fileProjects = new HashMap<String, String>();

    public void initWorkspaceLocation(String rootDir) {
        workspace = new File(rootDir);
        workspace.mkdirs();
    }

    public void setFileCap(int fileCap) {
        this.fileCap = fileCap;
    }

    /** The workspace file that holds the class path stored for a project. */
    private File storedPath(String location) {
        return new File(workspace, Integer.toHexString(location.hashCode()) + ".classpath");
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Scans every .as file under each "src:" and "lib:" folder of the class path. */
    private static List<SourceScan> scanClassPath(String classPath) {
        List<SourceScan> scans = new ArrayList<SourceScan>();
        for (String entry : classPath.split(";")) {
            if (entry.startsWith("src:") || entry.startsWith("lib:")) {
                scanFolder(new File(entry.substring(4)), scans);
            }
        }
        return scans;
    }

    private static void scanFolder(File dir, List<SourceScan> scans) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scanFolder(file, scans);
            } else if (file.getName().endsWith(".as")) {
                String text = read(file);
                if (text != null) {
                    scans.add(SourceScan.scan(text));
                }
            }
        }
    }

    public boolean loadProject(String location, String patchedClassPath, boolean forceReload) {
        if (!new File(location).exists()) {
            return false;
        }
        if (forceReload || !patchedClassPath.equals(projectPaths.get(location))) {
            projectScans.put(location, scanClassPath(patchedClassPath));
            projectPaths.put(location, patchedClassPath);
        }
        try {
            Files.write(storedPath(location).toPath(), patchedClassPath.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean projectChanged(String location, String patchedClassPath) {
        return !patchedClassPath.equals(read(storedPath(location)));
    }

    public boolean unloadProject(String location) {
        projectPaths.remove(location);
        return projectScans.remove(location) != null;
    }

    public boolean deleteProject(String location) {
        boolean deleted = storedPath(location).delete();
        return unloadProject(location) || deleted;
    }

    public boolean openFile(String fileLocation) {
        String text = read(new File(fileLocation));
        if (text == null || (!openFiles.containsKey(fileLocation) && openFiles.size() >= fileCap)) {
            return false;
        }
        openFiles.put(fileLocation, text);
        fileProjects.remove(fileLocation);
        return true;
    }

    public boolean openFileInProject(String projectLocation, String fileLocation, boolean frameLabels) {
        if (!projectScans.containsKey(projectLocation) || !openFile(fileLocation)) {
            return false;
        }
        fileProjects.put(fileLocation, projectLocation);
        return true;
    }

    public boolean openFileChanged(String fileLocation, String code) {
        if (!openFiles.containsKey(fileLocation)) {
            return false;
        }
        openFiles.put(fileLocation, code);
        return true;
    }

    public boolean diskFileChanged(String fileLocation) {
        String text = read(new File(fileLocation));
        return text != null && openFileChanged(fileLocation, text);
    }

    public boolean closeFile(String fileLocation) {
        fileProjects.remove(fileLocation);
        return openFiles.remove(fileLocation) != null;
    }

    private String textOf(String fileLocation) {
        String text = openFiles.get(fileLocation);
        return text == null ? "" : text;
    }

    /** The scan of the code, then the scan of the project the file is tied to, if any. */
    private List<SourceScan> scans(String fileLocation, String code) {
        List<SourceScan> scans = new ArrayList<SourceScan>();
        scans.add(SourceScan.scan(code));
        List<SourceScan> project = projectScans.get(fileProjects.get(fileLocation));
        if (project != null) {
            scans.addAll(project);
        }
        return scans;
    }

    /** The identifier that ends at offset or, with around, the one that holds offset. */
    private static String identifierAt(String code, int offset, boolean around) {
        int start = Math.max(0, Math.min(offset, code.length())), end = start;
        while (start > 0 && SourceScan.isIdentChar(code.charAt(start - 1))) {
            start--;
        }
        while (around && end < code.length() && SourceScan.isIdentChar(code.charAt(end))) {
            end++;
        }
        return code.substring(start, end);
    }

    public String getCompletionProposals(String fileLocation, int offset, boolean typeIdentifier) {
        return getCompletionProposals(fileLocation, textOf(fileLocation), offset, typeIdentifier);
    }

    public String getCompletionProposals(String fileLocation, String code, int offset, boolean typeIdentifier) {
        String prefix = identifierAt(code, offset, false);
        Set<String> names = new TreeSet<String>();
        for (SourceScan scan : scans(fileLocation, code)) {
            for (SourceScan.Decl decl : scan.decls) {
                if (decl.name.startsWith(prefix) && (!typeIdentifier || decl.isType())) {
                    names.add(decl.name);
                }
            }
        }
        return String.join("\r\n", names);
    }

    public String getContextInformation(String fileLocation, int offset, boolean typeIdentifier) {
        return getContextInformation(fileLocation, textOf(fileLocation), offset, typeIdentifier);
    }

    public String getContextInformation(String fileLocation, String code, int offset, boolean typeIdentifier) {
        List<SourceScan.Token> tokens = SourceScan.tokenize(code);
        Deque<Integer> open = new ArrayDeque<Integer>();
        for (int i = 0; i < tokens.size() && tokens.get(i).start < offset; i++) {
            if (tokens.get(i).text.equals("(")) {
                open.push(i);
            } else if (tokens.get(i).text.equals(")")) {
                open.poll();
            }
        }
        if (open.isEmpty() || open.peek() == 0) {
            return "";
        }
        String name = tokens.get(open.peek() - 1).text;
        Set<String> signatures = new LinkedHashSet<String>();
        for (SourceScan scan : scans(fileLocation, code)) {
            for (SourceScan.Decl decl : scan.decls) {
                if (decl.signature != null && decl.name.equals(name)) {
                    signatures.add(decl.signature);
                }
            }
        }
        return String.join("\r\n", signatures);
    }

    /** "import pkg.Name;" for the known class or interface of another package named at offset. */
    private String importFor(String fileLocation, String code, int offset) {
        String name = identifierAt(code, offset, false);
        List<SourceScan> scans = scans(fileLocation, code);
        SourceScan own = scans.get(0);
        Set<String> imports = new LinkedHashSet<String>();
        for (SourceScan scan : scans) {
            for (SourceScan.Decl decl : scan.decls) {
                if (decl.isType() && decl.name.equals(name) && !decl.pkg.isEmpty() && !decl.pkg.equals(own.pkg)
                        && !own.imports.contains(decl.pkg + "." + name) && !own.imports.contains(decl.pkg + ".*")) {
                    imports.add("import " + decl.pkg + "." + name + ";");
                }
            }
        }
        return String.join("\r\n", imports);
    }

    public String proposalInserted(String fileLocation, int proposalkind, int offset) {
        return proposalInserted(fileLocation, textOf(fileLocation), proposalkind, offset);
    }

    public String proposalInserted(String fileLocation, String code, int proposalkind, int offset) {
        return importFor(fileLocation, code, offset);
    }

    public String getAutoImportProposal(String fileLocation, int offset, int typeIdentifier) {
        return getAutoImportProposal(fileLocation, textOf(fileLocation), offset, typeIdentifier);
    }

    public String getAutoImportProposal(String fileLocation, String code, int offset, int typeIdentifier) {
        return importFor(fileLocation, code, offset);
    }

    /**
     * The identifier around offset as {qualified type, member}: member is null for a known class or
     * interface, and names a member of a class declared in the code otherwise. Null when unknown.
     */
    private String[] resolve(String fileLocation, String code, int offset) {
        String name = identifierAt(code, offset, true);
        List<SourceScan> scans = scans(fileLocation, code);
        SourceScan own = scans.get(0);
        for (String imported : own.imports) {
            if (imported.endsWith("." + name)) {
                return new String[] {imported, null};
            }
        }
        for (SourceScan scan : scans) {
            for (SourceScan.Decl decl : scan.decls) {
                if (decl.isType() && decl.name.equals(name)) {
                    return new String[] {SourceScan.qualify(decl.pkg, name), null};
                }
            }
        }
        for (SourceScan.Decl decl : own.decls) {
            if (decl.owner != null && decl.name.equals(name)) {
                return new String[] {SourceScan.qualify(own.pkg, decl.owner), name};
            }
        }
        return null;
    }

    public String getFullyQualifiedName(String fileLocation, String code, int offset, boolean definition) {
        String[] found = resolve(fileLocation, code, offset);
        return found == null ? "" : found[1] == null ? found[0] : found[0] + "." + found[1];
    }

    public String getHelpId(String fileLocation, String code, int offset, boolean definition) {
        String[] found = resolve(fileLocation, code, offset);
        return found == null ? "" : found[1] == null ? found[0] : found[0] + "#" + found[1];
    }

    public boolean areBracesBalancedOrOverbalanced(String code) {
        int[] open = new int[3];
        for (SourceScan.Token token : SourceScan.tokenize(code)) {
            int opener = "{([".indexOf(token.text), closer = "})]".indexOf(token.text);
            if (opener >= 0) {
                open[opener]++;
            } else if (closer >= 0 && open[closer] > 0) {
                open[closer]--;
            }
        }
        return open[0] + open[1] + open[2] == 0;
    }

    public String getProjectKeywords(String projectLocation, String patchedClassPathStr) {
        Set<String> lines = new LinkedHashSet<String>();
        for (SourceScan scan : scanClassPath(patchedClassPathStr)) {
            scan.keywords(lines);
        }
        return String.join("\r\n", lines);
    }
}
