package com.pelverel.nativegiftsapp.os

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.format.DateUtils

import com.pelverel.nativegiftsapp.R

import java.util.Date
import java.util.UUID

/**
 * Clearing the sign bit keeps the result within 0..Long.MAX_VALUE.
 */
fun randomId(): Long {
    return UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE
}

fun vibratePhone(context: Context) {
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    // Only the API 26+ branch uses VibrationEffect, and both branches vibrate for 200 ms.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        //vibrate(long) is deprecated in API 26
        vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        vibrator.vibrate(200)
    }
}

/**
 * A time from yesterday moves into today when one day is added.
 */
fun Date.isYesterday(): Boolean = DateUtils.isToday(this.time + DateUtils.DAY_IN_MILLIS)
fun Date.isToday(): Boolean = DateUtils.isToday(this.time)

/**
 * month is 1-based (1 = January), and any value outside 1..12 returns an empty string.
 */
fun getFirstThreeMonthLetter(context: Context, month : Int) : String{
    return when(month){
        1 -> context.getString(R.string.january_three_letters)
        2 -> context.getString(R.string.february_three_letters)
        3 -> context.getString(R.string.march_three_letters)
        4 -> context.getString(R.string.april_three_letters)
        5 -> context.getString(R.string.may_three_letters)
        6 -> context.getString(R.string.june_three_letters)
        7 -> context.getString(R.string.july_three_letters)
        8 -> context.getString(R.string.august_three_letters)
        9 -> context.getString(R.string.september_three_letters)
        10 -> context.getString(R.string.october_three_letters)
        11 -> context.getString(R.string.november_three_letters)
        12 -> context.getString(R.string.december_three_letters)
        else -> ""
    }
}

@JvmName("getFirstThreeMonthLetterOf")
fun Context.getFirstThreeMonthLetter(month: Int): String = getFirstThreeMonthLetter(this, month)
