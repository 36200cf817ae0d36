/*
 * Backs a single-choice list of StringPair rows. Each row shows the pair's second value as its
 * title, its hint as an HTML summary, and a radio button that mirrors the enabled flag. selectItem
 * rewrites every item's enabled flag so that only one position is on, then redraws the list. The
 * radio button itself takes no clicks, so a selection only shows through selectItem.
 */
package yo.host.ui.landscape.dialog

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView
import app.touch.StringPair
import yo.app.R

class CheckedPropertyAdapter(context: Context, resourceId: Int, private val myItems: List<StringPair>) : ArrayAdapter<StringPair>(context, resourceId, myItems) {
    fun selectItem(position: Int) {
        val n = myItems.size
        // A position outside 0 until size leaves every item disabled.
        for (i in 0..n - 1) {
            myItems[i].enabled = i == position
        }
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var itemView: View? = convertView
        if (itemView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            itemView = inflater.inflate(R.layout.checked_property_view_layout, parent, false)
        }
        val spToPx: (Int) -> Int = { id -> context.getResources().getDimensionPixelSize(id) }
        // Padding is set on every bind, whether the view is new or recycled.
        itemView!!.setPadding(spToPx(R.dimen.dialog_item_radio_left_margin), spToPx(R.dimen.half_content_margin), spToPx(R.dimen.triple_content_margin), spToPx(R.dimen.half_content_margin))
        val item = getItem(position) ?: throw IllegalStateException("Required value was null.")
        val header = item.second
        val view = itemView.findViewById<TextView>(R.id.title)!!
        view.text = header
        val hint = item.hint ?: ""
        val summary = itemView.findViewById<TextView>(R.id.summary)!!
        summary.text = Html.fromHtml(hint)
        // The summary is hidden when the hint is null or empty. A null hint was already turned
        // into an empty string for the text above.
        summary.visibility = if (TextUtils.isEmpty(item.hint)) View.GONE else View.VISIBLE
        val radioButton = itemView.findViewById<RadioButton>(R.id.radio)!!
        radioButton.setChecked(item.enabled)
        // The radio button takes no clicks or focus, which leaves both to the row view.
        radioButton.isClickable = false
        radioButton.isFocusable = false
        // The item is stored as the tag, so code holding only the row view can get the item back.
        itemView.tag = item
        return itemView
    }

}
