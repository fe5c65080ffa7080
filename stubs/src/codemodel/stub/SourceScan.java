/*
 * Stand-in for the code model bundles, which can't be had: a token-level scan of ActionScript 3
 * text, not a real parser.
 */
package codemodel.stub;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * What one ActionScript 3 text declares: its package, its imports, its classes and interfaces, and
 * the function, var, const and namespace declarations at package level or as members of a class or
 * interface. Declarations inside function bodies are locals and are left out.
 */
class SourceScan {

    /** A word, a string literal (as one '"') or a single punctuation character. */
    static class Token {
        final String text;
        final int start, end;

        Token(String text, int start, int end) {
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    /** One declaration; owner is the class or interface that holds it, or null at package level. */
    static class Decl {
        final String kind, pkg, owner, name, signature;

        Decl(String kind, String pkg, String owner, String name, String signature) {
            this.kind = kind;
            this.pkg = pkg;
            this.owner = owner;
            this.name = name;
            this.signature = signature;
        }

        boolean isType() {
            return kind.equals("ClassName") || kind.equals("Interface");
        }
    }

    String pkg = "";
    final List<String> imports = new ArrayList<String>();
    final List<Decl> decls = new ArrayList<Decl>();

    static boolean isIdentChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    private static boolean isIdentifier(List<Token> tokens, int i) {
        if (i >= tokens.size()) {
            return false;
        }
        char c = tokens.get(i).text.charAt(0);
        return isIdentChar(c) && !Character.isDigit(c);
    }

    /** Splits text into tokens, skipping white space and comments. */
    static List<Token> tokenize(String text) {
        List<Token> tokens = new ArrayList<Token>();
        int i = 0, n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (text.startsWith("//", i)) {
                i = text.indexOf('\n', i);
                i = i < 0 ? n : i;
            } else if (text.startsWith("/*", i)) {
                i = text.indexOf("*/", i + 2);
                i = i < 0 ? n : i + 2;
            } else if (c == '"' || c == '\'') {
                i++;
                while (i < n && text.charAt(i) != c && text.charAt(i) != '\n') {
                    i += text.charAt(i) == '\\' ? 2 : 1;
                }
                i = Math.min(i + 1, n);
                tokens.add(new Token("\"", start, i));
            } else {
                i++;
                while (isIdentChar(c) && i < n && isIdentChar(text.charAt(i))) {
                    i++;
                }
                tokens.add(new Token(text.substring(start, i), start, i));
            }
        }
        return tokens;
    }

    /** Reads a dotted name that starts at token i, with a trailing ".*" if there is one. */
    private static String dottedName(List<Token> tokens, int i) {
        StringBuilder name = new StringBuilder(tokens.get(i).text);
        while (i + 2 < tokens.size() && tokens.get(i + 1).text.equals(".")
                && (isIdentifier(tokens, i + 2) || tokens.get(i + 2).text.equals("*"))) {
            name.append('.').append(tokens.get(i + 2).text);
            i += 2;
        }
        return name.toString();
    }

    static SourceScan scan(String text) {
        SourceScan scan = new SourceScan();
        List<Token> tokens = tokenize(text);
        // What each open "{" belongs to: a class or interface name, or a marker starting with "{".
        Deque<String> blocks = new ArrayDeque<String>();
        String pending = null;
        for (int i = 0; i < tokens.size(); i++) {
            String word = tokens.get(i).text;
            String block = blocks.peek();
            String owner = block != null && !block.startsWith("{") ? block : null;
            boolean declLevel = block == null || block.equals("{package") || owner != null;
            boolean named = isIdentifier(tokens, i + 1);
            if (word.equals("{")) {
                blocks.push(pending == null ? "{" : pending);
                pending = null;
            } else if (word.equals("}")) {
                blocks.poll();
                pending = null;
            } else if (word.equals(";") && "{function".equals(pending)) {
                // An interface method has no body.
                pending = null;
            } else if (word.equals("package")) {
                if (named) {
                    scan.pkg = dottedName(tokens, i + 1);
                }
                pending = "{package";
            } else if (word.equals("import") && named) {
                scan.imports.add(dottedName(tokens, i + 1));
            } else if ((word.equals("class") || word.equals("interface")) && named) {
                pending = tokens.get(i + 1).text;
                scan.add(declLevel, word.equals("class") ? "ClassName" : "Interface", null, pending, null);
            } else if (word.equals("function")) {
                int j = i + 1;
                if (named && tokens.get(j).text.matches("get|set") && isIdentifier(tokens, j + 1)) {
                    j++;
                }
                if (isIdentifier(tokens, j)) {
                    scan.add(declLevel, "Function", owner, tokens.get(j).text, signature(text, tokens, j));
                }
                pending = "{function";
            } else if ((word.equals("var") || word.equals("const")) && named) {
                scan.add(declLevel, "Variable", owner, tokens.get(i + 1).text, null);
            } else if (word.equals("namespace") && named && (i == 0 || !tokens.get(i - 1).text.matches("use|xml"))) {
                scan.add(declLevel, "NamespaceName", owner, tokens.get(i + 1).text, null);
            }
        }
        return scan;
    }

    private void add(boolean declLevel, String kind, String owner, String name, String signature) {
        if (declLevel) {
            decls.add(new Decl(kind, pkg, owner, name, signature));
        }
    }

    /** "name(params):type" of the function whose name is token i. */
    private static String signature(String text, List<Token> tokens, int i) {
        int open = i + 1, close = open, depth = 0;
        if (open >= tokens.size() || !tokens.get(open).text.equals("(")) {
            return tokens.get(i).text + "()";
        }
        for (; close < tokens.size(); close++) {
            String word = tokens.get(close).text;
            depth += word.equals("(") ? 1 : word.equals(")") ? -1 : 0;
            if (depth == 0) {
                break;
            }
        }
        int end = close < tokens.size() ? tokens.get(close).start : text.length();
        String params = text.substring(tokens.get(open).end, end).replaceAll("\\s+", " ").trim();
        String type = close + 2 < tokens.size() && tokens.get(close + 1).text.equals(":")
                ? ":" + tokens.get(close + 2).text : "";
        return tokens.get(i).text + "(" + params + ")" + type;
    }

    static String qualify(String pkg, String name) {
        return pkg.isEmpty() ? name : pkg + "." + name;
    }

    /** Adds the "Kind:owner:name" lines that Main reads. */
    void keywords(Set<String> lines) {
        if (!pkg.isEmpty()) {
            lines.add("PackageName:" + pkg);
        }
        for (Decl decl : decls) {
            lines.add(decl.owner == null ? decl.kind + ":" + pkg + ":" + decl.name
                    : "Member:" + qualify(pkg, decl.owner) + ":" + decl.name);
        }
    }
}
