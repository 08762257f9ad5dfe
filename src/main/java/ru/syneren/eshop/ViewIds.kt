package ru.syneren.eshop

import ru.eshop.vesna.R

/** View ids that the screens read by name; each screen's issue adds the ones it reads. */
object ViewIds {
    @JvmField val toolbar = R.id.toolbar
}
