/*
 * A function object that builds a new MenuDialogFactory for the held app each time it is invoked.
 */
package yo.tv.tablet

import app.main.AppController
import yo.activity.MenuDialogFactory

internal class ActivityInitializer(private val app: AppController) : () -> MenuDialogFactory {
    override fun invoke(): MenuDialogFactory {
        return MenuDialogFactory(app)
    }
}
