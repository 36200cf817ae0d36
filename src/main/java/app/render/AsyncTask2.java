/*
 * Base for tasks tied to one texture, which getTexture exposes, plus a factory type whose create
 * returns such a task.
 */
package app.render;

import rs.lib.mp.task.Task2;

public abstract class AsyncTask2 extends Task2 {
    public final BaseTexture myBaseTexture;

    protected AsyncTask2(BaseTexture myBaseTexture_) {
        this.myBaseTexture = myBaseTexture_;
    }

    public BaseTexture getTexture() {
        return this.myBaseTexture;
    }

    public static abstract class TaskFactory {
        public abstract AsyncTask2 create();
    }
}
