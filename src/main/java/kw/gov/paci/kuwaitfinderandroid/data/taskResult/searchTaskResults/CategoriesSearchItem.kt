package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

/** Categories item. */
class CategoriesSearchItem : BaseSearchItem()
