package com.selvilix.snotex.data.local

import kotlinx.serialization.Serializable

/** A removed station's place in one group: the group and its index there. */
@Serializable
internal data class TransactionMembership(val groupId: String, val index: Int)
