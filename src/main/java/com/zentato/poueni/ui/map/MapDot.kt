/*
 * Draws one filled, anti-aliased circle into a transparent square bitmap and wraps it as a
 * Drawable that uses the map view's resources.
 */
package com.zentato.poueni.ui.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import org.osmdroid.views.MapView

/**
 * makeDotDrawable — a small anti-aliased filled circle, centred in a square
 * bitmap of sizePx.
 */
fun makeDotDrawable(mapView: MapView, argb: Int, sizePx: Int = 18): Drawable {
    // ARGB_8888 keeps an alpha channel, so the pixels outside the circle stay transparent.
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = argb
    }
    // A radius of sizePx / 2.5 leaves a margin: at the default 18 px the radius is 7.2, so about
    // 1.8 px stays empty on each side.
    canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2.5f, paint)
    return BitmapDrawable(mapView.context.resources, bitmap)
}
