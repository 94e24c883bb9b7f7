package com.bratetra.plugins.navigation

import com.bratetra.plugins.navigation.model.Commentary
import com.bratetra.plugins.navigation.model.Point
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * The content server's API, relative to the base URL that the tour is started with.
 */
interface CommentaryApi {
    /** Every point of the tour with its beacons and commentaries. */
    @GET("points")
    suspend fun getPoints(): Array<Point>

    /** One commentary, by its descriptionId. */
    @GET("commentaries/{id}")
    suspend fun getCommentary(@Path("id") id: String): Commentary
}
