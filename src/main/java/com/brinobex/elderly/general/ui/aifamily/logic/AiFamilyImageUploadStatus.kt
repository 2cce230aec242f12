/*
 * Progress of an image upload: not started, in flight, done or failed.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

enum class AiFamilyImageUploadStatus { None, Uploading, Uploaded, Failed }
