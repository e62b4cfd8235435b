package com.selvilix.snotex.data

import com.selvilix.snotex.data.local.LoadResult
import com.selvilix.snotex.domain.Station

/** The saved station list as a [LoadResult], read straight from the saved store. */
fun SnowRepository.savedStationsLoad(): LoadResult<List<Station>> = saved.load()
