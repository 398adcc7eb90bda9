/*
 * Shows one row per conversation, taken from a list that replaceConversations swaps in whole.
 * Binding a row finds the participant who is not the stored user and shows the last message, the
 * item's title and first image, and either the date or the unread count with the date. A tap asks
 * the view model to zero the unread count and then navigates to the chat, passing the conversation
 * id and the item and participant as JSON. A long press opens a dialog whose single entry deletes
 * the conversation through the view model.
 */
package com.pelverel.nativegiftsapp.views.adapters

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.models.app_models.Conversation
import com.pelverel.nativegiftsapp.models.app_models.User
import com.pelverel.nativegiftsapp.os.GlideApp
import com.pelverel.nativegiftsapp.os.isToday
import com.pelverel.nativegiftsapp.os.isYesterday
import com.pelverel.nativegiftsapp.viewmodels.ChatConversationsViewModel
import com.pelverel.nativegiftsapp.views.fragments.ChatConversationsFragmentDirections
import java.text.SimpleDateFormat
import java.util.Date

// Adapter of the Chat Conversations Recycler View
class ConversationsListAdapter(val context: Context, private val navController: NavController, val viewModel: ChatConversationsViewModel): RecyclerView.Adapter<ConversationsListAdapter.ConversationViewHolder>(){

    override fun getItemCount(): Int {
        return conversationsList.size
    }

    // Holder of each row
    class ConversationViewHolder(view: View): RecyclerView.ViewHolder(view){
        /**
         * This is the row's root view, and every field is looked up on it with findViewById on
         * each bind.
         */
        var view = view
    }

    private val conversationsList = arrayListOf<Conversation>()

    /**
     * Clearing first makes the list exactly match newSourceList. Because there is no diff,
     * notifyDataSetChanged rebinds every visible row.
     */
    fun replaceConversations(newSourceList: List<Conversation>) {

        conversationsList.clear()
        conversationsList.addAll(newSourceList)
        notifyDataSetChanged()

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder {
        return ConversationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_chat_conversation, parent, false))
    }

    override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {

        val conversation = conversationsList.get(position)
        var otherPartecipant: User? = null

        // Get other partecipant
        for(user in conversation.partecipants){
            // Takes the first participant whose id differs from the stored user's id. If every
            // participant matches, or the list is empty, otherPartecipant stays null.
            if(user.id != StorageManager.getUser(viewModel.getApplication())!!.id){
                otherPartecipant = user
                break
            }
        }


        val last_message = conversation.last_message!!

        // Set the last message text
        if(last_message.type == "Text"){
            holder.view.findViewById<TextView>(R.id.textMessageNameTextView).text  = last_message.payload
        }else{
            // Only "Text" messages show their payload. Any other type sets an empty string, which
            // also removes text left over from a recycled row.
            holder.view.findViewById<TextView>(R.id.textMessageNameTextView).text  = ""
        }

        if(conversation.item!=null) {
            // Set the item title
            holder.view.findViewById<TextView>(R.id.itemNameTextView).text =
                conversation.item!!.title

            // Set the first image as item's preview image
            GlideApp.with(holder.view.findViewById<ImageView>(R.id.item_image))
                .load(conversation.item!!.images!!.get(0))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.item_image_placeholder)
                .error(R.drawable.item_image_placeholder)
                .into(holder.view.findViewById(R.id.item_image))
        }else{
            // The item has been deleted
            holder.view.findViewById<TextView>(R.id.itemNameTextView).text = context.getString(R.string.item_deleted)
            // The placeholder is loaded explicitly so that a recycled row does not keep the
            // previous conversation's item image.
            GlideApp.with(holder.view.findViewById<ImageView>(R.id.item_image))
                .load(R.drawable.item_image_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.item_image_placeholder)
                .error(R.drawable.item_image_placeholder)
                .into(holder.view.findViewById(R.id.item_image))
        }


        // Set other partecipant username
        holder.view.findViewById<TextView>(R.id.usernameTextView).text = otherPartecipant!!.username

        // A new listener is set on every bind, so it captures this row's conversation and
        // otherPartecipant.
        holder.view.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {

                // Set to 0 unread messages (unread messages counter will disappear)
                viewModel.setToZeroUnreadMessages(conversation)

                // Start the ChatFragment
                val action = ChatConversationsFragmentDirections.actionChatConversationsFragmentToChatFragment()
                action.conversationId = conversation.id
                // Navigation arguments carry the item and participant as Gson JSON strings, and a
                // null item serializes as "null".
                action.itemJSON = Gson().toJson(conversation.item)
                action.otherPartecipantJSON = Gson().toJson(otherPartecipant)
                navController.navigate(action)
            }
        })

        holder.view.setOnLongClickListener(object: View.OnLongClickListener{
            override fun onLongClick(view: View): Boolean {

                val builder = AlertDialog.Builder(context)
                // The dialog lists one entry, so index 0 is the only choice and it means delete.
                builder.setItems(arrayOf(context.getString(R.string.delete_conversation)),DialogInterface.OnClickListener{ dialogInterface: DialogInterface, i: Int ->

                    if(i==0){
                        viewModel.deleteConversation(conversation.id)
                    }

                })

                val dialog = builder.create()
                dialog.show()
                // Returning true consumes the long press, so the tap listener does not also run.
                return true
            }
        })

        // Both layouts have their visibility set on every bind, because a recycled row may still
        // show the state of the previous conversation.
        if(conversation.unreadMessagesCount == 0){

            // Set the date of the last message of the conversation
            holder.view.findViewById<ConstraintLayout>(R.id.withNoMessagesRightLayout).visibility = View.VISIBLE
            holder.view.findViewById<ConstraintLayout>(R.id.withMessagesRightLayout).visibility = View.GONE
            holder.view.findViewById<TextView>(R.id.rightLayoutNoMessagesDateTextView).text = getTimeString(last_message.createdAt!!)
        }else{

            // Set the date of the last message of the conversation and the number of unread messages
            holder.view.findViewById<ConstraintLayout>(R.id.withNoMessagesRightLayout).visibility = View.GONE
            holder.view.findViewById<ConstraintLayout>(R.id.withMessagesRightLayout).visibility = View.VISIBLE
            // The count is capped for display: 3 shows "3", while 10 or more shows "9+".
            holder.view.findViewById<TextView>(R.id.rightLayoutWithMessagesMessagesCountTextView).text = if(conversation.unreadMessagesCount<10){ conversation.unreadMessagesCount.toString()}else{ "9+" }
            holder.view.findViewById<TextView>(R.id.rightLayoutWithMessagesDateTextView).text = getTimeString(last_message.createdAt!!)
        }

    }

    // Function to convert the last message's date to string
    fun getTimeString(date: Date): String{

        // A message from today shows its time, for example 17:07. A message from yesterday shows
        // the yesterday string, and an older one is formatted as dd/MM/yy, using the device's
        // default locale and time zone.
        return if(date.isToday()){
            SimpleDateFormat("HH:mm").format(date)
        }else if(date.isYesterday()){
            context.getString(R.string.yesterday)
        }else{
            SimpleDateFormat("dd/MM/yy").format(date)
        }

    }

}
