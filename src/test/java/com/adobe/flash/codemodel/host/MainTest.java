/*
 * Runs the word-list tool Main in-process twice: once with a single argument, capturing standard
 * output to check the usage message, and once on a depot laid out by stubs/depot.sh, after which
 * it reads back the word file that Main writes there.
 */
package com.adobe.flash.codemodel.host;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The word-list tool, on a depot laid out by stubs/depot.sh with the stand-in code model.
 */
public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wrongArgumentCountPrintsUsage() {
        // System.out is restored in finally, so a failure in main doesn't leave later tests
        // printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[] {"x"});
        } finally {
            System.setOut(out);
        }
        assertEquals("Need to specify both a configuration and a depot path for the local machine",
                printed.toString().trim());
    }

    @Test
    public void writesWordList() throws Exception {
        String depot = tmp.getRoot() + "/depot";
        // The script has to exit with 0; inheritIO shows its output in the test log.
        assertEquals(0, new ProcessBuilder("bash", "stubs/depot.sh", depot).inheritIO().start().waitFor());
        File src = new File(depot + "\\cfg\\Not Installed\\CodeModel2CodeColoring\\");
        // Two source files are placed in this folder for Main to read.
        new File(src, "flash/display").mkdirs();
        Files.write(new File(src, "flash/display/Sprite.as").toPath(), ("package flash.display {\n"
                + " public class Sprite { public var x:Number; public function move():void {} } }").getBytes());
        Files.write(new File(src, "Map.as").toPath(),
                "package geo { public class Map { public function zoom():void {} } }".getBytes());

        Main.main(new String[] {tmp.getRoot() + "/config", depot});

        byte[] words = Files.readAllBytes(new File(depot + "\\src\\flashpro\\project\\res\\txt\\ASIdentifiers.txt").toPath());
        // Lines end in CRLF, and every line, the last one included, has its terminator.
        assertEquals("geo\r\n.*\r\nMap\r\n.Map\r\n.zoom\r\nflash\r\n.display\r\nSprite\r\n.Sprite\r\n"
                + ".x\r\nx\r\n.move\r\nmove\r\n", new String(words, StandardCharsets.UTF_8));
    }
}
