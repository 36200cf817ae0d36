/*
 * Walks a user-picked document tree breadth-first until it finds a folder holding .yla landscape
 * files, then copies each found file into the app's landscape directory and deletes the source,
 * which amounts to a move. importFromUri first gathers ImportItem records through collectFromDir,
 * then copies them. cancel sets a flag that the walk and copy loops check between files; when it
 * is set, they return an empty list. The copy phase returns only the items whose copy completed.
 */
package yo.host.ui.landscape.actionmode3;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.core.DebugLog;
import app.core.SystemContext;
import app.util.DocumentFileUtils;

import app.valdero.utils.StreamUtils;

import yo.host.Host;
import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.ui.landscape.LandscapeEditor;
import yo.lib.utils.IoUtils;

public final class LandscapeDirImportHelper {
   private boolean cancelled;
   private final Context context;

   public LandscapeDirImportHelper() {
      this.context = SystemContext.geti().getContext();
   }

   /**
    * Returns an empty list when the tree cannot be opened, when the app's YoWindow directory is
    * unavailable, or on cancellation. A failed copy just leaves that item out of the result.
    */
   public final List<LandscapeDirImportHelper.ImportItem> importFromUri(Uri uri) {
      if(this.cancelled) {
         return CollectionsKt.emptyList();
      }

      this.cancelled = false;
      YoHost host = Host.geti();
      HostConfig model = host.getModel();
      LandscapeEditor landscapeController = model.getLandscapeController();
      ArrayList<LandscapeDirImportHelper.ImportItem> importDataList = new ArrayList<>();
      DocumentFile root = DocumentFile.fromTreeUri(this.context, uri);
      if(root != null) {
         LinkedList<DocumentFile> dirs = new LinkedList<>();
         dirs.add(root);
         // The app's own YoWindow directory. A subfolder with the same URI is searched only in its
         // "landscape" subfolder.
         DocumentFile yoWindowDir = landscapeController.getDirectory(LandscapeEditor.LandscapeSourceType.YOWINDOW);
         if(yoWindowDir != null) {
            boolean found = false;
            int dirCount = 0;
            // breadth-first walk until a folder with landscapes is found
            while(!dirs.isEmpty() && !found) {
               ++dirCount;
               // pop takes from the head while addLast appends to the tail, so all children of the
               // root are examined before any grandchild.
               DocumentFile curDir = dirs.pop();
               DocumentFile[] files = curDir.listFiles();
               for(DocumentFile file : files) {
                  if(this.cancelled) {
                     return CollectionsKt.emptyList();
                  }

                  if(!file.isFile()) {
                     if(Intrinsics.areEqual(yoWindowDir.getUri(), file.getUri())) {
                        found = this.collectFromDir(file, "landscape", importDataList);
                        if(found) {
                           // break only leaves the for loop; the found flag is what ends the while
                           // loop.
                           break;
                        }
                     } else if(!Intrinsics.areEqual(file.getName(), LandscapeEditor.LandscapeSourceType.YOWINDOW.folderName)
                           && !Intrinsics.areEqual(file.getName(), "YoWindowWeather")) {
                        dirs.addLast(file);
                     } else {
                        DebugLog.logDebugFormat("LandscapeDirImportHelper", "importLandscapesFromUri: found yowindow dir %s", new Object[]{file.getUri()});
                        // The non-short-circuit | collects both subfolders even when the first
                        // already found files.
                        found = this.collectFromDir(file, "landscape", importDataList) | this.collectFromDir(file, LandscapeEditor.LandscapeSourceType.MY.folderName, importDataList);
                        if(found) {
                           break;
                        }
                     }
                  }
               }
            }

            DebugLog.logDebugFormatIfEnabled("LandscapeDirImportHelper", "importLandscapesFromUri: examined %d dirs", new Object[]{Integer.valueOf(dirCount)});
            DebugLog.logDebugFormat("LandscapeDirImportHelper", "importLandscapesFromUri: found %d files", new Object[]{Integer.valueOf(importDataList.size())});
            ArrayList<LandscapeDirImportHelper.ImportItem> importedList = new ArrayList<>();
            int size = importDataList.size();

            for(int i = 0; i < size; ++i) {
               if(this.cancelled) {
                  return CollectionsKt.emptyList();
               }

               LandscapeDirImportHelper.ImportItem item = importDataList.get(i);
               // collectFromDir gives every item the MY folder name, so all copies land in one
               // directory. A null directory stops the loop but keeps the items already copied.
               DocumentFile targetDir = landscapeController.getDirectory(LandscapeEditor.TargetType.fromName(item.targetDir));
               if(targetDir == null) {
                  break;
               }

               String fileName = item.file.getName();
               // On a name clash "alps.yla" becomes "alps_<millis>.yla". Every ".yla" occurrence
               // is removed before the suffix is added.
               if(DocumentFileUtils.findFile(targetDir, fileName) != null) {
                  fileName = (fileName != null ? fileName.replace(".yla", "") : null) + "_"
                        + System.currentTimeMillis() + ".yla";
               }

               DebugLog.logDebugFormatIfEnabled("LandscapeDirImportHelper", "importLandscapesFromUri: importing %s", new Object[]{item.file.getUri()});
               if(fileName == null) {
                  Intrinsics.throwNpe();
               }

               DocumentFile targetFile = targetDir.createFile("application/yowindow", fileName);

               try {
                  ContentResolver contentResolver = this.context.getContentResolver();
                  if(targetFile == null) {
                     Intrinsics.throwNpe();
                  }

                  // Mode "w" opens the new document for writing.
                  OutputStream output = contentResolver.openOutputStream(targetFile.getUri(), "w");
                  InputStream input = this.context.getContentResolver().openInputStream(item.file.getUri());
                  if(input == null) {
                     Intrinsics.throwNpe();
                  }

                  // The source is deleted only after the copy and the closes. An IOException skips
                  // both the delete and adding the item to importedList.
                  StreamUtils.copy(input, output);
                  IoUtils.closeSilently(output);
                  IoUtils.closeSilently(input);
                  importedList.add(item);
                  item.file.delete();
               } catch (IOException e) {
                  DebugLog.logSevereWithException("importLandscapesFromUri", e);
               }
            }

            DebugLog.logDebugFormatIfEnabled("LandscapeDirImportHelper", "importLandscapesFromUri: copied %d files", new Object[]{Integer.valueOf(importedList.size())});
            return importedList;
         }

         return CollectionsKt.emptyList();
      }

      return CollectionsKt.emptyList();
   }

