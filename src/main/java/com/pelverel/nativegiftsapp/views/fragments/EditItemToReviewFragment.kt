/*
 * Loads an item from its navigation argument (a JSON string), fills the edit form, and downloads
 * the item's images through Glide wrapped in RxJava observables. The downloads are zipped into one
 * list. Each bitmap is compressed to PNG bytes and shown in a three-column grid, where a null
 * entry stands for the "add photo" cell. Picking an image replaces the grid slot whose index was
 * recorded when that cell was tapped. Saving passes the non-null bitmaps, the form text and the
 * chosen city to the view model. Its LiveData flags then drive the spinner, the info dialogs and
 * navigation back.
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
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView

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
import com.pelverel.nativegiftsapp.models.app_models.ItemToReview
import com.pelverel.nativegiftsapp.os.GlideApp
import com.pelverel.nativegiftsapp.viewmodels.EditItemToReviewViewModel
import com.pelverel.nativegiftsapp.viewmodels.MyItemsToReviewViewModel
import com.pelverel.nativegiftsapp.views.hideKeyboard
import com.pelverel.nativegiftsapp.views.scrollToView
import com.pelverel.nativegiftsapp.views.showInfoDialog
import com.pelverel.nativegiftsapp.views.viewHandler
import com.pelverel.nativegiftsapp.views.adapters.CityAdapter

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.ByteArrayOutputStream

/**
 * Extends ImagePickerFragment, which calls back into onImageResult and
 * onImagePickerPermissionDenied.
 */
class EditItemToReviewFragment : ImagePickerFragment() {
    /**
     * Starts with one null entry so the grid shows an add cell before any download finishes; a
     * null entry always means the add cell, and filled entries pair the bitmap with its PNG bytes.
     */
    var bitmapPairs : ArrayList<Pair<Bitmap, ByteArray>?> = arrayListOf(null)
    private lateinit var itemToReview: ItemToReview
    private lateinit var viewModel : EditItemToReviewViewModel
    private lateinit var myItemsToReviewViewModel: MyItemsToReviewViewModel
    /**
     * Built in showItemOnUI around this same list instance, so the fragment and the adapter mutate
     * and read one shared list.
     */
    lateinit var photosAdapter : PhotosGridViewAdapter
    /**
     * Index of the add cell that launched the picker; set in the adapter's click listener and read
     * with !! in onImageResult, so a result arriving before any tap would throw.
     */
    var requestedBitmapNumber : Int? = null
    lateinit var adapter: CityAdapter
    /**
     * The confirmed city selection; null means the field text has not been confirmed by picking a
     * suggestion.
     */
    private var city : City? = null
    /**
     * Used to post work from RxJava computation threads back onto the main thread.
     */
    private val handler = viewHandler(this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_item, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must run first because preInsertCity and showItemOnUI read itemToReview; with no
        // arguments it stays uninitialised and the next line throws
        // UninitializedPropertyAccessException.
        getArgs()
        preInsertCity()
        showItemOnUI()
        viewModel = ViewModelProvider(this).get(EditItemToReviewViewModel::class.java)
        myItemsToReviewViewModel = ViewModelProvider(requireActivity()).get(MyItemsToReviewViewModel::class.java)
        observeViewModel()
        setupAutocomplete()
        // Listeners are attached last, so the programmatic setText calls above do not reach the
        // TextWatcher and do not clear city.
        setListeners()
    }

