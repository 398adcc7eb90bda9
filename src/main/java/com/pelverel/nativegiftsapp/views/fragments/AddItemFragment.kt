/*
 * A screen for creating a new item: the user picks up to six photos, a title, a description and a
 * city, then sends them to AddItemViewModel. Photos live in bitmapPairs, which
 * PhotosGridViewAdapter draws directly, and a null entry acts as the "add photo" tile. Tapping
 * that tile records its index in requestedBitmapNumber before calling pickImage, so onImageResult
 * knows which slot to fill. The chosen City is held in city and kept in step with the autocomplete
 * text by listeners. The view model reports progress, validation failures, success and errors
 * through LiveData flags that this fragment observes.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.models.app_models.City
import com.pelverel.nativegiftsapp.os.GlideApp
import com.pelverel.nativegiftsapp.viewmodels.AddItemViewModel
import com.pelverel.nativegiftsapp.viewmodels.MyItemsToReviewViewModel
import com.pelverel.nativegiftsapp.views.hideKeyboard
import com.pelverel.nativegiftsapp.views.scrollToView
import com.pelverel.nativegiftsapp.views.showInfoDialog
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.adapters.CityAdapter
import java.io.ByteArrayOutputStream

class AddItemFragment : ImagePickerFragment() {
    private lateinit var viewModel: AddItemViewModel
    private lateinit var myItemsToReviewViewModel: MyItemsToReviewViewModel
    /**
     * The city picked from the suggestion list, or the one restored from StorageManager; it stays
     * null while the user is only typing free text.
     */
    private var city : City? = null
    lateinit var adapter : CityAdapter
    /**
     * Each entry is a bitmap and its PNG bytes, or null for the add-photo tile. It starts with a
     * single null, so an empty form shows one tile, and the list is kept with at most one null, at
     * the end.
     */
    var bitmapPairs = arrayListOf<Pair<Bitmap, ByteArray>?>(null)
    lateinit var photosAdapter : PhotosGridViewAdapter
    /**
     * The slot index a pending image pick will fill. It is set by the tile's click handler and
     * read with !! in onImageResult.
     */
    var requestedBitmapNumber : Int? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_item, container, false);
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupActivity()
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The form's view model is scoped to this fragment. The review list view model is scoped
        // to the activity, so the refresh triggered on success reaches the screen that is
        // navigated to next.
        viewModel = ViewModelProvider(this).get(AddItemViewModel::class.java)
        myItemsToReviewViewModel = ViewModelProvider(requireActivity()).get(MyItemsToReviewViewModel::class.java)
        observeViewModel()
        // The autocomplete adapter must exist before setListeners, because the item-click handler
        // reads from adapter.
        setupAutocomplete()
        setListeners()
        // This runs after the text watcher is attached, while city is still null, so the watcher's
        // clearing branch does not fire for the restored text.
        preInsertCity()


        photosAdapter = PhotosGridViewAdapter(requireContext(),bitmapPairs)
        // The grid has three columns, so six slots fill two rows.
        requireView()!!.findViewById<RecyclerView>(R.id.photosGridView).layoutManager = GridLayoutManager(requireContext(),3)
        requireView()!!.findViewById<RecyclerView>(R.id.photosGridView).adapter = photosAdapter
    }

    private fun preInsertCity() {
        val lastCity = StorageManager.getLastCity(requireContext())

        if(lastCity != null){
            requireView()!!.findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).setText(lastCity.toString())
            city = lastCity
        }
    }

    private fun setupAutocomplete() {
        adapter = CityAdapter(requireContext(),R.layout.layout_city_autocomplete)
        // Suggestions start after two typed characters; the touch listener in setListeners uses
        // the same limit.
        requireView()!!.findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).threshold =2;
        requireView()!!.findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).setAdapter(adapter)
    }

    private fun setListeners() {
        requireView()!!.findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            // If a city is selected and the text still equals its name, any edit clears both the
            // selection and the field, forcing a fresh pick from the list. The inner setText fires
            // this watcher again, but city is already null by then, so it does not loop.
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                if(city != null){
                    if(s.toString() == city.toString()){
                        city  = null
                        requireView()!!.findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).setText("")
                    }
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Touching the field reopens the suggestions when at least two characters are present and
        // no city is chosen. Returning false lets the touch continue to normal handling, such as
        // placing the cursor.
        requireView()!!.findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).setOnTouchListener { _, _ ->
            if (requireView()!!.findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).text.toString().length >= 2 && city == null) {
                requireView()!!.findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).showDropDown()
            }
            false
        }
        requireView()!!.findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).setOnItemClickListener { _, _, i, _ ->
            city = adapter.getItem(i)
            if(city != null){
                // Saved so that preInsertCity can prefill this city next time.
                StorageManager.saveLastCity(requireContext(),city!!)
            }
        }
        requireView()!!.findViewById<Button>(R.id.addItemButton).setOnClickListener {

            requireView().hideKeyboard(requireActivity())

            // Only the bitmaps are sent, and null tiles are skipped. For example, [p1, p2, null]
            // gives two bitmaps.
            val bitmapList = arrayListOf<Bitmap>()
            for(bitmapPair in bitmapPairs){
                if(bitmapPair != null){
                    bitmapList.add(bitmapPair.first)
                }
            }
            viewModel.addItem(
            requireContext(),
            bitmapList,
            requireView()!!.findViewById<AppCompatEditText>(R.id.titleEditText).text.toString().capitalize(),
            city,
            requireView()!!.findViewById<AppCompatEditText>(R.id.descriptionEditText).text.toString().capitalize()
            )
        }
        // heightDiff is the view's previous height, so the inner test is true only when the view
        // has just become shorter.
        requireView().addOnLayoutChangeListener { v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            val heightDiff = oldBottom - oldTop

            // when the view got smaller (e.g. keyboard shown), scroll the focused field's label into view
            if(heightDiff != 0){
                if(v.height < heightDiff){
                    when(requireActivity().currentFocus){
                        // The when branches match the currently focused view against each input
                        // and scroll to that field's label.
                        requireView()!!.findViewById<AppCompatEditText>(R.id.titleEditText)-> requireView()!!.findViewById<ScrollView>(R.id.scrollView).scrollToView(requireView()!!.findViewById<TextView>(R.id.titleTextView))
                        requireView()!!.findViewById<AppCompatEditText>(R.id.descriptionEditText)-> requireView()!!.findViewById<ScrollView>(R.id.scrollView).scrollToView(requireView()!!.findViewById<TextView>(R.id.descriptionTextView))
                        requireView()!!.findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText)-> requireView()!!.findViewById<ScrollView>(R.id.scrollView).scrollToView(requireView()!!.findViewById<TextView>(R.id.cityTextView))
                    }

                }
            }
        }
    }

    private fun setupActivity() {
        (activity as MainActivity).hideNavView()
    }

    private fun showSpinner(){
        requireView()!!.findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.VISIBLE
        // swallow clicks so the content below can't be touched while processing
        requireView()!!.findViewById<ConstraintLayout>(R.id.spinnerLayout).setOnClickListener {
        }
    }

    private fun hideSpinner(){
        requireView()!!.findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.GONE
    }

    private fun observeViewModel(){
        // The remaining observers treat each flag as a one-shot event. After showing its dialog,
        // each one sets the flag back to false, because LiveData hands its current value to a new
        // observer, and a stale true would otherwise show the dialog again when the view is
        // recreated.
        viewModel.isProcessing.observe(viewLifecycleOwner,Observer{
            if(it){
                showSpinner()
            }else{
                hideSpinner()
            }
        })
        viewModel.missingTitle.observe(viewLifecycleOwner,Observer{
            if(it){
                requireContext().showInfoDialog(getString(R.string.missing_title))
                viewModel.missingTitle.value = false
            }
        })
        viewModel.missingImage.observe(viewLifecycleOwner,Observer{
            if(it){
                requireContext().showInfoDialog(getString(R.string.missing_image))
                viewModel.missingImage.value = false
            }
        })
        viewModel.missingCity.observe(viewLifecycleOwner,Observer{
            if(it){
                requireContext().showInfoDialog(getString(R.string.missing_city))
                viewModel.missingCity.value = false
            }
        })
        viewModel.done.observe(viewLifecycleOwner,Observer{
            if(it){
                // The shared review list is refreshed before navigating, so the next screen asks
                // for the new item.
                myItemsToReviewViewModel.fetchFromBackend()
                (requireActivity() as MainActivity).goToMyItemsToReviewFragment()
                requireContext().showInfoDialog(getString(R.string.add_item_completed))
                viewModel.done.value = false
            }
        })
        viewModel.networkError.observe(viewLifecycleOwner, Observer {
            if(it){
                requireContext().showInfoDialog(getString(R.string.network_error))
                viewModel.networkError.value = false
            }
        })
        viewModel.generalError.observe(viewLifecycleOwner, Observer {
            if(it){
                requireContext().showInfoDialog(getString(R.string.general_error))
                viewModel.generalError.value = false
            }
        })
    }



    override fun onImageResult(bitmap: Bitmap) {
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 50 is ignored. These bytes are what the grid
        // tile loads through Glide.
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream)
        val pair = Pair<Bitmap,ByteArray>(bitmap,stream.toByteArray())

        bitmapPairs.set(requestedBitmapNumber!!,pair)
        photosAdapter.notifyItemChanged(requestedBitmapNumber!!)

        // A new tile is appended only when the last slot, the tile, was filled and fewer than six
        // slots exist. For example, filling index 2 of [p, p, null] gives [p, p, p, null]. Filling
        // index 5 of six slots leaves six photos and no tile.
        if(bitmapPairs.size < 6 && requestedBitmapNumber == bitmapPairs.size-1){
            bitmapPairs.add(null)
            photosAdapter.notifyItemInserted(bitmapPairs.size-1)
        }
    }

    override fun onImagePickerPermissionDenied() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(requireContext().getString(R.string.permission_denied)).setPositiveButton(R.string.settings) { _, _ ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.fromParts("package", requireContext().packageName,null))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            requireContext().startActivity(intent)
        }.setNegativeButton(R.string.cancel){_,_ ->}
        builder.create().show()
    }


    /**
     * Both classes read the same list object, so changes made by either one show up in the other.
     */
    inner class PhotosGridViewAdapter(private val context : Context, val bitmapPairs: ArrayList<Pair<Bitmap, ByteArray>?>) : RecyclerView.Adapter<PhotosGridViewAdapter.ViewHolder>() {


        inner class ViewHolder(var view: View): RecyclerView.ViewHolder(view){

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_photo_gridview,parent,false))

        }

        override fun getItemCount(): Int {
            return bitmapPairs.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val pair = bitmapPairs[position]

            if(pair == null){
                // The add tile shows a fixed drawable and hides the remove button.
                GlideApp.with(holder.view).load(R.drawable.select_photo).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.view.findViewById<ImageView>(R.id.imageView))
                holder.view.findViewById<ImageView>(R.id.removePhotoButton).visibility = View.GONE
                holder.view.findViewById<ImageView>(R.id.imageView).setOnClickListener {
                    // indexOf(null) finds the first null, which is the single trailing tile.
                    requestedBitmapNumber = bitmapPairs.indexOf(pair)
                    pickImage(700)
                }
            }else{
                // Photos are loaded from their PNG bytes, center-cropped and given rounded corners
                // of radius 15 px.
                GlideApp.with(holder.view).load(pair.second).apply(RequestOptions().transform(CenterCrop(), RoundedCorners(15))).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.view.findViewById<ImageView>(R.id.imageView))
                holder.view.findViewById<ImageView>(R.id.removePhotoButton).visibility = View.VISIBLE
                // Replaces any tile listener left on a recycled holder, so tapping a photo does
                // nothing.
                holder.view.findViewById<ImageView>(R.id.imageView).setOnClickListener {
                }
                holder.view.findViewById<ImageView>(R.id.removePhotoButton).setOnClickListener {
                    // The position is looked up when clicked rather than taken from the bind
                    // position, because earlier removals shift the items.
                    val listPosition = bitmapPairs.indexOf(pair)
                    bitmapPairs.removeAt(listPosition)
                    photosAdapter.notifyItemRangeRemoved(listPosition,1)

                    // After a removal, a tile is restored if none remains. For example, removing
                    // one photo from six full slots leaves five photos, and a null tile is then
                    // appended.
                    if(bitmapPairs.isEmpty() || bitmapPairs.last() != null){
                        bitmapPairs.add(null)
                        photosAdapter.notifyItemInserted(bitmapPairs.size-1)
                    }


                }
            }
        }
    }





}
