/*
 * Offers three ways to remove the sky from the photo held in photoData: manual erasing, an
 * on-device mask from MaskProcessor, and a server prediction from PredictionService. Each
 * automatic path shows progress and runs its detection inside a RunnableTask. When the task's
 * finish signal fires, progress is hidden and the resulting bitmap becomes
 * photoData.previewBitmap, which EditorLauncher then opens in the editor. A null result from the
 * server path opens a retry dialog, and that dialog can start the server path again. The automatic
 * section is visible only when Debug2.enabled is set.
 */
package app.landscape.edit

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.ui2.EditorLauncher
import app.mask.MaskProcessor
import app.valdero.web.PredictionService
import rs.lib.core.Debug2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.locale.LocaleManager
import rs.lib.mp.file.RunnableTask
import yo.app.R

class NewEraserChoiceFragment : BaseEraserFragment("NewEraserChoiceFragment") {

    override fun getLayoutId(): Int {
        return R.layout.new_photo_welcome_fragment
    }

    /**
     * If a preview that has not been recycled already exists, it is recycled and null is returned
     * without any prediction. Only when no usable preview exists is the sky predicted, and the
     * mask is then returned at the photo's full size.
     */
    private fun detectSkyResized(): Bitmap? {
        val data = photoData
        if (data.previewBitmap != null && !data.previewBitmap!!.isRecycled) {
            data.previewBitmap!!.recycle()
            return null
        }
        data.previewBitmap = null

        // the prediction runs on a 512x512 copy, its result is scaled back to the photo size
        val resizedPhoto: Bitmap = Bitmap.createScaledBitmap(data.photo, 512, 512, false)
        val service: PredictionService = PredictionService()
        // predict may return null, and that null is passed on to startServerEraser, which turns it
        // into the retry dialog.
        var skyDetected: Bitmap? = service.predict(resizedPhoto)
        resizedPhoto.recycle()
        if (skyDetected != null) {
            // Scaling back uses filtering. For example, a 4000x3000 photo goes down to 512x512 for
            // the prediction, and the mask comes back as 4000x3000. The 512-pixel mask is recycled
            // once it has been replaced.
            val correctResHubble: Bitmap = Bitmap.createScaledBitmap(skyDetected, data.photo.width, data.photo.height, true)
            skyDetected.recycle()
            skyDetected = correctResHubble
        }
        return skyDetected
    }

    /**
     * This path runs detectSkyInPlace. A null result is ignored, so progress is hidden and the
     * user stays on this screen with no message.
     */
    private fun startFritzEraser() {
        showProgress()
        val task: RunnableTask<Bitmap?> = object : RunnableTask<Bitmap?>() {
            override fun doRun() {
                setResult(detectSkyInPlace())
            }
        }
        task.onFinishSignal.once(object : Listener<Event?> {
            override fun onEvent(event: Event?) {
                hideProgress()
                val bitmap: Bitmap? = task.getResult()
                if (bitmap != null) {
                    val data = photoData
                    // detectSkyInPlace has already stored this bitmap, so this assignment sets the
                    // same preview again before the editor opens.
                    data.previewBitmap = bitmap
                    EditorLauncher.launch(getFragmentManager(), false)
                }
            }
        })
        task.start()
    }

    /**
     * This path is the same as the on-device one, except that a null result leads to the retry
     * dialog instead of being ignored.
     */
    private fun startServerEraser() {
        showProgress()
        val task: RunnableTask<Bitmap?> = object : RunnableTask<Bitmap?>() {
            override fun doRun() {
                setResult(detectSkyResized())
            }
        }
        task.onFinishSignal.once(object : Listener<Event?> {
            override fun onEvent(event: Event?) {
                hideProgress()
                // A null result covers both a failed prediction and the case where a live preview
                // existed and was only recycled.
                if (task.getResult() == null) {
                    showRetryDialog()
                    return
                }
                val data = photoData
                data.previewBitmap = task.getResult()
                EditorLauncher.launch(fragmentManager, false)
            }
        })
        task.start()
    }

