/*
 * Supplies city suggestions to an autocomplete text view by sending the typed text to the API and
 * showing the cities that come back. The filter does the work: performFiltering calls the API, and
 * publishResults swaps the returned list into the cities field and notifies the view. The
 * getCount, getItem and getView overrides read only that field, so what the dropdown shows is
 * always the result of the latest publish.
 */
package com.pelverel.nativegiftsapp.views.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.app_models.City

// Adapter class used in order to create a filterable autocomplete text view to search cities

class CityAdapter(context: Context, private val resource:Int): ArrayAdapter<City>(context, resource), Filterable{
    /**
     * This list backs the adapter instead of ArrayAdapter's own storage, and publishResults
     * replaces or clears it.
     */
    private var cities = ArrayList<City>()
    private val api = APIService()

    /**
     * Overridden so the size comes from cities, because the base class's list is never filled.
     */
    override fun getCount(): Int {
        return cities.size
    }

    override fun getItem(position: Int): City {
        return cities[position]
    }

    override fun getFilter(): Filter {

        return object: Filter(){

            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                val filterResults = FilterResults()

                // With a null constraint the results stay empty with count 0, so publishResults
                // clears the suggestions.
                if(constraint!=null){
                    val searchString = constraint.toString()
                    //API call to get cities
                    val response = api.getCities(searchString).execute()
                    // execute() runs the request synchronously, which is allowed here because
                    // Filter runs performFiltering on a worker thread.
                    val body = response.body()!!
                    filterResults.values = body.payload!!
                    // publishResults checks this count, together with a non-null value, to decide
                    // between showing results and clearing them.
                    filterResults.count = body.payload!!.size
                }

                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                if(results != null) {
                    if (results.count > 0 && results.values != null) {
                        // Results arrive on the UI thread, so the list is replaced there, and
                        // notifyDataSetChanged redraws the dropdown.
                        cities = results.values as ArrayList<City>
                        notifyDataSetChanged()
                    } else {
                        // Zero results empty the list, and notifyDataSetInvalidated tells the view
                        // there is no valid data left to show.
                        cities.clear()
                        notifyDataSetInvalidated()
                    }
                }
            }

        }

    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var convertView = convertView

        if(convertView==null){
            //The layout is inflated only if it is not in memory
            convertView = LayoutInflater.from(parent.context).inflate(resource,parent,false)
        }
        val city = getItem(position)
        val suggestionTextView = convertView!!.findViewById<TextView>(R.id.suggestionTextView)
        // Joins three parts with commas. For example, name "A", division-2 code "B" and division-1
        // name "C" give "A, B, C".
        suggestionTextView.text = city.name+", "+city.administrativeDivision2!!.code+", "+city.administrativeDivision1!!.name

        return convertView

    }

}
