package ru.syneren.eshop.model.boards

import kotlinx.serialization.Serializable

/** A board: a titled selection of products. */
@Serializable
data class Board(val id: String, val title: String)
