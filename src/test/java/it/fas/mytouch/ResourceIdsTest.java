/*
 * Reads the R.java that aapt wrote, at the path in the aapt.r.java system property. For every
 * field of every nested class of R, it finds that name's hex id in the matching class block and
 * compares it with the field's int value. The final count of 12 makes the test fail when fields
 * are added or removed.
 */
package it.fas.mytouch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The resources that aapt packages get the ids that the hand-written R gives them. */
public class ResourceIdsTest {
    @Test
    public void aaptGivesTheIdsOfR() throws Exception {
        String aapt = new String(Files.readAllBytes(Paths.get(System.getProperty("aapt.r.java"))));
        int count = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // The class body is matched only up to its first '}', so the field must appear
                // inside its own class's block.
                Matcher m = Pattern.compile("class " + type.getSimpleName() + " \\{[^}]*\\b" + f.getName() + "=(0x[0-9a-f]+);").matcher(aapt);
                assertEquals(type.getSimpleName() + "." + f.getName(), true, m.find());
                assertEquals(f.getName(), f.getInt(null), Integer.decode(m.group(1)).intValue());
                count++;
            }
        }
        assertEquals(12, count);
    }
}
