/*
 * Gson model of a city with optional nested country and administrative-division objects; toString
 * builds a comma-joined display label from whichever of the name, division-2 code and division-1
 * name are present, and leaves the country out.
 */
package com.pelverel.nativegiftsapp.models.app_models

import com.google.gson.annotations.SerializedName

//{"id":5387778,"name":"Longmont","administrative_division_2":{"id":502,"name":"Boulder County, CO","code":"BO"},"administrative_division_1":{"id":96,"name":"Colorado"},"country":{"id":1,"name":"United States","code":"US"}}
data class City (
    @SerializedName ("id") val id: Int?,
    @SerializedName ("name") val name: String?,
    @SerializedName ("administrative_division_1") val administrativeDivision1: AdministrativeDivision1?,
    @SerializedName ("administrative_division_2") val administrativeDivision2: AdministrativeDivision2?,
    @SerializedName ("country") val country: Country?
){

    //{"administrative_division_1":{"id":10402193,"name":"Onitsha"},"administrative_division_2":{"id":201,"name":"Anambra","code":"AN"},"country":{"id":156,"name":"Nigeria","code":"NG"}}
    override fun toString(): String {
        // Starts empty, so a City whose name and both divisions are null prints as an empty
        // string.
        var displayed = ""
        if (name != null) {
            displayed += name
        }
        if (administrativeDivision2 != null) {
            // The division-2 code is used here, not its name; for the Longmont sample the label
            // becomes "Longmont, BO, Colorado".
            displayed += ", ${administrativeDivision2.code}"
        }
        if (administrativeDivision1 != null) {
            displayed += ", ${administrativeDivision1.name}"
        }
        return displayed
    }
}
