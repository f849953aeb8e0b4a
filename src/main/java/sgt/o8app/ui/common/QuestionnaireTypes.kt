package sgt.o8app.ui.common

// Maps a link type to its questionnaire type id
val typeIds = mapOf(
    "questionnaire" to 3,
)
