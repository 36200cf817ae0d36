/*
 * Serves as JsonDiskLoad's lazy initializer: invoke asks TaskFactory for a new load task for the
 * stored path, and kotlin's lazy calls it at most once.
 */
package app.jsonload;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.file.PathLoadTask;
import rs.lib.mp.file.TaskFactory;

final class ResourceLoader extends Lambda<PathLoadTask> implements Function0<PathLoadTask> {
   final String $path;

   ResourceLoader(String path) {
      super(0);
      this.$path = path;
   }

   public final PathLoadTask invoke() {
      return TaskFactory.INSTANCE.createLoadTask(this.$path);
   }
}
