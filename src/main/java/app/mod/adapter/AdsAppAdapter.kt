/*
 * Shows each partner app as one row of the platform's single-line list layout; binding sets the
 * name and a click that passes the app's link to the ModLinkListener.
 */
package app.mod.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.mod.listener.ModLinkListener
import dev.orange.seventyfour.json.AdsAppList

/** Lists the partner apps by name; a tap opens the app's link. */
class AdsAppAdapter(private val list: List<AdsAppList.App>, private val listener: ModLinkListener) :
    RecyclerView.Adapter<AdsAppAdapter.Holder>() {

    /**
     * The row layout's root is itself a TextView, so one view is both the item view and the name.
     */
    class Holder(val name: TextView) : RecyclerView.ViewHolder(name)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.name.text = list[position].name
        /**
         * The click reads the item at the position captured when this row was bound.
         */
        holder.name.setOnClickListener { listener.openUrl(list[position].link) }
    }

    override fun getItemCount() = list.size
}
