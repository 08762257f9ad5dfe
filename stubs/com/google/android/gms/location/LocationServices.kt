// Stand-in for play-services-location's fused location provider (it needs Google Play services, which the
// JVM has not): the device's newest last known location, from Android's LocationManager.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(private val context: Context) {
    val lastLocation: Task<Location?>
        @SuppressLint("MissingPermission")
        get() {
            val manager = context.getSystemService(LocationManager::class.java)
            return Tasks.forResult(manager.getProviders(true).mapNotNull(manager::getLastKnownLocation).maxByOrNull { it.time })
        }
}
