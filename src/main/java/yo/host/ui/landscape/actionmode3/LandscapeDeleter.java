/*
 * Deletes a landscape's stored file and, only when that deletion succeeds, removes the landscape
 * id from the landscape repository, deletes its thumbnail file and evicts that thumbnail from the
 * Picasso cache. A plain local path is tried first, then a content URI through DocumentFile. The
 * method returns true when one of those deletions succeeded and false otherwise.
 */
package yo.host.ui.landscape.actionmode3;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.squareup.picasso.Picasso;

import java.io.File;

import kotlin.text.StringsKt;

import app.core.SystemContext;

import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.repository.YoRepository;

public final class LandscapeDeleter {
   private final Context context;
   private final Picasso picasso;

   public LandscapeDeleter(Picasso picassoInstance) {
      this.picasso = picassoInstance;
      this.context = SystemContext.geti().getContext();
   }

   /**
    * The content-URI branch runs only when there is no local path or the File delete fails. A null
    * thumbnailUrl throws after the repository entry is already removed. The thumbnail delete
    * result is ignored.
    */
   public final boolean deleteLandscape(LandscapeViewItem item) {
      LandscapeInfo info = item.getInfo();
      if(info == null) {
         throw new IllegalStateException("Required value was null.");
      }

      String localPath = info.getLocalPath();
      if(localPath != null && (new File(localPath)).delete()) {
         YoRepository repository = YoRepository.geti();
         repository.getLandscapeRepository().removeLandscape(item.landscapeId);
         String thumbnailUrl = item.thumbnailUrl;
         if(thumbnailUrl == null) {
            throw new IllegalStateException("Required value was null.");
         } else {
            File thumbnailFile = new File(thumbnailUrl.replace("file://", ""));
            thumbnailFile.delete();
            // Invalidating evicts Picasso's cached image for this file, so a later image at the
            // same path is not drawn stale.
            this.picasso.invalidate(thumbnailFile);
            return true;
         }
      }

      if(info.isContentUri()) {
         Uri uri = info.getUri();
         // A null DocumentFile or a failed delete falls through to return false, leaving the
         // repository untouched.
         DocumentFile documentFile = DocumentFile.fromSingleUri(this.context, uri);
         if(documentFile != null) {
            if(documentFile.delete()) {
               YoRepository repository = YoRepository.geti();
               repository.getLandscapeRepository().removeLandscape(item.landscapeId);
               String thumbnailUrl = item.thumbnailUrl;
               if(thumbnailUrl == null) {
                  throw new IllegalStateException("Required value was null.");
               } else {
                  File thumbnailFile = new File(thumbnailUrl.replace("file://", ""));
                  thumbnailFile.delete();
                  this.picasso.invalidate(thumbnailFile);
                  return true;
               }
            }
         }
      }

      return false;
   }
}
