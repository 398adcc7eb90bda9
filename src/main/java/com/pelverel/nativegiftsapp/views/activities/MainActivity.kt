/*
 * Hosts the app's navigation graph and bottom navigation bar, and sends the user to the login
 * screen for the chat, account, saved-items and add-item tabs unless there is a signed-in Firebase
 * user with a verified email. onCreate creates the notification channel, initializes the ad SDK,
 * builds the Google sign-in client, inflates the layout, reads notification parameters from the
 * launching Intent, wires the bar and registers a receiver that refreshes item data. The view
 * models are assigned and observed only in clearAllViewModel, so that call must come before the
 * receiver or the observers can do anything. Public helpers let other screens switch sections
 * while keeping the bar's selection in step.
 */
package com.pelverel.nativegiftsapp.views.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.MyFirebaseService
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.app_models.Conversation
import com.pelverel.nativegiftsapp.os.MessageReceivedNotificationIntentParam
import com.pelverel.nativegiftsapp.os.NotificationHelper
import com.pelverel.nativegiftsapp.os.UnreadMessagesCountNotificationIntentParam
import com.pelverel.nativegiftsapp.viewmodels.ChatConversationsViewModel
import com.pelverel.nativegiftsapp.viewmodels.MainActivityViewModel
import com.pelverel.nativegiftsapp.viewmodels.MyItemsToReviewViewModel
import com.pelverel.nativegiftsapp.viewmodels.MyItemsViewModel
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    // NOTIFICATION PARAMS
    var messageReceivedNotificationIntentParam: MessageReceivedNotificationIntentParam? = null
    // Both fields are filled from JSON string extras in getParamsFromIntent; each stays null when
    // its extra is missing, because Gson returns null for a null input string.
    var unreadMessagesCountNotificationIntentParam: UnreadMessagesCountNotificationIntentParam? = null

    // GOOGLE SIGN IN CLIENT
    lateinit var googleSignInClient: GoogleSignInClient

    // VIEW MODELS
    private lateinit var chatConversationsViewModel: ChatConversationsViewModel
    // These are set only by clearAllViewModel; reading them before that throws
    // UninitializedPropertyAccessException.
    private lateinit var mainActivityViewModel: MainActivityViewModel
    private lateinit var myItemsViewModel: MyItemsViewModel
    private lateinit var myItemsToReviewViewModel: MyItemsToReviewViewModel

    // BROADCAST RECEIVERS
    private lateinit var broadcastReceiver: BroadcastReceiver
    // Extra keys under which the launching Intent carries the JSON-encoded notification parameters
    // read by getParamsFromIntent.
    companion object {
        val CHAT_CONVERSATION_NOTIFICATION_PARAM = "CHAT_CONVERSATION_NOTIFICATION_PARAM"
        val UNREAD_CONVERSATIONS_COUNT_NOTIFICATION_PARAM = "UNREAD_CONVERSATIONS_COUNT_NOTIFICATION_PARAM"
    }

    // setContentView must run before setupBottomNavigationBar, which looks up nav_host_fragment
    // and nav_view in the inflated layout.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Creates Notification Channel
        NotificationHelper(this).createNotificationChannel()

        // Initialize Facebook SDK
        AudienceNetworkAds.initialize(this)

        // Setup Google Sign in client
        setupGoogleSignInClient()

        // Inflates main activity layout
        setContentView(R.layout.activity_main)

        // Get params from Intent
        getParamsFromIntent()

        // Setup navbar
        setupBottomNavigationBar()

        // Setup broadcast receiver
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // If clearAllViewModel has not run yet, the lateinit access throws and the catch
                // swallows it, so a broadcast arriving that early does nothing; failures inside
                // either fetch are swallowed too.
                try {
                    myItemsToReviewViewModel.fetchFromBackend()
                    myItemsViewModel.fetchFromBackend()
                } catch (e: Exception) {}
            }
        }
        // The receiver listens for the item-approval action defined by MyFirebaseService; it is
        // registered here and unregistered in onDestroy, so each activity instance holds exactly
        // one registration.
        val filter = IntentFilter(MyFirebaseService.ITEM_APPROVATION_RESULT_RECEIVED)
        registerReceiver(this.broadcastReceiver, filter)
    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy matches the registration made in onCreate; skipping
        // it would leak the receiver with this activity.
        unregisterReceiver(this.broadcastReceiver)
        super.onDestroy()
    }

    // Builds default sign-in options that also request an ID token and the email address, and
    // stores the client in a public field so other code can start sign-in or sign-out with it.
    private fun setupGoogleSignInClient() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()
        this.googleSignInClient = GoogleSignIn.getClient(this, gso)
    }

    // Clearing the store calls onCleared on every held view model and drops them, so the following
    // ViewModelProvider calls create fresh instances; observeViewModel then attaches observers to
    // the new LiveData.
    fun clearAllViewModel() {
        this.viewModelStore.clear()
        chatConversationsViewModel = ViewModelProvider(this).get(ChatConversationsViewModel::class.java)
        mainActivityViewModel = ViewModelProvider(this).get(MainActivityViewModel::class.java)
        myItemsViewModel = ViewModelProvider(this).get(MyItemsViewModel::class.java)
        myItemsToReviewViewModel = ViewModelProvider(this).get(MyItemsToReviewViewModel::class.java)

        // Observe viewModel
        observeViewModel()
    }

    // Swaps the chat tab drawable; the drawables show in their own colours because
    // setupBottomNavigationBar sets the icon tint list to null.
    fun updateChatIcon(areThereUnreadMessages: Boolean) {
        nav_view.menu.findItem(R.id.chatConversationsFragment).setIcon(
            if (areThereUnreadMessages) R.drawable.nav_icon_chat_with_messages else R.drawable.nav_icon_chat_no_messages
        )
    }

    // A launch without these extras leaves both fields null rather than failing.
    private fun getParamsFromIntent() {
        this.messageReceivedNotificationIntentParam = Gson().fromJson(
            intent.getStringExtra(CHAT_CONVERSATION_NOTIFICATION_PARAM),
            MessageReceivedNotificationIntentParam::class.java
        )
        this.unreadMessagesCountNotificationIntentParam = Gson().fromJson(
            intent.getStringExtra(UNREAD_CONVERSATIONS_COUNT_NOTIFICATION_PARAM),
            UnreadMessagesCountNotificationIntentParam::class.java
        )
    }

    private fun observeViewModel() {
        // ChatConversationsViewModel
        this.chatConversationsViewModel.conversations.observe(this, object: Observer<ArrayList<Conversation>> {
            override fun onChanged(t: ArrayList<Conversation>) {
                // The icon shows unread messages when any conversation has a nonzero count: counts
                // 0, 0 and 3 give true, and an empty list gives false.
                this@MainActivity.updateChatIcon(t.any { it.unreadMessagesCount != 0 })
            }
        })

        // MainActivityViewModel
        mainActivityViewModel.androidAppNotSupported.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean) {
                if (t) {
                    // popBackStack with inclusive true removes the bottom_navigation_bar entry and
                    // everything above it; if that id is not on the back stack nothing is popped.
                    // The not-supported screen is then pushed, and a false value leaves navigation
                    // unchanged.
                    val navController = Navigation.findNavController(this@MainActivity, R.id.nav_host_fragment)
                    navController.popBackStack(R.id.bottom_navigation_bar, true)
                    navController.navigate(
                        R.id.notSupportedAndroidVersionFragment,
                        null,
                        NavOptions.Builder()
                            .build()
                    )
                }
            }
        })
        // Same pattern as above, redirecting to the maintenance screen whenever the flag becomes
        // true.
        mainActivityViewModel.maintenanceMode.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean) {
                if (t) {
                    val navController = Navigation.findNavController(this@MainActivity, R.id.nav_host_fragment)
                    navController.popBackStack(R.id.bottom_navigation_bar, true)
                    navController.navigate(
                        R.id.maintenanceFragment,
                        null,
                        NavOptions.Builder()
                            .build()
                    )
                }
            }
        })
    }

    // Popping to exploreFragment without removing it keeps Explore at the root, so tabs never pile
    // up on each other; setting selectedItemId afterwards also runs the bar's listener for the
    // chat item.
    fun goToChatConversationsFragment() {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.popBackStack(R.id.exploreFragment, false)
        navController.navigate(R.id.chatConversationsFragment)
        this.nav_view.selectedItemId = R.id.chatConversationsFragment
    }

    // Selecting the account item first runs the listener, then the stack is reset to Explore and
    // the account screen is opened with a destination argument of MY_ITEMS.
    fun goToMyItemsFragment() {
        this.nav_view.selectedItemId = R.id.myAccountFragment
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.popBackStack(R.id.exploreFragment, false)
        navController.navigate(
            R.id.myAccountFragment,
            bundleOf("destination" to "MY_ITEMS")
        )
    }

    // Same sequence as goToMyItemsFragment, but the destination argument is MY_ITEMS_TO_REVIEW.
    fun goToMyItemsToReviewFragment() {
        this.nav_view.selectedItemId = R.id.myAccountFragment
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        navController.popBackStack(R.id.exploreFragment, false)
        navController.navigate(
            R.id.myAccountFragment,
            bundleOf("destination" to "MY_ITEMS_TO_REVIEW")
        )
    }

    // Returning true from the listener marks the tapped item as selected; returning false leaves
    // the previous item highlighted, which is why each branch that ends on the login screen
    // returns false.
    fun setupBottomNavigationBar() {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        this.nav_view.itemIconTintList = null
        this.nav_view.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when {
                    // The add item always returns false, so it never appears selected; it does not
                    // first pop to Explore, and a logged-in user gets the add screen with any
                    // login entry removed by setPopUpTo inclusive.
                    item.itemId == R.id.addItemActivity -> {
                        if (this@MainActivity.alreadyLogged()) {
                            navController.navigate(
                                R.id.addItemFragment,
                                null,
                                NavOptions.Builder()
                                    .setPopUpTo(R.id.loginFragment, true)
                                    .setEnterAnim(R.anim.enter_anim)
                                    .setExitAnim(R.anim.exit_anim)
                                    .setPopEnterAnim(R.anim.pop_enter_anim)
                                    .setPopExitAnim(R.anim.pop_exit_anim)
                                    .build()
                            )
                        } else {
                            navController.navigate(
                                R.id.loginFragment,
                                null,
                                NavOptions.Builder()
                                    .setEnterAnim(R.anim.enter_anim)
                                    .setExitAnim(R.anim.exit_anim)
                                    .setPopEnterAnim(R.anim.pop_enter_anim)
                                    .setPopExitAnim(R.anim.pop_exit_anim)
                                    .build()
                            )
                        }
                        return false
                    }
                    // Going back to Explore only pops the stack down to it and never pushes a new
                    // copy.
                    item.itemId == R.id.exploreFragment -> {
                        navController.popBackStack(R.id.exploreFragment, false)
                        return true
                    }
                    // For a logged-in user the chat tab goes onto a stack reset to Explore;
                    // otherwise the login screen is pushed on that reset stack and the tab stays
                    // unselected.
                    item.itemId == R.id.chatConversationsFragment -> {
                        navController.popBackStack(R.id.exploreFragment, false)
                        if (this@MainActivity.alreadyLogged()) {
                            navController.navigate(R.id.chatConversationsFragment)
                            return true
                        } else {
                            navController.navigate(
                                R.id.loginFragment,
                                null,
                                NavOptions.Builder()
                                    .setEnterAnim(R.anim.enter_anim)
                                    .setExitAnim(R.anim.exit_anim)
                                    .setPopEnterAnim(R.anim.pop_enter_anim)
                                    .setPopExitAnim(R.anim.pop_exit_anim)
                                    .build()
                            )
                        }
                        return false
                    }
                    // Same login gate as chat, applied to the account tab.
                    item.itemId == R.id.myAccountFragment -> {
                        navController.popBackStack(R.id.exploreFragment, false)
                        if (this@MainActivity.alreadyLogged()) {
                            navController.navigate(R.id.myAccountFragment)
                            return true
                        } else {
                            navController.navigate(
                                R.id.loginFragment,
                                null,
                                NavOptions.Builder()
                                    .setEnterAnim(R.anim.enter_anim)
                                    .setExitAnim(R.anim.exit_anim)
                                    .setPopEnterAnim(R.anim.pop_enter_anim)
                                    .setPopExitAnim(R.anim.pop_exit_anim)
                                    .build()
                            )
                        }
                        return false
                    }
                    // Same login gate for saved items; here both returns sit inside the if and
                    // else branches.
                    item.itemId == R.id.savedItemsFragment -> {
                        navController.popBackStack(R.id.exploreFragment, false)
                        if (this@MainActivity.alreadyLogged()) {
                            navController.navigate(R.id.savedItemsFragment)
                            return true
                        } else {
                            navController.navigate(
                                R.id.loginFragment,
                                null,
                                NavOptions.Builder()
                                    .setEnterAnim(R.anim.enter_anim)
                                    .setExitAnim(R.anim.exit_anim)
                                    .setPopEnterAnim(R.anim.pop_enter_anim)
                                    .setPopExitAnim(R.anim.pop_exit_anim)
                                    .build()
                            )
                            return false
                        }
                    }
                    else -> {
                        // Any other item is accepted without extra navigation.
                        return true
                    }
                }
            }
        })
    }

    // A user who is signed in but has not verified the email counts as not logged in, so every
    // gated tab routes them to the login screen.
    private fun alreadyLogged(): Boolean {
        val mAuth = FirebaseAuth.getInstance()
        val currentUser = mAuth.currentUser
        return currentUser != null && currentUser.isEmailVerified
    }

    // hideNavView and showNavView only toggle visibility, using GONE so the hidden bar takes up no
    // layout space.
    fun hideNavView() {
        nav_view.visibility = View.GONE
    }

    fun showNavView() {
        nav_view.visibility = View.VISIBLE
    }
}
