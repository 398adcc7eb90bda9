/*
 * Shows a chat conversation as a RecyclerView list and picks one of five layouts for each message.
 * getItemViewType sorts each Message into a type. Any type other than "Text" gets the
 * not-supported layout. Text from anyone other than the stored user is a received message. The
 * user's own text is split by messageState into sent, sending or error. onBindViewHolder fills
 * only MessageViewHolder rows. It adds a day header when a message starts a new calendar day
 * compared with the row above, and lets a tap on a failed message ask the view model to retry it.
 */
package com.pelverel.nativegiftsapp.views.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.models.app_models.Message
import com.pelverel.nativegiftsapp.models.app_models.MessageState
import com.pelverel.nativegiftsapp.os.isToday
import com.pelverel.nativegiftsapp.os.isYesterday
import com.pelverel.nativegiftsapp.viewmodels.ChatConversationsViewModel
import com.pelverel.nativegiftsapp.views.fragments.ChatFragment
import com.pelverel.nativegiftsapp.views.miscellaneous.WrapWidthTextView
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * messagesList is cleared and refilled in place by replaceMessages, so the list instance the
 * caller passed in changes as well.
 */
class MessagesListAdapter(
    private val chatFragment: ChatFragment,
    private val context: Context,
    private val messagesList: ArrayList<Message>,
    private val viewModel: ChatConversationsViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are the view type ids that getItemViewType returns and onCreateViewHolder matches on;
     * any id other than 1 to 4 falls through to the not-supported layout.
     */
    private var NOT_SUPPORTED_MESSAGE_TYPE_ID = 0
    private val TEXT_MESSAGE_RECEIVED_TYPE_ID = 1
    private val TEXT_MESSAGE_SENT_TYPE_ID = 2
    private val TEXT_MESSAGE_SENDING_TYPE_ID = 3
    private val TEXT_MESSAGE_ERROR_TYPE_ID = 4

    /**
     * Refills the held list rather than reassigning it. notifyDataSetChanged then rebinds every
     * row, so day headers, which depend on the row before, are worked out again.
     */
    fun replaceMessages(newSourceList: ArrayList<Message>) {
        messagesList.clear()
        messagesList.addAll(newSourceList)
        notifyDataSetChanged()
    }

    /**
     * Gives the hour and minute in 24-hour form, such as 09:05, with a new formatter on each call
     * in the default locale and time zone.
     */
    private fun getTimeString(date: Date): String {
            return SimpleDateFormat("HH:mm").format(date)
    }

    /**
     * Builds the day header label: TODAY or YESTERDAY from string resources when isToday or
     * isYesterday match, otherwise day, three-letter month and year, all upper-cased.
     */
    private fun getDayString(date: Date): String =
        when {
            date.isToday() -> context.getString(R.string.today).toUpperCase()
            // For older dates the two-digit month is parsed and reduced by one to index
            // DateFormatSymbols().months. So "03" picks months[2] and its first three letters, and
            // the label reads like 05 MAR followed by the year.
            date.isYesterday() -> context.getString(R.string.yesterday).toUpperCase()
            else -> (SimpleDateFormat("dd").format(date) + " " +
                    DateFormatSymbols().months[Integer.parseInt(SimpleDateFormat("MM").format(date))  - 1].substring(0, 3) + " " +
                    SimpleDateFormat("yyyy").format(date)
                    ).toUpperCase()            }

    /**
     * Two dates count as the same day when their dd/MM/yyyy renderings in the default time zone
     * match, so the time of day is ignored.
     */
    private fun sameDay(date1: Date, date2: Date): Boolean =
        SimpleDateFormat("dd/MM/yyyy").format(date1).toUpperCase() ==
        SimpleDateFormat("dd/MM/yyyy").format(date2).toUpperCase()

    /**
     * Each of the four text view types inflates its own layout but shares MessageViewHolder. Any
     * other id gets MessageNotSupportedViewHolder, which onBindViewHolder never fills.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == TEXT_MESSAGE_SENT_TYPE_ID) {
            val view = inflater.inflate(R.layout.layout_sent_message, parent, false)
            MessageViewHolder(view)
        } else if (viewType == TEXT_MESSAGE_SENDING_TYPE_ID) {
            val view = inflater.inflate(R.layout.layout_sending_message, parent, false)
            MessageViewHolder(view)
        } else if (viewType == TEXT_MESSAGE_ERROR_TYPE_ID) {
            val view = inflater.inflate(R.layout.layout_error_message, parent, false)
            MessageViewHolder(view)
        } else if (viewType == TEXT_MESSAGE_RECEIVED_TYPE_ID) {
            val view = inflater.inflate(R.layout.layout_received_message, parent, false)
            MessageViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.layout_message_not_supported, parent, false)
            MessageNotSupportedViewHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val message: Message = messagesList[position]

        // Only a type exactly equal to "Text" gets one of the text layouts.
        return if (message.type == "Text") {
            // The sender is compared by id with the user that StorageManager returns for the
            // application; the !! throws if either the sender or the stored user is null.
            if (message.sender!!.id == StorageManager.getUser(viewModel.getApplication())!!.id) {
                // The elvis operator binds before ==, so a null messageState counts as SENT. Any
                // state other than SENT or SENDING ends in the error layout.
                if(message.messageState ?: MessageState.SENT == MessageState.SENT)
                    TEXT_MESSAGE_SENT_TYPE_ID
                else if(message.messageState == MessageState.SENDING)
                    TEXT_MESSAGE_SENDING_TYPE_ID
                else
                    TEXT_MESSAGE_ERROR_TYPE_ID
            }
            else
                TEXT_MESSAGE_RECEIVED_TYPE_ID
        } else {
            NOT_SUPPORTED_MESSAGE_TYPE_ID
        }
    }

    override fun getItemCount(): Int {
        return messagesList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message: Message = messagesList[position]

        if (holder is MessageViewHolder) {

                // The first row always shows a day header. Later rows show one only when the
                // previous message falls on a different day, so the first message after
                // yesterday's messages gets a new header.
                if(position == 0) {
                    holder.view.findViewById<ConstraintLayout>(R.id.dayTextViewLayout).visibility =
                        View.VISIBLE
                    holder.view.findViewById<TextView>(R.id.dayTextView).text =
                        getDayString(message.createdAt!!)
                }
                else {
                    val previousMessage = messagesList[position - 1]
                    if (sameDay(previousMessage.createdAt!!, message.createdAt!!))
                        // GONE is set explicitly because a recycled holder may still show a header
                        // from an earlier binding.
                        holder.view.findViewById<ConstraintLayout>(R.id.dayTextViewLayout).visibility =
                            View.GONE
                    else {
                        holder.view.findViewById<ConstraintLayout>(R.id.dayTextViewLayout).visibility =
                            View.VISIBLE
                        holder.view.findViewById<TextView>(R.id.dayTextView).text =
                            getDayString(message.createdAt!!)
                    }
                }

            holder.view.findViewById<WrapWidthTextView>(R.id.messageTextView).text = message.payload
            holder.view.findViewById<TextView>(R.id.footerTextView).text = getTimeString(message.createdAt!!)

            // For a failed message the footer time is replaced by the failure text. Tapping the
            // bubble then asks the view model to resend whatever message sits at this position
            // when the tap happens.
            if(message.messageState == MessageState.ERROR) {
                holder.view.findViewById<TextView>(R.id.footerTextView).text = context.getString(R.string.sending_message_failed)
                holder.view.findViewById<ConstraintLayout>(R.id.backgroundLayout).setOnClickListener {
                    viewModel.retrySendingMessage(messagesList[position])
                }
            }
        }
    }


    class MessageViewHolder(var view: View) : RecyclerView.ViewHolder(view)
    class MessageNotSupportedViewHolder(var view: View) : RecyclerView.ViewHolder(view)
}
