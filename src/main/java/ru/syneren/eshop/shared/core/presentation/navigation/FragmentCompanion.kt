package ru.syneren.eshop.shared.core.presentation.navigation

/** The companion of a screen's fragment. */
abstract class FragmentCompanion
