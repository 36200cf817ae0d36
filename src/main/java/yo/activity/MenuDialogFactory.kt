/*
 * Builds a debug menu dialog whose list items each pair a label with a key, and dispatches clicks
 * on that key. The actions include dumping state to the log, clearing cached landscape files,
 * showing notifications, scheduling a showcase check and editing the server URL. Which items
 * appear depends on the Debug2 tracing and verbose flags and on DisplayInfo.isDesktop. Some
 * actions run directly in the click handler and others are posted to app.threadController. The
 * server URL editor writes through saveServerUrl to both LocationIdStore and ServerConfig.
 */
package yo.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.core.DebugLog
import app.core.DisplayInfo
import app.core.SystemContext as RsSystemContext
import app.util.DeviceUtils
import java.io.File
import app.valdero.utils.StreamUtils
import app.main.AppController
import app.server.config.ServerConfig
import rs.lib.gl.display.DisplayDumper
import rs.lib.core.Debug2
import rs.lib.mp.locale.LocaleManager
import yo.app.R
import yo.host.Host
import yo.host.ui.ItemArrayAdapter as DummyAdapter
import yo.host.options.LocationIdStore
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.model.repository.Options
import yo.lib.model.server.LandscapeServer
import yo.tv.TvFragment

class MenuDialogFactory(myApp: AppController) {
    private val app: AppController = myApp

    /**
     * Dialogs, toasts and system services here use whatever activity the app controller holds at
     * call time.
     */
    private fun requireActivity(): Activity { return app.activity }


    private fun showServerUrlDialog() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle("Server URL")

        val input = EditText(requireActivity())
        input.inputType = InputType.TYPE_CLASS_TEXT
        // A stored URL takes precedence over the configured one. If both are null, the !! below
        // throws.
        val url = LocationIdStore.getServerUrl() ?: ServerConfig.getInstance().serverUrl

        input.setText(url)
        var i = url!!.length
        // Puts the cursor just before the host suffix when it is present, else at the end, so the
        // part in front of the suffix can be edited directly.
        val n = url.indexOf(".api-host.example")
        if (n != -1) {
            i = n
        }
        input.setSelection(i)

        builder.setView(input)

        builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                saveServerUrl(input.getText().toString());
            }
        })

        builder.setNegativeButton(LocaleManager.getString("Cancel"), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.cancel()
            }
        })

        val d = builder.create()

        // Asks for the keyboard to be visible with the dialog, and is set before show so it
        // applies when the window appears.
        d.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        d.show()

        input.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                // Posting defers the keyboard call until after the view has handled the focus
                // change.
                view.post(object : Runnable {
                    override fun run() {
                        val inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        if (hasFocus) {
                            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                        } else {
                            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
                        }
                    }
                })
            }
        }

         // Focus is requested after the listener is installed, so gaining focus here runs the
         // listener and shows the keyboard.
         input.requestFocus()
    }

    private fun saveServerUrl(inputUrl: String?) {
        var url: String? = inputUrl
        // Empty text clears the stored URL and resets the config to the built-in default host, so
        // blanking the field removes an override.
        if ("" == url) {
            url = null
        }
        LocationIdStore.setServerUrl(url)
        ServerConfig.getInstance().serverUrl = url ?: "http://android1.api-host.example"
    }

    private fun clearLandscapeCache() {
        val context = RsSystemContext.geti().getContext()
        // Removes the resolved landscape directory and the appdata folders under both the files
        // and cache directories. Only the first deletion result is logged.
        val dir = LandscapeServer.resolveFile("landscape")
        val result = StreamUtils.deleteRecursively(dir)
        DebugLog.logInfo("cleanLandscapeCache(), after deleteDirectory(), dir=" + dir + ", result=" + result)
        StreamUtils.deleteRecursively(File(context.filesDir, "appdata"))
        StreamUtils.deleteRecursively(File(DeviceUtils.getCacheDirectory(context), "appdata"))
        Toast.makeText(requireActivity(), "Cache cleaned", Toast.LENGTH_SHORT).show()
    }

    fun createMenuDialog(): AlertDialog {
        val context: Context = app.activity
        // get the layout inflater
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // inflate and set the layout for the dialog
        val view = inflater.inflate(R.layout.simple_list_layout, null)

        // The second value of each item is the key that onItemClick matches.
        val items = arrayListOf(
            DummyAdapter.Item("Dump Sprite Tree", "dumpSpriteTree"),
            DummyAdapter.Item("Call garbage collector", "gc"),
            DummyAdapter.Item("Clean landscape cache", "cleanLandscapeCache"),
            DummyAdapter.Item("Dump Options", "dumpOptions"),
            DummyAdapter.Item("Check showcase updates", "checkShowcaseUpdates")
        )

        if (Debug2.isTracing) {
            // Inserted at index 0 so it heads the list, while the Test 2 entry added below always
            // ends it.
            items.add(0, DummyAdapter.Item("Server", "server"));
        }
        if (Debug2.isVerbose) {
            items.add(DummyAdapter.Item("Temperature leap notification", "temperatureLeapNotification"))
            items.add(DummyAdapter.Item("Rain notification", "rainNotification"))
            items.add(DummyAdapter.Item("TimeSwipeTutorial", "timeSwipeTutorial"))
            if (DisplayInfo.isDesktop) {
                items.add(DummyAdapter.Item("Old landscape organizer", "oldLandscapeOrganizer"))
            }
        }
        items.add(DummyAdapter.Item("Test 2", "test2"))

        val alert = AlertDialog.Builder(context)
        alert.setView(view)

        // The dialog is created before the listener is attached so the click handler can dismiss
        // this same instance.
        val dialog = alert.create()

        // Read once when the menu is built. The test2 action requires it to be a MainFragment, and
        // oldLandscapeOrganizer requires a TvFragment.
        val fragment: Fragment? = app.fragment;
        val listView = view.findViewById<View>(R.id.list) as ListView
        val adapter = DummyAdapter(context, R.layout.dummy_list_item, R.id.dummy_list_item, items.toTypedArray())
        listView.setAdapter(adapter);
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            private fun runGc() {
                System.gc()
                DebugLog.logInfo(DebugLog.memoryReport())
            }

            private fun dumpOptions() {
                // Posted to app.threadController rather than run inside the click handler, as is
                // the sprite-tree dump below.
                app.threadController.post {
                    DebugLog.logInfo(Options.getRead().toString())
                }
            }

            private fun dumpSpriteTree() {
                app.threadController.post {
                    val stageView = app.stageHolder
                    DebugLog.logInfo(DisplayDumper.dump(stageView.getSceneRoot()))
                }
            }

            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                val item = listView.getAdapter().getItem(position) as DummyAdapter.Item
                val value = item.value

                // These two keys are checked as separate ifs ahead of the chain below. No key in
                // that chain matches them, so at most one action runs per click.
                if (value == "server") {
                    showServerUrlDialog()
                    dialog.dismiss();
                }

                if (value == "timeSwipeTutorial") {
                    // The dismiss is posted too, so the menu closes only after the tutorial start
                    // has run.
                    app.threadController.post {
                        app.landscapeController.menuGuide.start()
                        dialog.dismiss()
                    }
                }

                // dumpSpriteTree, dumpOptions, gc and oldLandscapeOrganizer do not dismiss, so the
                // menu stays open after them.
                if (value == "dumpSpriteTree") {
                    dumpSpriteTree()
                } else if (value == "dumpMemory") {
                    runGc()
                } else if (value == "dumpOptions") {
                    dumpOptions()
                } else if (value == "gc") {
                    Runtime.getRuntime().gc()
                } else if (value == "cleanLandscapeCache") {
                    clearLandscapeCache();
                    dialog.dismiss();
                } else if (value == "rainNotification") {
                    val host = Host.geti()
                    host.getRainNotifier().show()
                    dialog.dismiss();
                } else if (value == "temperatureLeapNotification") {
                    val host = Host.geti()
                    host.getTemperatureLeapNotifier().show()
                    dialog.dismiss();
                } else if (value == "newLandscapesGuide") {
                    dialog.dismiss()
                    if (fragment is MainFragment) fragment.billingHelper.openGuide()
                } else if (value == "checkShowcaseUpdates") {
                    val host = Host.geti()
                    // Schedules the showcase version check with a 1000 ms delay, using the host's
                    // context.
                    CheckShowcaseVersionWorker.enqueueDelayed(1000L, host.getContext())
                    dialog.dismiss();
                }
                else if (value == "test2") {
                    (fragment as MainFragment).billingHelper.extendTrial()
                    dialog.dismiss()
                }
                else if (value == "oldLandscapeOrganizer") {
                    (fragment as TvFragment).openLandscapeOrganizer()
                }

            }
        }

        return dialog
    }
}
