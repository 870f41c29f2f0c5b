package app.shared.modules.library.ui.model.base

import app.ui.model.ListItem

/**
 * One row of a ModelAdapter: the view type that shows it and the model it shows.
 */
class ModelItem(val viewType: Int, val model: ListItem)