   private final boolean collectFromDir(DocumentFile dir, String subDirName, List<LandscapeDirImportHelper.ImportItem> importDataList) {
      // Adds every .yla file in the named subfolder with the MY target. Returns true only if at
      // least one file matched; a missing subfolder gives false.
      DocumentFile subDir = DocumentFileUtils.findDirectory(dir, subDirName);
      if(subDir != null) {
         List<DocumentFile> files = DocumentFileUtils.listFilesWithExtension(subDir, "yla");
         for(DocumentFile f : files) {
            String targetDir = LandscapeEditor.LandscapeSourceType.MY.folderName;
            importDataList.add(new LandscapeDirImportHelper.ImportItem(f, targetDir));
         }

         return !files.isEmpty();
      }

      return false;
   }

   /**
    * May be called while an import runs; the loops stop at their next per-file check.
    */
   public final void cancel() {
      DebugLog.logDebug("LandscapeDirImportHelper", "cancel");
      this.cancelled = true;
   }

   /**
    * A source file paired with a target folder name, which is resolved later through
    * TargetType.fromName.
    */
   public static final class ImportItem {
      public final DocumentFile file;
      public final String targetDir;

      public ImportItem(DocumentFile file, String targetDir) {
         this.file = file;
         this.targetDir = targetDir;
      }
   }
}
