package com.pelverel.nativegiftsapp.views.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

// Base of the screens that take photos from the gallery: it asks the storage permission when
// needed, opens the picker and hands the picked image back as a Bitmap.
abstract class ImagePickerFragment : Fragment() {

    private var requestCode: Int = 0

    abstract fun onImageResult(bitmap: Bitmap)

    abstract fun onImagePickerPermissionDenied()

    /**
     * The same request code is used for the permission request and for the picker, so both
     * results are matched against it.
     */
    fun pickImage(requestCode: Int) {
        this.requestCode = requestCode
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
        } else {
            startPicker()
        }
    }

    private fun startPicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == this.requestCode) {
            // An empty result means the request was interrupted, which counts as a refusal.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPicker()
            } else {
                onImagePickerPermissionDenied()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled picker comes back without data and changes nothing.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && uri != null) {
            val bitmap = requireContext().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            if (bitmap != null) {
                onImageResult(bitmap)
            }
        }
    }
}
