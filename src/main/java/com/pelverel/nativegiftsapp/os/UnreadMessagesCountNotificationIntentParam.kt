package com.pelverel.nativegiftsapp.os

/**
 * It has no fields, so its Gson form in the intent extra is {}.
 */
class UnreadMessagesCountNotificationIntentParam()
