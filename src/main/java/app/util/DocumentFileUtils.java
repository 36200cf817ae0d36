package app.util;

import java.util.ArrayList;
import java.util.List;

public class DocumentFileUtils {
    public static d.j.a.a findFile(d.j.a.a parent, String name) {
        return findFileOfType(parent, name, false);
    }

    public static d.j.a.a findDirectory(d.j.a.a parent, String name) {
        return findFileOfType(parent, name, true);
    }

    private static d.j.a.a findFileOfType(d.j.a.a parent, String name, boolean isDirectory) {
        // Tries an exact-name lookup first.
        d.j.a.a file = parent.b(name);
        if (file != null) return file;

        d.j.a.a[] files = parent.h();
        if (files != null) {
            for (d.j.a.a childFile : files) {
                if (childFile.f() != isDirectory) continue;
                // Only the child name is lower-cased, so a name with capitals never matches in
                // this loop.
                if (childFile.c().toLowerCase().equals(name)) {
                    return childFile;
                }
            }
        }
        // Reaching here file is still null, so no match returns null.
        return file;
    }

    public static List<d.j.a.a> listFilesWithExtension(d.j.a.a parent, String extension) {
        List<d.j.a.a> out = new ArrayList<>();
        d.j.a.a[] files = parent.h();
        if (files == null) return out;
        String extWithDelimiter = "." + extension;
        for (d.j.a.a file : files) {
            // Children for which e() is true are skipped and only those for which f() is true are
            // kept; the extension match is case-sensitive.
            if (file.e()) continue;
            if (!file.f()) continue;
            if (file.c().endsWith(extWithDelimiter)) {
                out.add(file);
            }
        }
        return out;
    }

    // find a child by name, then a child matching by lower-cased name, else fall back to parent.a(name)
    public static d.j.a.a findFileIgnoreCase(d.j.a.a parent, String name) {
        d.j.a.a file = parent.b(name);
        if (file != null) return file;

        d.j.a.a[] files = parent.h();
        if (files != null) {
            for (d.j.a.a childFile : files) {
                // Unlike findFileOfType, this filter keeps children for which e() is true.
                if (!childFile.e()) continue;
                if (childFile.c().toLowerCase().equals(name)) {
                    file = childFile;
                    break;
                }
            }
        }
        // Called only when neither lookup found a child.
        if (file == null) file = parent.a(name);
        return file;
    }
}
