/*
 * Pairs an endpoint with optional post data, which defaults to null.
 */
package com.lorvetro.scanapp2

data class NavigationEntry(val endpoint: String, val postData: Map<String, Any?>? = null)
