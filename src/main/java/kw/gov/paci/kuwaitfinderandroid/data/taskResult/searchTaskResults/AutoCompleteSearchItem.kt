package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

/** Search auto-complete item. */
class AutoCompleteSearchItem : BaseSearchItem()
