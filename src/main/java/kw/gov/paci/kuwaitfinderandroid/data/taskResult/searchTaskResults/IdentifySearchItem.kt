package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

/** Identify item: a place found at a map point, with its civil ID. */
class IdentifySearchItem : SearchItem()