    private fun preInsertCity(){
        city = itemToReview.city
        // This text is replaced again in showItemOnUI with a name, code and name format.
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).setText(city.toString())
    }

    private fun getArgs(){
        arguments?.let {
            val gson = Gson()
            val safeArgs = EditItemToReviewFragmentArgs.fromBundle(it)
            // Gson rebuilds the ItemToReview from the JSON string carried in the safe args.
            itemToReview = gson.fromJson(safeArgs.itemToReview, ItemToReview::class.java)
        }
    }

    //Glide's CustomTarget: loads the image at the given url as a Bitmap and emits it.
    private fun createObservableToDownloadImage(url : String) : Observable<Bitmap>{
        // Emits exactly one bitmap and completes, or signals an error; the Glide request starts
        // only when the observable is subscribed.
        return Observable.create<Bitmap>{
            val target = object: CustomTarget<Bitmap>(){
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    it.onNext(resource)
                    it.onComplete()
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // tryOnError drops the error instead of raising an undeliverable-error
                    // exception if the subscriber is already disposed.
                    it.tryOnError(IllegalStateException("Image not loaded: $url"))
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    //NOP
                }

            }
            Glide
                    .with(requireContext())
                    .asBitmap()
                    .load(url)
                    .into(target)
        }
    }

    private fun showItemOnUI(){ //shows the item's data on the form and downloads its images
        requireView().findViewById<AppCompatEditText>(R.id.titleEditText).setText(itemToReview.title)
        requireView().findViewById<AppCompatEditText>(R.id.descriptionEditText).setText(itemToReview.description ?: "")
        // The !! operators throw if either administrative division of the item's city is null.
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).setText("${itemToReview.city.name}, ${itemToReview.city.administrativeDivision2!!.code}, ${itemToReview.city.administrativeDivision1!!.name}")
        photosAdapter = PhotosGridViewAdapter(requireContext(), bitmapPairs)
        requireView().findViewById<RecyclerView>(R.id.photosGridView).layoutManager = GridLayoutManager(requireContext(), 3)
        requireView().findViewById<RecyclerView>(R.id.photosGridView).adapter = photosAdapter
        showSpinner()
        val observableList: ArrayList<Observable<Bitmap>> = arrayListOf()
        // Requires images to be non-null; the !! throws otherwise.
        itemToReview.images!!.forEach { observableList.add(createObservableToDownloadImage(it)) }
        // zip waits for every download and emits one list in the same order as the item's image
        // URLs; a single failed download sends the whole chain to the error callback instead.
        Observable.zip(observableList) { obj : Array<Any> -> val bitmapList = ArrayList<Bitmap>(); obj.forEach { bitmapList.add(it as Bitmap)}; bitmapList }
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.computation())
                .subscribe(
                    //all good
                    {
                        Thread.sleep(500)
                        // The subscriber runs on a computation thread, and the grid's list, the
                        // adapter and the views may only be touched on the main thread.
                        handler.post {
                            // Removes the initial null add cell before the downloaded images are
                            // inserted.
                            bitmapPairs.clear()
                            it.forEach {
                                val stream = ByteArrayOutputStream()
                                // PNG is lossless, so Android ignores the quality value of 50
                                // here.
                                it.compress(Bitmap.CompressFormat.PNG, 50, stream)
                                val pair : Pair<Bitmap, ByteArray> = Pair(it, stream.toByteArray())
                                bitmapPairs.add(pair)
                            }
                            // For example, three downloaded images give three pairs plus one null
                            // add cell, which is four grid cells; six images get no add cell.
                            if(bitmapPairs.size < 6) bitmapPairs.add(null)
                            photosAdapter.notifyDataSetChanged()
                            hideSpinner()
                        }
                    },
                    //something went wrong
                    {
                        handler.post {
                            hideSpinner()
                            // The dialog cannot be dismissed by tapping outside it; its only
                            // button leaves the screen by popping the back stack.
                            AlertDialog.Builder(requireContext()).setMessage(getString(R.string.general_error))
                                .setPositiveButton(R.string.ok
                                ) { _, _ -> findNavController().popBackStack() }
                                .setCancelable(false)
                                .create()
                                .show()
                        }
                    }
                )
    }

    private fun setupAutocomplete(){
        adapter = CityAdapter(requireContext(), R.layout.layout_city_autocomplete)
        // Suggestions appear after two typed characters, the same length the touch listener below
        // checks.
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).threshold = 2
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).setAdapter(adapter)
    }

    //from the ImagePickerFragment
    override fun onImageResult(bitmap: Bitmap) { //callback for my ImagePicker methods.
        //update the underlying Bitmap value
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream)
        val pair : Pair<Bitmap, ByteArray> = Pair(bitmap, stream.toByteArray())
        // requestedBitmapNumber always points at a null add cell, because only the add cell's
        // click listener sets it and launches the picker.
        bitmapPairs[requestedBitmapNumber!!] = pair
        photosAdapter.notifyItemChanged(requestedBitmapNumber!!)
        //if I've not reached the max number
        // and my viewHolder's position is the last one (the "Add new" button)
        //add an empty one
        if (bitmapPairs.size < 6 && requestedBitmapNumber == bitmapPairs.size-1) {
            //add a new one
            bitmapPairs.add(null)
            photosAdapter.notifyItemInserted(bitmapPairs.size-1)
        }
    }

    private fun showSpinner(){
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = VISIBLE
        // The empty click listener consumes taps so the form underneath cannot be used while the
        // spinner shows.
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).setOnClickListener { } //just to hijack the clicks and avoid interactions
    }

    private fun hideSpinner(){
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = GONE
    }

    private fun setListeners(){
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Once the field still shows the confirmed city and the user starts editing it,
                // the selection is dropped and the field is cleared. The nested setText re-enters
                // this watcher, but city is then null, so it does not loop.
                if (city != null && s.toString() == city.toString()){
                    city = null
                    requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).setText("")
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                //nop
            }

            override fun afterTextChanged(s: Editable) {
                //nop
            }

        })
        // Selecting a suggestion is the only place a new City is confirmed.
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).setOnItemClickListener { _, _, position, _ ->
            city = adapter.getItem(position)
        }
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).setOnTouchListener { _, _ ->
            if (requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).text.toString().length >= 2 && city == null){
                requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).showDropDown()
            }
            // Returning false lets the view still handle the touch normally, for example focusing
            // and placing the cursor.
            return@setOnTouchListener false
        }
        requireView().findViewById<Button>(R.id.saveChangesButton).setOnClickListener {
            hideKeyboard(requireView(), requireActivity())
            val imagesList : ArrayList<Bitmap> = arrayListOf()
            // Null entries are add cells and are skipped, so only real images reach the view
            // model.
            bitmapPairs.forEach{
                if(it != null) {
                    imagesList.add(it.first)
                }
            }
            // capitalize() uppercases only the first character of the title and of the
            // description; city may be null here.
            viewModel.saveItemToReviewChanges(requireContext(), itemToReview, imagesList, requireView().findViewById<AppCompatEditText>(R.id.titleEditText).text.toString().capitalize(), city, requireView().findViewById<AppCompatEditText>(R.id.descriptionEditText).text.toString().capitalize())
        }
        // Detects the soft keyboard by a shrinking layout. An old height of 0 means the first
        // layout pass, so that pass is ignored.
        requireView().addOnLayoutChangeListener { v, _, _, _, _, _, oldTop, _, oldBottom ->
            val oldHeight = oldBottom - oldTop
            if (oldHeight != 0) { //keyboard
                if (v.height < oldHeight) {
                    // The focused field is compared with each form field, and the scroll view
                    // brings that field's label into view.
                    when(requireActivity().currentFocus){
                        requireView().findViewById<AppCompatEditText>(R.id.titleEditText) -> { requireView().findViewById<ScrollView>(R.id.scrollView).scrollToView(requireView().findViewById(R.id.titleTextView))}
                        requireView().findViewById<AppCompatEditText>(R.id.descriptionEditText) -> { requireView().findViewById<ScrollView>(R.id.scrollView).scrollToView(requireView().findViewById(R.id.descriptionTextView))}
                        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText) -> { requireView().findViewById<ScrollView>(R.id.scrollView).scrollToView(requireView().findViewById(R.id.cityTextView))}
                    }
                }
            }
        }
    }

    override fun onImagePickerPermissionDenied() { //from my ImagePickerFragment override
        // The Settings button opens this app's system details page so the user can grant the
        // permission there.
        AlertDialog.Builder(requireContext()).setMessage(requireContext().getString(R.string.permission_denied)).setPositiveButton(R.string.settings) { _, _ ->
            val i = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", requireContext().packageName, null)
            )
            // Add the 'NEW_TASK' flag to start the activity from outside of an activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Start the settings activity
            requireContext().startActivity(i)
        }.setNegativeButton(R.string.cancel) { _, _ -> }.create().show()
    }

    private fun observeViewModel(){
        // Observers are bound to the view lifecycle, so they stop when the view is destroyed even
        // if the fragment remains.
        viewModel.isProcessing.observe(viewLifecycleOwner, Observer {
            if (it) {
                showSpinner()
            } else {
                hideSpinner()
            }
        })

        viewModel.missingTitle.observe(viewLifecycleOwner, Observer {
            if(it){
                showInfoDialog(requireContext(), getString(R.string.missing_title))
                // Each flag is reset to false after its dialog shows, because LiveData redelivers
                // its last value to a re-attached observer and would show the dialog again.
                viewModel.missingTitle.value = false
            }
        })

        viewModel.missingImage.observe(viewLifecycleOwner, Observer {
            if(it){
                showInfoDialog(requireContext(), getString(R.string.missing_image))
                viewModel.missingImage.value = false
            }
        })

        viewModel.missingCity.observe(viewLifecycleOwner, Observer {
            if(it){
                showInfoDialog(requireContext(), getString(R.string.missing_city))
                viewModel.missingCity.value = false
            }
        })

        viewModel.done.observe(viewLifecycleOwner, Observer {
            if(it){
                // Refreshes the activity-scoped list view model shared with the previous screen,
                // then pops two destinations off the back stack.
                myItemsToReviewViewModel.fetchFromBackend()
                Navigation.findNavController(requireView()).popBackStack()
                Navigation.findNavController(requireView()).popBackStack()
                showInfoDialog(requireContext(), getString(R.string.item_changes_saved))
                viewModel.done.value = false
            }
        })

        viewModel.networkError.observe(viewLifecycleOwner, Observer {
            if(it){
                showInfoDialog(requireContext(), getString(R.string.network_error))
                viewModel.networkError.value = false
            }
        })

        viewModel.generalError.observe(viewLifecycleOwner, Observer {
            if(it){
                showInfoDialog(requireContext(), getString(R.string.general_error))
                viewModel.generalError.value = false
            }
        })
    }

    /**
     * Bound to the fragment's bitmapPairs instance, so getItemCount and binding always reflect the
     * fragment's edits.
     */
    inner class PhotosGridViewAdapter(private val context: Context, val bitmapPairs : ArrayList<Pair<Bitmap, ByteArray>?>) : RecyclerView.Adapter<PhotosGridViewAdapter.ViewHolder>() {
        inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_photo_gridview, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return bitmapPairs.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val pair = bitmapPairs[position]
            // A null entry binds as the add cell: a placeholder drawable, no remove button, and a
            // tap that opens the picker.
            if(pair == null){
                GlideApp
                    .with(holder.view)
                    .load(R.drawable.select_photo)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(holder.view.findViewById<ImageView>(R.id.imageView))
                holder.view.findViewById<ImageView>(R.id.removePhotoButton).visibility = GONE
                holder.view.findViewById<ImageView>(R.id.imageView).setOnClickListener{
                    // The position is looked up when the cell is tapped, not captured at bind
                    // time, because removals shift positions; indexOf(null) finds the first null,
                    // the add cell.
                    requestedBitmapNumber = bitmapPairs.indexOf(pair)
                    // The number passed to pickImage is handled by ImagePickerFragment.
                    pickImage(700)
                }

            }
            else{
                // Glide decodes the stored PNG bytes and applies a centre crop with rounded
                // corners.
                GlideApp
                    .with(holder.view)
                    .load(pair.second)
                    .apply(
                        RequestOptions().transform(CenterCrop(), RoundedCorners(15)))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(holder.view.findViewById<ImageView>(R.id.imageView))

                holder.view.findViewById<ImageView>(R.id.removePhotoButton).visibility = VISIBLE
                holder.view.findViewById<ImageView>(R.id.imageView).setOnClickListener{
                    ; //doing nothing
                }

                holder.view.findViewById<ImageView>(R.id.removePhotoButton).setOnClickListener{
                    // Looks up the pair's current index when the button is tapped, since earlier
                    // removals may have moved it.
                    bitmapPairs.indexOf(pair).let{
                        bitmapPairs.removeAt(it)
                        photosAdapter.notifyItemRangeRemoved(it, 1)
                        // Example: removing C from six images [A..F] leaves [A, B, D, E, F], which
                        // has no trailing null, so an add cell is appended; removing A from [A,
                        // null] leaves [null], which needs none.
                        if(bitmapPairs.isEmpty() || bitmapPairs.last() != null){ //I don't have an add button close by
                            bitmapPairs.add(null)
                            photosAdapter.notifyItemInserted(bitmapPairs.size-1)
                        }
                    }
                }
            }
        }
    }
}
