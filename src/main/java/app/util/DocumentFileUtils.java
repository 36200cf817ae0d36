package app.util;

import java.util.ArrayList;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

public class DocumentFileUtils {
    public static DocumentFile findFile(DocumentFile parent, String name) {
        return findFileOfType(parent, name, false);
    }

    public static DocumentFile findDirectory(DocumentFile parent, String name) {
        return findFileOfType(parent, name, true);
    }

    private static DocumentFile findFileOfType(DocumentFile parent, String name, boolean isDirectory) {
        // Tries an exact-name lookup first.
        DocumentFile file = parent.findFile(name);
        if (file != null) return file;

        DocumentFile[] files = parent.listFiles();
        if (files != null) {
            for (DocumentFile childFile : files) {
                if (childFile.isDirectory() != isDirectory) continue;
                if (childFile.getName().toLowerCase().equals(name.toLowerCase())) {
                    return childFile;
                }
            }
        }
        // Reaching here file is still null, so no match returns null.
        return file;
    }

    public static List<DocumentFile> listFilesWithExtension(DocumentFile parent, String extension) {
        List<DocumentFile> out = new ArrayList<>();
        DocumentFile[] files = parent.listFiles();
        if (files == null) return out;
        String extWithDelimiter = "." + extension;
        for (DocumentFile file : files) {
            // Children for which isDirectory() is true are skipped and only those for which isFile() is true are
            // kept; the extension match is case-sensitive.
            if (file.isDirectory()) continue;
            if (!file.isFile()) continue;
            if (file.getName().endsWith(extWithDelimiter)) {
                out.add(file);
            }
        }
        return out;
    }

    // find a child by name, then a child matching by lower-cased name, else fall back to parent.createDirectory(name)
    public static DocumentFile findFileIgnoreCase(DocumentFile parent, String name) {
        DocumentFile file = parent.findFile(name);
        if (file != null) return file;

        DocumentFile[] files = parent.listFiles();
        if (files != null) {
            for (DocumentFile childFile : files) {
                // This filter keeps only children for which isDirectory() is true.
                if (!childFile.isDirectory()) continue;
                if (childFile.getName().toLowerCase().equals(name.toLowerCase())) {
                    file = childFile;
                    break;
                }
            }
        }
        // Called only when neither lookup found a child.
        if (file == null) file = parent.createDirectory(name);
        return file;
    }
}