    /**
     * This uses the same preview guard as detectSkyResized. It also returns null when the fragment
     * has no context, for example once it is detached.
     */
    private fun detectSkyInPlace(): Bitmap? {
        val data = photoData
        if (data.previewBitmap != null && !data.previewBitmap!!.isRecycled) {
            data.previewBitmap!!.recycle()
            return null
        }
        data.previewBitmap = null
        val context: Context? = context
        if (context == null) {
            return null
        }
        // the mask is applied to a copy of the photo, which then serves as the preview
        val processor: MaskProcessor = MaskProcessor(context)
        // The photo bitmap stays untouched; previewBitmap is a separate masked copy, so recycling
        // the preview leaves the photo intact.
        val bitmap: Bitmap = data.photo.copy(data.photo.config ?: Bitmap.Config.ARGB_8888, true)
        // The copy is mutable, so the processor can change its pixels directly. A photo whose
        // config is null is copied as ARGB_8888.
        processor.apply(bitmap)
        data.previewBitmap = bitmap
        return bitmap
    }

    /**
     * When asked about retry, because of error during server request.
     */
    private fun showRetryDialog() {
        // Without an activity there is nothing to attach the dialog to, so no retry is offered.
        val activity: FragmentActivity? = getActivity()
        if (activity == null) {
            return
        }
        val b: AlertDialog.Builder = AlertDialog.Builder(activity)
        b.setTitle(LocaleManager.getString("Error"))
        b.setMessage(LocaleManager.getString("Retry") + "?")
        // Cancelling the dialog and choosing No both run listeners that do nothing, which leaves
        // the user on this screen.
        b.setOnCancelListener(ValdeRoCancelListener.instance)
        val retry: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                if (dialog != null) {
                    dialog.dismiss()
                }
                // A retry goes through the whole server path again, including showing progress and
                // repeating the prediction.
                startServerEraser()
            }
        }
        b.setPositiveButton(LocaleManager.getString("Yes"), retry)
        val no: DialogInterface.OnClickListener = ValdeRoNegativeListener()
        b.setNegativeButton(LocaleManager.getString("No"), no)
        b.create().show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    /**
     * The forward menu item leads to the same manual eraser as the manual button. This menu exists
     * only because bindViews calls setHasOptionsMenu.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == R.id.forward) {
            startManualEraser()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The flow listener, if one is set, is told that the flow has finished before the base class
     * ends the session.
     */
    override fun onSessionEnd() {
        val listener: FlowListener? = this.flowListener
        if (listener != null) {
            listener.onFinish()
        }
        super.onSessionEnd()
    }

    override fun bindViews(rootView: View) {
        val manual = rootView.findViewById<View>(R.id.manually) as Button
        manual.setText(LocaleManager.getString("Вручную"))
        manual.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startManualEraser();
            }
        })

        val autoDetectSection = rootView.requireViewById<View>(R.id.autodetect)
        val fritz = rootView.requireViewById<Button>(R.id.fritz)
        fritz.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startFritzEraser();
            }
        })
        // The on-device button is shown only when the mask interpreter is available. The whole
        // autodetect section can still hide it.
        fritz.setVisibility(if (MaskProcessor.interpreter.isAvailable) View.VISIBLE else View.GONE)
        val tensorflow = rootView.requireViewById<Button>(R.id.server)
        tensorflow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startServerEraser();
            }
        })
        tensorflow.setText(LocaleManager.getString("Автоматически"))
        // This hides or shows the whole autodetect section, whatever visibility the on-device
        // button has been given.
        autoDetectSection.setVisibility(if (Debug2.enabled) View.VISIBLE else View.GONE)
        val questLabel = rootView.findViewById<View>(R.id.label_prompt) as TextView
        val text =
            LocaleManager.getString("Хотите, чтобы небо") + " " + LocaleManager.getString("отражало погоду?") + "\n" + LocaleManager.getString("Для этого нужно") + " " + LocaleManager.getString("вырезать небо на") + " " + LocaleManager.getString("фотографии")
        questLabel.setText(text)
        // This is required for onCreateOptionsMenu to be called, which adds the forward item.
        setHasOptionsMenu(true)
        rootView.requireViewById<TextView>(R.id.live_sky).setText(LocaleManager.getString("Живое небо"))
        rootView.requireViewById<TextView>(R.id.eraser_sky).setText(LocaleManager.getString("Вырезать небо"))
        rootView.requireViewById<TextView>(R.id.eraser_sky_automatically).setText(LocaleManager.getString("Быстро, но может быть неточно"))
        rootView.requireViewById<TextView>(R.id.eraser_sky_manually).setText(LocaleManager.getString("Вырезать небо самостоятельно"))
    }
}
