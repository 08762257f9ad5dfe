package m.a.a.a.b

import kotlinx.serialization.Serializable

/** A catalog category: [a] its id, [b] its title. */
@Serializable
data class g3(private val id: String, private val title: String, val hasSubcategories: Boolean = false) {
    fun a() = id

    fun b() = title
}
