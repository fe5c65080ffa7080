/*
 * Builds a syntax-coloring identifier list. main checks for two arguments, and
 * generateSyntaxColoring derives OS-specific paths from the configuration and depot roots. It
 * starts the code model host in debug mode, asks it for one project's keywords, and writes the
 * deduplicated identifiers to a text file. The static fields keyWords, keywordMap and classList
 * are shared state. init must run before generateKeyWordList, because specialClass reads
 * classList. Each identifier is written in a bare form, a dot-prefixed form or both, each entry
 * ending in CRLF.
 */
package com.adobe.flash.codemodel.host;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class Main {
    /**
     * Output text, built by appending CRLF-terminated entries in the order they are first seen.
     */
    private static String keyWords;
    /**
     * Used as a set of entries already added; each key maps to itself.
     */
    private static HashMap<String, String> keywordMap;
    private static ArrayList<String> classList;

    public static void main(String[] args) {
        // Any other argument count only prints the usage message and does nothing else.
        if (args.length != 2) {
            System.out.println("Need to specify both a configuration and a depot path for the local machine");
        }
        else
            generateSyntaxColoring(args[0], args[1]);
    }

    public static void generateSyntaxColoring(String _configPath, String _depotPath) {

        // -- Locations on the filesystem	
        String cacheDirectory, cmBundleDirectory, bundleDirectory, projectFileLocation, outputFile, libLocation, sourceClassStringPath;
        String osname = System.getProperty("os.name");
        osname = osname.toLowerCase();
        // The OS name is lowercased first, so the match ignores case; every non-Mac system gets
        // the backslash-separated paths below.
        boolean isMac = osname.startsWith("mac os x");
        if (isMac) {
            cacheDirectory = _configPath + "/en_US/Configuration/CodeModel/cm-cache/";
            cmBundleDirectory = _configPath + "/en_US/Configuration/CodeModel/bundle-cache/";
            bundleDirectory = _depotPath + "/src/authortool/CodeView/CodeModel/Configuration/CodeModel/";
            projectFileLocation = _depotPath + "/cfg/Not Installed/CodeModel2CodeColoring/CodeModelSource.fla";
            outputFile = _depotPath + "/src/flashpro/project/res/txt/ASIdentifiers.txt";
            libLocation = _depotPath + "/cfg/Not Localized/All Language/All OS Not Localized/Common/Configuration/ActionScript 3.0/";
            // Entries are "src:" paths, each ending in ';', so the "lib:" entries from
            // GetPlayerPaths can be appended directly after them.
            sourceClassStringPath = "src:" + _depotPath + "/cfg/Not Installed/CodeModel2CodeColoring/;"
                    + "src:" + _depotPath + "/cfg/Not Localized/All Language/All OS Not Localized/Common/Configuration/Component Source/ActionScript 3.0;";
        } else {
            cacheDirectory = _configPath + "\\en_US\\Configuration\\CodeModel\\cm-cache\\";
            cmBundleDirectory = _configPath + "\\en_US\\Configuration\\CodeModel\\bundle-cache\\";
            bundleDirectory = _depotPath + "\\src\\authortool\\CodeView\\CodeModel\\Configuration\\CodeModel\\";
            projectFileLocation = _depotPath + "\\cfg\\Not Installed\\CodeModel2CodeColoring\\CodeModelSource.fla";
            outputFile = _depotPath + "\\src\\flashpro\\project\\res\\txt\\ASIdentifiers.txt";
            libLocation = _depotPath + "\\cfg\\Not Localized\\All Language\\All OS Not Localized\\Common\\Configuration\\ActionScript 3.0\\";
            sourceClassStringPath = "src:" + _depotPath + "\\cfg\\Not Installed\\CodeModel2CodeColoring\\;"
                    + "src:" + _depotPath + "\\cfg\\Not Localized\\All Language\\All OS Not Localized\\Common\\Configuration\\Component Source\\ActionScript 3.0;";
        }
        String libPathPlayer = GetPlayerPaths(libLocation);
        sourceClassStringPath += libPathPlayer;

        boolean isdebug = true;
        CMApplication.getApplication().setDebugMode(isdebug);
        // The result of start is not checked; a host that gives no keywords shows up below as a
        // null or empty buffer and the "No keywords found" message.
        CMApplication.getApplication().start(cacheDirectory, bundleDirectory, cmBundleDirectory, 1000);
        init();
        // The keyword request must come before stop, because stopping shuts down the framework
        // that supplies the registrar service.
        byte[] buffer = CMApplication.getApplication().getProjectKeywords(projectFileLocation, sourceClassStringPath);
        CMApplication.getApplication().stop();
        if (buffer == null || buffer.length <= 0) {
            System.out.println("No keywords found");
            return;
        }
        String keywordList = new String(buffer);
        BufferedWriter bw = null;
        try {
            generateKeyWordList(keywordList);
            FileWriter fstream = new FileWriter(outputFile);
            bw = new BufferedWriter(fstream);
            bw.write(keyWords);
            bw.close();
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            try { if (bw != null) bw.close(); } catch (IOException e) { }
        }
    }

    private static void generateKeyWordList(String keywordList) {
        // Each line has the form kind:owner-or-package:name, for example
        // "Member:flash.display.Sprite:graphics", which adds ".graphics" and, because the owner
        // starts with a listed class, also "graphics".
        String[] line = keywordList.split("\r\n");
        keywordMap = new HashMap<String, String>();
        keyWords = new String();
        for (int i = 0; i < line.length; i++) {
            String[] tokens = line[i].split(":");
            if (tokens[0].contentEquals("Member"))
            {
                addKeyWord(".", tokens[2]);
                if (specialClass(tokens[1])) {
                    addKeyWord("", tokens[2]);
                }
            } else if (tokens[0].contentEquals("ClassName") || tokens[0].contentEquals("Interface") || tokens[0].contentEquals("NamespaceName") || tokens[0].contentEquals("Function") || tokens[0].contentEquals("Variable"))
            {
                addKeyWord("", tokens[2]);
                addKeyWord(".", tokens[2]);
            } else if (tokens[0].contentEquals("PackageName"))
            {
                // For example, "flash.display" gives "flash", ".display" and ".*".
                String[] subToken = tokens[1].split("\\.");
                if (subToken.length > 0) {
                    addKeyWord("", subToken[0]);
                    for (int j = 1; j < subToken.length; j++) {
                        addKeyWord(".", subToken[j]);
                    }

                    // wildcard import form of the package
                    addKeyWord(".", "*");
                }
            }
        }
    }

    private static void addKeyWord(String token, String keyWord) {
        // The prefix is part of the dedup key, so "name" and ".name" are kept as separate entries;
        // empty names are dropped.
        String newKeyWord = token + keyWord + "\r\n";
        if (!keyWord.isEmpty() && !keywordMap.containsKey(newKeyWord)) {
            keyWords += newKeyWord;
            keywordMap.put(newKeyWord, newKeyWord);
        }
    }

    private static boolean specialClass(String name) {
        // Matching is by prefix rather than equality, so a name such as "ObjectProxy" also matches
        // the "Object" entry.
        for (int i = 0; i < classList.size(); i++) {
            if (name.startsWith(classList.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Owners whose members are also added without a dot; these are MovieClip's ancestor chain up
     * to Object.
     */
    private static void init() {
        classList = new ArrayList<String>();
        classList.add("flash.display.MovieClip");
        classList.add("flash.display.Sprite");
        classList.add("flash.display.DisplayObjectContainer");
        classList.add("flash.display.InteractiveObject");
        classList.add("flash.display.DisplayObject");
        classList.add("flash.events.EventDispatcher");
        classList.add("Object");
    }

    /**
     * Builds "lib:<libLocation>libs;" followed by one "lib:" entry per folder whose name starts
     * with FP or AIR, and none when libLocation is missing. libLocation must end with a separator.
     * File.list guarantees no order.
     */
    private static String GetPlayerPaths(String libLocation) {
        File f = new File(libLocation);

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File f, String name) {
                // Only subdirectories are accepted, and the FP and AIR prefixes are matched
                // case-sensitively.
                if (new File(f, name).isDirectory() && (name.startsWith("FP") || name.startsWith("AIR"))) {
                    return true;
                }
                return false;
            }
        };

        String[] libFileNames = f.list(filter);
        String libPathsList = "lib:" + libLocation + "libs;";

        for (int i = 0; libFileNames != null && i < libFileNames.length; i++) {
            // Folder names are appended directly to libLocation, which is why it must end with a
            // separator.
            String libPath = "lib:" + libLocation + libFileNames[i] + ";";
            libPathsList += libPath;
        }

        return libPathsList;
    }
}
