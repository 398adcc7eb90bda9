/*
 * Edits an existing item. It reads the item as JSON from the navigation arguments, fills the
 * title, description and city fields, and downloads the item's image URLs into a three-column
 * photo grid. The user can add and remove photos and pick a city from autocomplete suggestions. On
 * save, if nothing changed the screen simply pops back; otherwise the edited values go to
 * EditItemViewModel, whose LiveData flags drive the spinner, the dialogs and navigation.
 * currentBitmapPairs is the very list the grid adapter shows, a null entry in it is the "select
 * photo" slot, and originalBitmapPairs keeps the loaded photos for change detection.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.app_models.City
import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.os.GlideApp
import com.pelverel.nativegiftsapp.viewmodels.EditItemViewModel
import com.pelverel.nativegiftsapp.viewmodels.MyItemsToReviewViewModel
import com.pelverel.nativegiftsapp.views.hideKeyboard
import com.pelverel.nativegiftsapp.views.scrollToView
import com.pelverel.nativegiftsapp.views.showInfoDialog
import com.pelverel.nativegiftsapp.views.viewHandler
import com.pelverel.nativegiftsapp.views.adapters.CityAdapter

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.util.Locale

class EditItemFragment : ImagePickerFragment() {
    /**
     * Index of the grid slot the image picker was opened for. The adapter sets it on click and
     * onImageResult reads it to know which entry to fill.
     */
    var requestedBitmapNumber: Int? = null
    private val handler = viewHandler(this)
    /**
     * Photos as loaded, each a bitmap paired with its PNG bytes. It is compared against
     * currentBitmapPairs on save and is not changed by later picks or removals.
     */
    var originalBitmapPairs = arrayListOf<Pair<Bitmap, ByteArray>?>(null)
    /**
     * This same list instance is handed to PhotosGridViewAdapter, so changes made here or inside
     * the adapter affect both. It starts with one null entry so the grid shows the add slot before
     * the downloads finish.
     */
    var currentBitmapPairs = arrayListOf<Pair<Bitmap,ByteArray>?>(null)
    lateinit var photosAdapter: PhotosGridViewAdapter
    private lateinit var item: Item
    /**
     * The chosen city, or null once the user edits the text away from a selection; the save check
     * compares its id with the item's city.
     */
    private var city: City? = null
    private lateinit var viewModel: EditItemViewModel
    private lateinit var myItemsToReviewViewModel: MyItemsToReviewViewModel
    lateinit var adapter: CityAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_edit_item, container, false)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // getArgs must run first because preInsertCity and showItemOnUI read the lateinit item.
        // The view model must be created before observeViewModel and setListeners use it.
        getArgs()
        preInsertCity()
        showItemOnUI()
        viewModel = ViewModelProvider(this).get(EditItemViewModel::class.java)
        myItemsToReviewViewModel = ViewModelProvider(requireActivity()).get(MyItemsToReviewViewModel::class.java)
        observeViewModel()
        setupAutocomplete()
        setListeners()
    }

    /**
     * Seeds city from the item so an untouched city field counts as unchanged on save.
     * showItemOnUI replaces the field text right afterwards.
     */
    private fun preInsertCity() {
        city = item.city
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText)
            .setText(item.city.toString())
    }

    /**
     * The fragment relies on being opened with an item argument, because item is only assigned
     * here.
     */
    private fun getArgs() {
        val args = this.arguments
        if (args != null) {
            val gson = Gson()
            val safeArgs = EditItemFragmentArgs.fromBundle(args)
            item = gson.fromJson(safeArgs.item, Item::class.java)
        }
    }

    /**
     * Emits exactly one bitmap and then completes, so zip receives one value per URL; a failed load
     * ends it in an error.
     */
    private fun createObservableToDownloadImage(url: String): Observable<Bitmap> {
        // The Glide load starts only when the observable is subscribed, which happens when zip in
        // showItemOnUI subscribes to it.
        val operation: Observable<Bitmap> = Observable.create<Bitmap> { emitter ->
            Glide.with(requireContext()).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {

                }

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    emitter.onNext(resource)
                    emitter.onComplete()
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // tryOnError does not signal an error if the downstream has already been
                    // disposed or terminated.
                    emitter.tryOnError(IllegalStateException("Image not loaded: $url"))
                }

            })
        }

        return operation
    }

    private fun showItemOnUI() {
        requireView().findViewById<AppCompatEditText>(R.id.titleEditText).setText(item.title)
        requireView().findViewById<AppCompatEditText>(R.id.descriptionEditText)
            .setText(item.description ?: "")
        // The item's city and both administrative divisions must be non-null here. The text is
        // built as name, division-2 code and division-1 name joined by commas.
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText)
            .setText(
                item.city!!.name.toString() + ", " + item.city!!.administrativeDivision2!!.code + ", " +
                        item.city!!.administrativeDivision1!!.name
            )

        photosAdapter = PhotosGridViewAdapter(requireContext(), currentBitmapPairs)

        // Three columns: six photo entries fill two rows.
        requireView().findViewById<RecyclerView>(R.id.photosGridView).layoutManager = GridLayoutManager(requireContext(), 3)
        requireView().findViewById<RecyclerView>(R.id.photosGridView).adapter = photosAdapter

        // The spinner stays up until the downloads succeed or fail; both paths hide it.
        showSpinner()

        val operations = arrayListOf<Observable<Bitmap>>()

        // images must be non-null. One download observable is created per URL, in list order.
        for (i in item.images!!){
            operations.add(createObservableToDownloadImage(i))
        }

        // zip pairs the n-th emission of every source. Because each source emits exactly one
        // bitmap, this yields a single list in URL order, and a failure of any single download
        // fails the whole zip.
        Observable.zip(operations) {
            val results = arrayListOf<Bitmap>()
            for (i in it){
                results.add(i as Bitmap)
            }
            return@zip results
        }.observeOn(Schedulers.computation())
            .subscribeOn(Schedulers.computation())
            .subscribe(Consumer {

                // Holds the computation thread for 500 ms before the results are posted, so the
                // spinner stays visible at least that much longer.
                Thread.sleep(500)

                // The subscriber runs on a computation thread, so the grid's lists, the adapter and
                // the views are changed on the main looper.
                handler.post {
                    // Drops the initial null slot from both lists before they are refilled in
                    // download order.
                    currentBitmapPairs.clear()
                    originalBitmapPairs.clear()

                    for (i in it){
                        val baos = ByteArrayOutputStream()
                        // The quality argument is ignored for PNG, which is lossless. The
                        // resulting bytes are what the grid cell hands to Glide.
                        i.compress(Bitmap.CompressFormat.PNG, 50, baos)

                        val ba = baos.toByteArray()

                        // The same pair goes into both lists, so photos that are left alone
                        // compare equal on save.
                        val pair = Pair(i, ba)
                        currentBitmapPairs.add(pair)
                        originalBitmapPairs.add(pair)
                    }

                    // With 3 images the list becomes [a, b, c, null], four cells with the add slot
                    // last. With 6 images no add slot is appended.
                    if (currentBitmapPairs.size < 6){
                        currentBitmapPairs.add(null)
                        originalBitmapPairs.add(null)
                    }

                    photosAdapter.notifyDataSetChanged()
                    hideSpinner()
                }

            }, Consumer {
                // A single failed download lands here. The non-cancelable dialog can only be left
                // with OK, which pops this screen.
                handler.post {
                    hideSpinner()
                    val dialog = AlertDialog.Builder(requireContext())
                        .setMessage(getString(R.string.general_error))
                        .setPositiveButton(R.string.ok){ _, _ ->
                            findNavController().popBackStack()
                        }.setCancelable(false)

                    dialog.create().show()
                }
            })
    }

    private fun setupAutocomplete() {
        adapter = CityAdapter(requireContext(), R.layout.layout_city_autocomplete)
        // Suggestions start only after two characters; the touch listener in setListeners uses the
        // same two-character limit.
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText)
            .threshold = 2

        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText)
            .setAdapter(adapter)
    }

    /**
     * Replaces the slot the picker was opened for, which the adapter only does from the null add
     * slot. For example, [a, b, null] with index 2 becomes [a, b, c], and because size 3 < 6 and 2
     * is the last index, a new null is appended: [a, b, c, null]. Filling the sixth slot leaves no
     * add slot. originalBitmapPairs is left untouched, so save sees the change.
     */
    override fun onImageResult(bitmap: Bitmap) {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, baos)

        val ba = baos.toByteArray()

        val pair = Pair(bitmap, ba)
        currentBitmapPairs[requestedBitmapNumber!!] = pair
        photosAdapter.notifyItemChanged(requestedBitmapNumber!!)

        if (currentBitmapPairs.size < 6){
            val lastIndex = currentBitmapPairs.size-1
            if (requestedBitmapNumber != null && requestedBitmapNumber == lastIndex){
                currentBitmapPairs.add(null)
                photosAdapter.notifyItemInserted(currentBitmapPairs.size-1)
            }
        }
    }

    private fun showSpinner(){
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.VISIBLE
        // Giving the overlay a click listener makes it consume taps, so the views underneath can't
        // be used while it is shown.
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).setOnClickListener { }
    }

    internal fun hideSpinner(){
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.GONE
    }

    private fun setListeners() {
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText)
            .addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    // Editing a selected city discards the selection and clears the field
                    if (city != null && s.toString() == city.toString()) {
                        // city is cleared before setText. The watcher fires again from that
                        // setText, and this way the nested call no longer matches and does
                        // nothing.
                        city = null
                        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText)
                            .setText("")
                    }
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {

                }

            })

        // Stores the chosen suggestion; both the text watcher and the save check read city.
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).onItemClickListener = AdapterView.OnItemClickListener {
                _, _, position, _ ->
            city = adapter.getItem(position)
        }

        // Reopens the suggestions on touch while there are at least two characters and no city is
        // chosen. Returning false lets the field still take focus and place the cursor.
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).setOnTouchListener { _, _ ->
            if (requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).text.toString().length >= 2
                && city == null){
                requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).showDropDown()
            }
            false
        }

        requireView().findViewById<Button>(R.id.saveChangesButton).setOnClickListener {
            hideKeyboard(requireView(), requireActivity())

            // Null add slots are skipped, so only real photos are compared and sent.
            val currentBitmaps = arrayListOf<Bitmap>()
            for (i in currentBitmapPairs){
                if (i != null){
                    currentBitmaps.add(i.first)
                }
            }

            val originalBitmaps = arrayListOf<Bitmap>()
            for (i in originalBitmapPairs){
                if (i != null){
                    originalBitmaps.add(i.first)
                }
            }

            // Counts as unchanged only when the photos are the same objects in the same order,
            // title and description match after trimming and ignoring case, and the chosen city
            // has the item's city id. In that case the screen just pops back without calling the
            // view model. When no city is chosen, city?.id is null.
            if (currentBitmaps == originalBitmaps && item.title!!.trim().uppercase(Locale.getDefault()) == requireView().findViewById<AppCompatEditText>(R.id.titleEditText).text.toString().trim().uppercase(Locale.getDefault()) &&
                (item.description ?: "").trim().uppercase(Locale.getDefault()) == requireView().findViewById<AppCompatEditText>(R.id.descriptionEditText).text.toString().trim().uppercase(Locale.getDefault()) && item.city!!.id == city?.id){
                Navigation.findNavController(requireView()).popBackStack()
            } else {
                // Title and description are sent with their first letter upper-cased ("bike"
                // becomes "Bike"). The outcome comes back through the flags observed in
                // observeViewModel.
                viewModel.saveItemChanges(requireContext(),item, currentBitmaps,
                    requireView().findViewById<AppCompatEditText>(R.id.titleEditText).text.toString()
                        .replaceFirstChar { if (it.isLowerCase()) it.uppercase(Locale.getDefault()) else it.toString() }, city, requireView().findViewById<AppCompatEditText>(R.id.descriptionEditText).text.toString()
                        .replaceFirstChar { if (it.isLowerCase()) it.uppercase(Locale.getDefault()) else it.toString() })
            }
        }

        // When the keyboard shrinks the layout, scroll the focused field's label into view
        requireView().addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (oldBottom - oldTop != 0) {

                // A root height smaller than before, for example 1800 shrinking to 1100 when the
                // keyboard opens, triggers the scroll. The zero-height check above skips the first
                // layout, where the old bounds are all zero.
                if (v.height < oldBottom - oldTop) {
                    val focusedView = requireActivity().currentFocus
                    if (focusedView != null) {
                        when (focusedView) {
                            requireView().findViewById<AppCompatEditText>(R.id.titleEditText) -> scrollToView(requireView().findViewById<ScrollView>(R.id.scrollView), requireView().findViewById<TextView>(R.id.titleTextView))
                            requireView().findViewById<AppCompatEditText>(R.id.descriptionEditText) -> scrollToView(requireView().findViewById<ScrollView>(R.id.scrollView), requireView().findViewById<TextView>(R.id.descriptionTextView))
                            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText) -> scrollToView(requireView().findViewById<ScrollView>(R.id.scrollView), requireView().findViewById<TextView>(R.id.cityTextView))
                        }
                    }
                }

            }
        }
    }

    override fun onImagePickerPermissionDenied() {
        val dialog = AlertDialog.Builder(requireContext())
            .setMessage(requireContext().getString(R.string.permission_denied))
            .setPositiveButton(R.string.settings){ _, _ ->
                val intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", requireContext().packageName, null))
                // The settings screen is started from a context rather than an activity result, so
                // it is launched as a new task. The package URI opens this app's own details page.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                requireContext().startActivity(intent)
            }.setNegativeButton(R.string.cancel){
                    _, _ ->
            }

        dialog.create().show()
    }

    private fun observeViewModel(){
        // Each one-shot flag below is reset to false after it is handled. LiveData hands its
        // latest value to new observers, so this stops the same dialog reappearing when the view
        // is recreated.
        viewModel.isProcessing.observe(viewLifecycleOwner, Observer {
            if(it){
                showSpinner()
            } else {
                hideSpinner()
            }
        })

        viewModel.missingTitle.observe(viewLifecycleOwner, Observer {
            if (it){
                showInfoDialog(requireContext(), getString(R.string.missing_title))
                viewModel.missingTitle.value = false
            }
        })

        viewModel.missingImage.observe(viewLifecycleOwner, Observer {
            if (it){
                showInfoDialog(requireContext(), getString(R.string.missing_image))
                viewModel.missingImage.value = false
            }
        })

        viewModel.missingCity.observe(viewLifecycleOwner, Observer {
            if (it){
                showInfoDialog(requireContext(), getString(R.string.missing_city))
                viewModel.missingCity.value = false
            }
        })

        viewModel.done.observe(viewLifecycleOwner, Observer {
            if (it){
                // Refreshes the activity-scoped item list before leaving. The two pops remove this
                // screen and the one beneath it.
                myItemsToReviewViewModel.fetchFromBackend()
                Navigation.findNavController(requireView()).popBackStack()
                Navigation.findNavController(requireView()).popBackStack()

                showInfoDialog(requireContext(), getString(R.string.item_changes_saved))
                viewModel.done.value = false
            }
        })

        viewModel.networkError.observe(viewLifecycleOwner, Observer {
            if (it){
                showInfoDialog(requireContext(), getString(R.string.network_error))
                viewModel.networkError.value = false
            }
        })

        viewModel.generalError.observe(viewLifecycleOwner, Observer {
            if (it){
                showInfoDialog(requireContext(), getString(R.string.general_error))
                viewModel.generalError.value = false
            }
        })
    }

    /**
     * An inner class, so it can set requestedBitmapNumber, call pickImage and notify
     * photosAdapter. bitmapPairs is the fragment's currentBitmapPairs.
     */
    inner class PhotosGridViewAdapter(private val context: Context, val bitmapPairs: ArrayList<Pair<Bitmap, ByteArray>?>):
        RecyclerView.Adapter<PhotosGridViewAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_photo_gridview, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return bitmapPairs.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val pair = bitmapPairs[position]

            if (pair == null){
                GlideApp.with(holder.view).load(R.drawable.select_photo).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.view.findViewById<ImageView>(R.id.imageView))
                holder.view.findViewById<ImageView>(R.id.removePhotoButton).visibility = View.GONE
                holder.view.findViewById<ImageView>(R.id.imageView).setOnClickListener {
                    // The index is looked up when the click happens, because removals can shift
                    // positions after binding. indexOf(null) finds the first null, which is the
                    // add slot.
                    requestedBitmapNumber = bitmapPairs.indexOf(pair)

                    pickImage(700)
                }
            } else {
                // Loads the stored PNG bytes, center-cropped with 15 px rounded corners.
                GlideApp.with(holder.view).load(pair.second).apply(RequestOptions().transform(CenterCrop(), RoundedCorners(15))).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.view.findViewById<ImageView>(R.id.imageView))
                holder.view.findViewById<ImageView>(R.id.removePhotoButton).visibility = View.VISIBLE
                // Clears any picker listener left on a recycled holder that last showed the add
                // slot, so tapping a photo does nothing.
                holder.view.findViewById<ImageView>(R.id.imageView).setOnClickListener {  }
                holder.view.findViewById<ImageView>(R.id.removePhotoButton).setOnClickListener {
                    // Looks up the pair's current index at click time, since earlier removals may
                    // have moved it.
                    val index = bitmapPairs.indexOf(pair)
                    bitmapPairs.removeAt(index)
                    photosAdapter.notifyItemRangeRemoved(index, 1)
                    // Restores the add slot when the list had none, as when it held six photos or
                    // ends up empty. For example, removing one of six photos leaves five, and a
                    // null is appended for six cells.
                    if (bitmapPairs.isEmpty() || bitmapPairs.last() != null){
                        bitmapPairs.add(null)
                        photosAdapter.notifyItemInserted(bitmapPairs.size-1)
                    }
                }
            }
        }

        inner class ViewHolder(var view: View): RecyclerView.ViewHolder(view)

    }
}
