/*
 * Background task that copies a landscape file named by a content URI into app storage and records
 * where it landed in resultUri. doRun calls performImport. Each caught failure and the success
 * path report through loadFinished, which posts either done or errorFinish to the task's thread
 * controller. Under scoped storage the copy goes into the IMPORTED source directory through
 * DocumentFile; otherwise it goes to a plain file chosen by PhotoLandscapeHelper. Only the
 * "content" scheme is accepted.
 */
package yo.host.ui.landscape.actionmode3;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import app.core.DebugLog;
import app.core.SystemContext;

import app.valdero.utils.StreamUtils;

import rs.lib.core.RsError;
import rs.lib.mp.file.RunnableTask;
import rs.lib.mp.locale.LocaleManager;

import yo.host.Host;
import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.ui.landscape.LandscapeEditor;
import yo.host.ui.landscape.cardimage.FileInfoReader;
import yo.valdero.core.PhotoLandscapeHelper;

public final class LandscapeImportTask extends RunnableTask<Object> {
   private final Context context;
   /**
    * Stays null until a copy succeeds. It is set before loadFinished(null), so it is present once
    * done runs.
    */
   private Uri resultUri;
   private final Uri sourceUri;

   static {
      new LandscapeImportTask.Companion((DefaultConstructorMarker)null);
   }

   /**
    * The task name carries the source URI, so log lines show which import they belong to.
    */
   public LandscapeImportTask(Uri mySourceUri) {
      super();
      this.sourceUri = mySourceUri;
      this.context = SystemContext.geti().getContext();
      StringBuilder name = new StringBuilder();
      name.append("LandscapeImportTask, url=");
      name.append(this.sourceUri);
      this.setName(name.toString());
   }

   /**
    * Static bridge that lets the posted callback reach the private onLoadFinish.
    */
   public static final void callOnLoadFinish(LandscapeImportTask task, RsError error) {
      task.onLoadFinish(error);
   }

   /**
    * Finishing is posted rather than called directly, so done or errorFinish runs on the thread
    * controller's thread, not the worker. Only the success path goes through onLoadFinish and its
    * cancellation check.
    */
   private final void loadFinished(final RsError error) {
      if(error == null) {
         class SuccessCallback extends Lambda implements Function0 {
            SuccessCallback() {
               super(0);
            }

            @Override
            public Object invoke() {
               this.doInvoke();
               return Unit.INSTANCE;
            }

            public final void doInvoke() {
               LandscapeImportTask.callOnLoadFinish(LandscapeImportTask.this, (RsError)null);
            }
         }

         this.getThreadController().post(new SuccessCallback());
      } else {
         class ErrorCallback extends Lambda implements Function0 {
            ErrorCallback() {
               super(0);
            }

            @Override
            public Object invoke() {
               this.doInvoke();
               return Unit.INSTANCE;
            }

            public final void doInvoke() {
               LandscapeImportTask.this.errorFinish(error);
            }
         }

         this.getThreadController().post(new ErrorCallback());
      }
   }

   private final void onLoadFinish(RsError error) {
      DebugLog.startTime += -1L;
      // A cancelled task calls neither done nor errorFinish.
      if(!this.isCancelled()) {
         if(error != null) {
            this.errorFinish(error);
         } else {
            this.done();
         }
      }
   }

   private final void performImport() {
      String scheme = this.sourceUri.getScheme();
      if(Intrinsics.areEqual("content", scheme)) {
         try {
            Context context = this.context;
            InputStream stream = context.getContentResolver().openInputStream(this.sourceUri);
            if(stream == null) {
               throw new IllegalStateException("Required value was null.");
            }

            PhotoLandscapeHelper photoLandscapeHelper = new PhotoLandscapeHelper(this.context);
            FileInfoReader fileInfoReader = FileInfoReader.INSTANCE;
            FileInfoReader.FileInfo fileInfo = fileInfoReader.read(this.context, this.sourceUri);
            String landscapeName;
            // A picked "Alps.yla" gives the landscape name "Alps". An unusable name gives
            // "land_<millis>".
            if(fileInfo != null && !TextUtils.isEmpty(fileInfo.name) && fileInfo.name.endsWith(".yla")) {
               landscapeName = fileInfo.name.replace(".yla", "");
            } else {
               landscapeName = "land_" + System.currentTimeMillis();
            }

            // This flag selects the DocumentFile copy path or the plain-file path.
            if(DebugLog.isScopedStorage) {
               YoHost host = Host.geti();
               HostConfig model = host.getModel();
               DocumentFile importedDir = model.getLandscapeController().getSourceDirectory(LandscapeEditor.LandscapeSourceType.IMPORTED);
               if(importedDir == null) {
                  throw new IOException("Unable to open imported directory");
               }

               String fileName = landscapeName + ".yla";
               // add a timestamp when a file with this name already exists
               DocumentFile targetFile = importedDir.createFile("application/yowindow",
                     importedDir.findFile(fileName) != null ? landscapeName + "_" + System.currentTimeMillis() + ".yla" : fileName);
               if(targetFile == null) {
                  throw new IllegalStateException("Required value was null.");
               }

               // The result is the new document's content URI, not a file path.
               StreamUtils.copy(stream, this.context.getContentResolver().openOutputStream(targetFile.getUri(), "w"));
               this.resultUri = targetFile.getUri();
            } else {
               File file = photoLandscapeHelper.getLandscapeFile(landscapeName, 4);
               // Creates missing parent folders so saveToFile can write into them.
               file.getParentFile().mkdirs();
               boolean ok = StreamUtils.saveToFile(stream, file.getParentFile(), file.getName());
               DebugLog.logDebug("LandscapeImportTask", "performImport: ok=" + ok + ", path=" + file.getAbsolutePath());
               // A failed save ends the task with an error naming the source path and leaves
               // resultUri null.
               if(!ok) {
                  String message = "Problem saving file path=" + this.sourceUri.getPath();
                  this.loadFinished(new RsError("error", message));
                  return;
               }

               this.resultUri = Uri.parse("file://" + file.getAbsolutePath());
            }
         } catch (IOException e) {
            // The error pairs the localized "Error" text with the exception message.
            this.loadFinished(new RsError("error", LocaleManager.getString("Error"), e.getMessage()));
            return;
         } catch (SecurityException e) {
            String message = "Permission denied\nurl=" + this.sourceUri;
            this.loadFinished(new RsError("error", message));
            return;
         }

         this.loadFinished((RsError)null);
         return;
      }

      // Any scheme other than "content", such as "file", ends the task with an error.
      this.loadFinished(new RsError("error", "Unknown uri scheme " + scheme));
   }

   @Override
   protected void doRun() {
      this.performImport();
   }

   public final Uri getResultUri() {
      return this.resultUri;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
