/*
 * Builds a filter screen from the listing's properties: a heading for each property, then a check
 * box for each of its values, ticked when the current query already holds that value. The state is
 * the query passed in the args, or a new FilterSearchQuery when none was passed. Applying builds a
 * fresh query from the ticked boxes alone, sends it JSON-encoded as a fragment result under RESULT
 * and leaves through the router. The listing reads it back with query().
 */
package ru.syneren.eshop.screens.catalog.filter

import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.eshop.vesna.R
import ru.syneren.eshop.domain.catalog.ProductProperty
import ru.syneren.eshop.domain.catalog.SelectedEntry
import ru.syneren.eshop.entity.catalog.FilterSearchQuery
import ru.syneren.eshop.screens.FragmentArgs
import ru.syneren.eshop.screens.StateFragment

/**
 * The values of a listing's [FilterArgs.filters] to tick, those of its query ticked; applying hands the
 * ticked values back to the listing as the fragment result [RESULT] and closes the screen.
 */
class FilterFragment : StateFragment<FilterSearchQuery, FilterFragment.FilterArgs>() {

    @Serializable
    data class FilterArgs(val filters: List<ProductProperty>, val query: FilterSearchQuery?) : FragmentArgs<FilterFragment>(::FilterFragment)

    override val layoutRes = R.layout.catalog_filter_fragment
    override val serializer: KSerializer<FilterArgs> = FilterArgs.serializer()

    override fun createPresenter() = StatePresenter(args.query ?: FilterSearchQuery())

    override fun setupViews() {
        val list = requireView().findViewById<LinearLayout>(R.id.filterValues)
        // Pairs each box with the SelectedEntry of its property id and value id, in display order;
        // each heading is added in the same pass, so it sits above its own values.
        val boxes = args.filters.flatMap { filter ->
            list.addView(TextView(requireContext()).apply { text = filter.entry.name })
            filter.values.map { value ->
                val entry = SelectedEntry(filter.entry.id, value.id)
                entry to CheckBox(requireContext()).apply { text = value.name; isChecked = entry in state.values }.also(list::addView)
            }
        }
        requireView().findViewById<TextView>(R.id.applyButton).setOnClickListener {
            // Only ticked boxes become entries and unticked values are not recorded, so a screen
            // with nothing ticked sends a query with an empty list.
            val query = FilterSearchQuery(boxes.filter { it.second.isChecked }.map { it.first })
            // The result is set on the parent fragment manager, so the listing must listen there
            // under RESULT to get it.
            parentFragmentManager.setFragmentResult(RESULT, bundleOf(RESULT to Json.encodeToString(FilterSearchQuery.serializer(), query)))
            router.exit()
        }
    }

    companion object {
        const val RESULT = "filters"

        /**
         * Throws when the bundle has no string under RESULT, so pass only a bundle that this
         * screen sent.
         */
        fun query(result: Bundle) = Json.decodeFromString(FilterSearchQuery.serializer(), result.getString(RESULT)!!)
    }
}
