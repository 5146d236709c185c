import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Build step (run by aapt.sh): rewrites the classes of a library built against the old support
 * library (android.support.*) to the androidx names, in place, as Jetifier would.
 * usage: java -cp asm.jar:asm-commons.jar Jetify.java <classes folder>...
 */
public class Jetify {
    /**
     * Pairs of old and new internal-name prefixes, slash-separated as in class files. The first
     * matching prefix wins, so a more specific prefix must come before any shorter prefix it
     * starts with.
     */
    private static final String[][] PREFIXES = {
        {"android/support/v7/widget/", "androidx/recyclerview/widget/"},
        {"android/support/v4/util/", "androidx/collection/"},
    };

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper(Opcodes.ASM9) {
            @Override
            public String map(String name) {
                for (String[] prefix : PREFIXES) {
                    if (name.startsWith(prefix[0])) {
                        // For example, "android/support/v4/util/ArrayMap" becomes
                        // "androidx/collection/ArrayMap".
                        return prefix[1] + name.substring(prefix[0].length());
                    }
                }
                return name;
            }
        };
        // Files are rewritten in place. A second run changes nothing, because the new names no
        // longer start with an old prefix.
        for (String dir : args) {
            List<Path> classes;
            // The list is collected and the walk closed before any file is rewritten.
            try (Stream<Path> files = Files.walk(Path.of(dir))) {
                classes = files.filter(f -> f.toString().endsWith(".class")).toList();
            }
            for (Path file : classes) {
                // Flags 0: frames and max stack sizes are copied, not recomputed. Renaming does
                // not change them.
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(Files.readAllBytes(file)).accept(new ClassRemapper(writer, remapper), 0);
                Files.write(file, writer.toByteArray());
            }
        }
    }
}
