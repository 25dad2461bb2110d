package com.briravik.otr_kotlin

/**
 * A single top-level instance shared across the process. Being a var, it can be replaced.
 */
var otrObservableData = OtrObservableData()
