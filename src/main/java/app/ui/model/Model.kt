package app.ui.model

/**
 * Marker for anything a BaseModelView can show.
 */
interface Model
