/*
 * Serializable shape of one logged event; metadata defaults to an empty map.
 */
package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

@Serializable internal class EventRecord(val timestamp:String,val level:String,val source:String,val name:String,val message:String,val metadata:Map<String,String> = emptyMap())
